/*
 * Round-trips a short string through AESUtils, checking that the sealed form differs from the
 * input and decrypts back to it.
 */
package com.tellerel.wolterskluwer_lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AESUtilsTest {

    /** What encryptString gives (as the login request carries it), decryptString turns back into the text. */
    @Test
    public void decryptingAnEncryptedValueGivesTheText() {
        String sealed = AESUtils.encryptString("reader");
        assertNotEquals("reader", sealed);
        assertEquals("reader", AESUtils.decryptString(sealed));
    }
}
