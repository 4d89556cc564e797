/*
 * Callback that hands on a message received over Wi-Fi together with the sender's ID.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;

public interface MP2PWifiListener {
    public void wifiNotifyReceived(String sourceID, MP2PMessage msg);

}
