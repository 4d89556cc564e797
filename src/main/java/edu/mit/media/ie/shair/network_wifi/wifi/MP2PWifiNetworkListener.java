/*
 * Callbacks signalling that the Wi-Fi network layer has started or stopped.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

public interface MP2PWifiNetworkListener {
    public void notifyWifiNetworkStarted();
    public void notifyWifiNetworkStopped();
}
