/*
 * Callbacks for the hotspot turning on or off, and for changes in its MAC-to-IP client map.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import java.util.HashMap;

public interface MobileApListener {
	public void mobileApEnabled();
	public void mobileApDisabled();
	public void devicesConnected(HashMap<String,String> arp);
}
