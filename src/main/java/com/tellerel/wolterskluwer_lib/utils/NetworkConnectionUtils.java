/*
 * Reports whether the device has a connected active network, asking the system
 * ConnectivityManager; it checks link state only and sends no traffic.
 */
package com.tellerel.wolterskluwer_lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkConnectionUtils {

	/**
	 * True when the active network is connected. With no active network the answer is false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
