/*
 * Callback that receives the access point list once a Wi-Fi scan completes.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.net.wifi.ScanResult;

import java.util.List;

public interface OnScanResultsListener {
	public void notifyScanResult(List<ScanResult> scanResults);
}
