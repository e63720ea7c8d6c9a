/*
 * Holds six voice codes in language-country form as public static fields that are not declared
 * final.
 */
package com.tellerel.wolterskluwer_lib.ui.tts;

public class SupportedVoices {

    // Voice identifiers in language-country form, e.g. "eng-USA"

    public static String ENGLISH_USA = "eng-USA";
    public static String ENGLISH_BRITISH = "eng-GBR";
    public static String SPANISH = "spa-ESP";

    public static String GERMAN = "deu-DEU";
    public static String ITALIAN = "ita-ITA";
    public static String FRENCH = "fr-FRA";

}
