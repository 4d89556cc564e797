/*
 * Static helpers that send debug and error messages to Android's log under a tag chosen by the
 * caller.
 */
package edu.mit.media.ie.shair.network_wifi.debug;

import android.util.Log;

public class MP2PDebug {
	public static void DEBUG(String TAG, String msg)
	{
		Log.d(TAG, msg);
	}
	
	public static void ERROR(String TAG, String msg)
	{
		Log.e(TAG, msg);
	}
}
