/*
 * Writes debug messages to logcat and appends them, with timestamps, to a file on external
 * storage. The file is rotated to a second name once it passes 10 MiB.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

public class LogFile {

	private static final String TAG = Tag.getTag(LogFile.class);

	private static final String FILE_NAME = "/wolterskluwer_log.txt";

	private static final String FILE_NAME_2 = "/wolterskluwer_log_old.txt";

	private static final long MAX_FILE_LENGTH = 10 * 1024 * 1024;

	private static final int MAX_LENGTH = 300;

	private static final DateFormat fm = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);
	
	public static void d(String text, Object data) {
		// The body runs only when this local flag is true.
		boolean isDebug = false;
		if (isDebug) {
			String log = (data == null) ? "null" : data.toString();
			// Data longer than 300 characters is cut to its first 300 plus "...", so one huge
			// object cannot flood the log.
			if (log.length() > MAX_LENGTH) {
				log = log.substring(0, MAX_LENGTH) + "...";
			}
			Log.d(TAG, "> " + text + ": " + log);
			try {

				FileWriter fw = getFileWriter();
				fw.write(fm.format(Calendar.getInstance().getTime()) + " > "
						+ text + ": " + log + "\n");
				fw.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Throws IOException unless external storage is mounted. The writer opens in append mode, and
	 * the caller must close it.
	 */
	public static FileWriter getFileWriter() throws IOException {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			throw new IOException("has no external storage");
		}
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + FILE_NAME);
		if (!file.exists()) {
			file.createNewFile();
		}

		// The size is checked before writing, so the file can go past 10485760 bytes by the next
		// entry. After that it is renamed to the old-file name, and a fresh empty file takes its
		// place.
		if (file.length() > MAX_FILE_LENGTH) {
			file.renameTo(new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + FILE_NAME_2));
			file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + FILE_NAME);
			file.createNewFile();
		}

		return new FileWriter(file, true);
	}

	
}
