/*
 * Callbacks that MP2PNodeDB's processor thread makes when a node gains its first path or loses its
 * last one.
 */
package edu.mit.media.ie.shair.network_wifi.nodedb;

public interface MP2PNodeDBListener {
	public void nodeDBNotifyNewNode(MP2PNode node);
	public void nodeDBNotifyLostNode(MP2PNode node);
}
