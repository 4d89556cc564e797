/*
 * Callback that MP2PNetworkConfig invokes with the key of a changed preference.
 */
package edu.mit.media.ie.shair.network_wifi.config;

public interface MP2PNetworkConfigListener {
	public void preferenceChanged(String key);
}
