/*
 * A peer with a fixed id, a changeable nickname and a list of paths. When paths are added through
 * addPath, the list holds at most one path of each type, and the node counts as valid for as long
 * as it has at least one path. MP2PNodeDB compares validity before and after each change to decide
 * when a node is new or lost.
 */
package edu.mit.media.ie.shair.network_wifi.nodedb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MP2PNode {
	private final String id;
	private String nickname;
	private List<MP2PNodePath> pathList;
	
	public MP2PNode(String id) {
		this(id, null);
	}

	public MP2PNode(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
		pathList = new ArrayList<MP2PNodePath>();
	}
	
	public String getID() {
		return id;
	}
	
	public boolean getValid() {
		return (pathList.size() > 0);
	}
	
	public void addPath(MP2PNodePath path) {
		// Replaces rather than duplicates: if the node already has a path of type "X", adding
		// another "X" path removes the old one first, so the path count stays the same.
		removePath(path.getType());
		pathList.add(path);
	}
	
	public void removePath(String type) {
		Iterator<MP2PNodePath> it = pathList.iterator();
		while (it.hasNext()) {
			MP2PNodePath path = it.next();
			if (path.getType().equals(type)) {
				it.remove();
				break;
			}
		}
	}
	
	public void removeAllPath() {
		pathList.clear();
	}
	
	public MP2PNodePath getPath(String type) {
		Iterator<MP2PNodePath> it = pathList.iterator();
		MP2PNodePath path;
		while (it.hasNext()) {
			path = it.next();
			if (path.getType().equals(type)) {
				return path;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, so changes the caller makes to it alter this node directly.
	 */
	public List<MP2PNodePath> getPathList() {
		return pathList;
	}
	
	public boolean checkPathExistence(String type) {
		Iterator<MP2PNodePath> it = pathList.iterator();
		MP2PNodePath path;
		while (it.hasNext()) {
			path = it.next();
			if (path.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname() {
		return nickname;
	}
}
