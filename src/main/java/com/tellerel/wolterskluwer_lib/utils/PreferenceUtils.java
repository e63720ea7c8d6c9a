/*
 * Defines the application's date pattern and converts between it and the device's default date
 * style: a string in the pattern is parsed and re-rendered for display, and a Date is rendered
 * back into the pattern.
 */
package com.tellerel.wolterskluwer_lib.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreferenceUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static void recordLaunch()
	{

	}

	public static boolean isFirstTimeLaunch()
	{
		return true;
	}

	public static void removeSession()
    {

    }

	public static void insertSession(String username, String password)
    {

    }

	public static String getUsername()
    {

        return null;
    }

	public static String getPassword()
    {
        return null;
    }


    public static void setupUpdateTime(String updateTime, boolean isOnlyHomePage)
    {

    }

    public static String getUpdateTime(boolean isOnlyHomePage)
    {
        return null;
    }



    /**
     * A new formatter on each call, because SimpleDateFormat keeps parse state and is not safe to
     * share across threads.
     */
    public static SimpleDateFormat getApplicationDateFormat()
    {
        return new SimpleDateFormat(DATE_FORMAT);
    }

    /**
     * Keeps only the date part, in the default locale's medium style; text that does not match
     * yyyy-MM-dd HH:mm:ss returns an empty string.
     */
    public static String formatDateByApplicationFormat(String dateStr)
    {
        String formattedValue = "";
        try
        {
            Date d = getApplicationDateFormat().parse(dateStr);

            DateFormat defaultDateFormat = DateFormat.getDateInstance();
            formattedValue = defaultDateFormat.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return formattedValue;
    }

    public static String formatDateByApplicationFormat(Date date)
    {
        return getApplicationDateFormat().format(date);
    }
}
