/*
 * Takes a Context in its constructor, but getDataBaseUtil returns null every time.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.content.Context;

public class DataBaseFactory {
	
	public DataBaseFactory(Context context) {

	}

	public IDataBaseUtils getDataBaseUtil()
	{
		return null;
	}
}
