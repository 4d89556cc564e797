/*
 * Callbacks fired when the device joins an access point, with its scan entry, or leaves it.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import android.net.wifi.ScanResult;

public interface MP2PAPListener {
    public void notifyConnectedToAP(ScanResult scanResult);
    public void notifyDisconnectedFromAP();
}
