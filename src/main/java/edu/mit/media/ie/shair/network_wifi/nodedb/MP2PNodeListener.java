/*
 * Listener for a node becoming newly reachable or being lost, with the node passed to each
 * callback.
 */
package edu.mit.media.ie.shair.network_wifi.nodedb;

public interface MP2PNodeListener {
	public void notifyLostNode(MP2PNode node);
	public void notifyNewNode(MP2PNode node);
}
