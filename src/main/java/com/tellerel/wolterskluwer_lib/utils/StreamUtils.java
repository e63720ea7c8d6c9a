/*
 * Reads an InputStream into a String by copying it in 4 KB chunks into memory until read returns
 * -1, then decoding.
 */
package com.tellerel.wolterskluwer_lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open.
	 */
	public static String toString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Decoding all bytes at once keeps a multi-byte UTF-8 character intact even when it is
		// split across two chunks.
		return out.toString("UTF-8");
	}
}
