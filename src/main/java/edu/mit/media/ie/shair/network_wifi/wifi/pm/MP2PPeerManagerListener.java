/*
 * Callback interface through which a peer manager reports a link count.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.pm;

public interface MP2PPeerManagerListener {
	public void pmNotifyLinkNum(int plnum);
}
