/*
 * Wraps one full-mode Wi-Fi lock that the constructor creates from WifiManager. lock() acquires it
 * and unlock() releases it, so each lock() call needs a matching unlock() before the radio may
 * sleep again.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.power;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

public class MP2PWifiPower {
	private static final String TAG = "MP2PWifiPower";
	private WifiManager.WifiLock wifilock;
	
	public MP2PWifiPower(Context ctx) {
		final WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);	
		wifilock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,"MP2P");
	}

	public void lock() {
		DEBUG("wifilock acquire");
		wifilock.acquire();
	}

	public void unlock() {
		DEBUG("wifilock release");
		wifilock.release();	
	}
	
	private void DEBUG(String msg){
		Log.d(TAG,msg);
	}
}
