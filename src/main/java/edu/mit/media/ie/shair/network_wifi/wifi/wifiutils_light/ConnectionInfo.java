/*
 * Plain holder that pairs Wi-Fi link details with DHCP lease details.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

public class ConnectionInfo {
	public WifiInfo winf;
	public DhcpInfo dhinf;
}
