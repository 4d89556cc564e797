/*
 * Callbacks reporting that a Wi-Fi join succeeded, failed or later dropped.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

public interface OnConnectionListener {
	public void connectionEstablished(ConnectionInfo inf);
	public void connectionFailed();
	public void networkLost();
}
