/*
 * Immutable path descriptor holding only a type string, which MP2PNode uses as its per-type key
 * and which dump returns unchanged.
 */
package edu.mit.media.ie.shair.network_wifi.nodedb;

public class MP2PNodePath {
	private final String type;
	
	public MP2PNodePath(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public String dump() {
		return type;
	}
}
