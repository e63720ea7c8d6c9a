/*
 * Encrypts a string with AES/CBC/PKCS5Padding and returns the ciphertext as Base64, or reverses
 * that for decryption. The key is built from a fixed passphrase. Both public methods go through
 * doCipher, and if any step throws they return the input string unchanged.
 */
package com.tellerel.wolterskluwer_lib.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESUtils {

	private static final String passKey = "YOUR_16BYTE_KEY!";

	public static String encryptString(String input)
	{
		try {
			// On success the result is Base64 text, and passing it to decryptString gives back the
			// original string.
			input = doCipher(input, Cipher.ENCRYPT_MODE);
			return input;
		} catch (Exception e) {
			e.getMessage();
		}
		return input;
	}

	public static String decryptString(String input)
	{
		try {
			input = doCipher(input, Cipher.DECRYPT_MODE);
			return input;
		} catch (Exception e) {
			e.getMessage();
		}
		return input;
	}

	/**
	 * AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, so the caller
	 * returns its input as is.
	 */
	private static String doCipher(String input, int mode) throws Exception
	{
		// Get a 16 byte key from a passphrase
		byte[] keyAsBytes = passKey.getBytes("UTF-8");
		// Convert input to bytes: the text to encrypt, or the Base64 text to decrypt
		byte[] plainTextBytes = mode == Cipher.DECRYPT_MODE ? Base64.decodeBase64(input.getBytes("UTF-8")) : input.getBytes("UTF-8");
		// Create cipher object
		SecretKeySpec skeySpec = new SecretKeySpec(keyAsBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Create IV spec with an all-zero IV
		byte[] iv = new byte[cipher.getBlockSize()];
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(mode, skeySpec, ivSpec);
		// Perform operation on input
		byte[] cipherText = cipher.doFinal(plainTextBytes);
		// Return output as a base 64 string, or as the decrypted text
		return mode == Cipher.DECRYPT_MODE ? new String(cipherText, "UTF-8") : new String( Base64.encodeBase64( cipherText ));
	}
}
