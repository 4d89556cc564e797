/*
 * Callback that receives each data message from a link along with the authenticated sender ID.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;

public interface MP2PDataLinkListener {
    public void datalinkNotifyReceived(String sourceID, MP2PMessage msg);
}
