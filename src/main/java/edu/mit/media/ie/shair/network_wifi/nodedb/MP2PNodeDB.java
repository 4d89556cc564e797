/*
 * Keeps registered nodes by id and records which path types can reach each one. Adding or removing
 * paths changes a node's validity. A node that goes from no paths to some paths queues a NEW
 * notification, and a node left with no paths queues a LOST one. The notification queue is the
 * only state shared across threads and is always accessed under its own monitor. A processor
 * thread started by setMP2PNodeDBListener drains the queue and calls the listener, so
 * notifications queued before that call wait in the queue until the thread starts.
 */
package edu.mit.media.ie.shair.network_wifi.nodedb;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MP2PNodeDB {
	private static final String TAG = "MP2PNodeDB";
	/**
	 * Wildcard type: getValidNodes with this value accepts a valid node whatever types its paths
	 * have.
	 */
	public static final String MP2PNodePathAny = "*";
	
	private HashMap<String, MP2PNode> nodeMap;
	private Queue<NodeNotify> notifyQueue;
	private Thread nodeNotifyProcessorThread;
	
	public MP2PNodeDB() {
		nodeMap = new HashMap<String, MP2PNode>();
		notifyQueue = new LinkedList<NodeNotify>();
	}
	
	public void setMP2PNodeDBListener(MP2PNodeDBListener nodeDBListener) {
		// Each call starts one more processor thread over the same queue, so after two calls two
		// consumers take turns taking notifications.
		NodeNotifyProcessor nodeNotifyProc = new NodeNotifyProcessor(nodeDBListener, notifyQueue);
		nodeNotifyProcessorThread = new Thread(nodeNotifyProc);
		nodeNotifyProcessorThread.start();
	}
	
	public void register(MP2PNode node) {
		// A node registered under an id already in use replaces the earlier node and its paths.
		nodeMap.put(node.getID(), node);		
	}
	
	public MP2PNode getNode(String id) {
		return nodeMap.get(id);
	}
	
	public boolean checkNode(String id) {
		MP2PNode node = getNode(id);
		if (node != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false only when the id is unknown; otherwise it returns true whether or not a
	 * notification was queued. For example, a node's first path queues NEW, but adding a second
	 * path type queues nothing.
	 */
	public boolean addNodePath(String id, MP2PNodePath nodePath) {
		MP2PNode node = getNode(id);
		
		if (node == null) {
			ERROR("cannot find node " + id + " in DB");
			return false;
		}
		
		if (addNodePath(node, nodePath)) {
			// add notification to processorThread
			NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_NEW);
			notifyQueuePush(notify);
			notifyQueueFlush();
		}
		
		return true;
	}
	
	/**
	 * Nodes are changed one by one whether or not they are registered. A node is reported lost
	 * whenever it ends up with no path, which includes a node that had no path beforehand.
	 */
	public void removeNodeListPath(List<MP2PNode> nodeList, String type) {
		List<MP2PNode> disabledNodeList = new ArrayList<MP2PNode>();
		Iterator<MP2PNode> it = nodeList.iterator();
		while (it.hasNext()) {
			MP2PNode node = it.next();
			boolean nodeDisabled = removeNodePath(node, type);
			if (nodeDisabled) {
				disabledNodeList.add(node);
			}
		}
		// Notifications are queued only after every removal is done, and then one flush wakes the
		// processor.
		it = disabledNodeList.iterator();
		while (it.hasNext()) {
			MP2PNode node = it.next();
			NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_LOST);
			notifyQueuePush(notify);
		}
		notifyQueueFlush();
	}
	
	public MP2PNodePath getNodePath(String id, String type) {
		MP2PNode node = getNode(id);
		if (node == null) {
			ERROR("cannot find node " + id + " in DB");
			return null;
		}
	
		return node.getPath(type);
	}
	
	public void removeAllPath() {
		List<MP2PNode> invalidatedNodeList = new ArrayList<MP2PNode>();
		for (String id : nodeMap.keySet()) {
			MP2PNode node = getNode(id);
			if (node == null) {
				ERROR("cannot find node " + id + " in DB");
				continue;
			}
			
			// Only nodes that had paths are cleared and reported lost, so an already empty node
			// gets no second LOST.
			if (node.getValid()) {
				node.removeAllPath();
				invalidatedNodeList.add(node);
			}
		}
		
		Iterator<MP2PNode> it = invalidatedNodeList.iterator();
		while (it.hasNext()) {
			MP2PNode node = it.next();
			NodeNotify notify = new NodeNotify(node, NodeNotify.NOTIFY_LOST);
			notifyQueuePush(notify);
		}
		notifyQueueFlush();
	}
	
	public String getNodeNickname(String id) {
		MP2PNode node = getNode(id);
		if (node == null) {
			ERROR("cannot find node " + id + " in DB");
			return null;
		}
	
		return node.getNickname();
	}
	
	public boolean setNickname(String id, String nickname) {
		MP2PNode node = getNode(id);
		if (node == null) {
			ERROR("cannot find node " + id + " in DB");
			return false;
		}
	
		node.setNickname(nickname);
		return true;
	}
	
	public List<MP2PNode> getValidNodes(String type) {
		List<MP2PNode> validNodes = new ArrayList<MP2PNode>();

		for (String id : nodeMap.keySet()) {
			MP2PNode node = getNode(id);
			if (node == null) {
				ERROR("cannot find node " + id + " in DB");
				continue;
			}
			
			// For example, type "*" returns every node with any path, while a concrete type
			// returns only nodes holding a path of that type.
			if (node.getValid() && 
				(type.equals(MP2PNodePathAny) || node.checkPathExistence(type))) {
				validNodes.add(node);
			}
		}
		
		return validNodes;
	}
	
	public List<MP2PNode> getValidNodesAny() {
		return getValidNodes(MP2PNodePathAny);
	}
	
	/**
	 * Lists valid nodes only: an "id nickname" line for each, followed by one indented line per
	 * path.
	 */
	public String dumpDB() {
		String ret = "";
		for (String id : nodeMap.keySet()) {
			MP2PNode node = getNode(id);
			if (node == null) {
				ERROR("cannot find node " + id + " in DB");
				continue;
			}
			
			if (node.getValid()) {
				ret += node.getID() + " " + node.getNickname() + "\n";
				List<MP2PNodePath> pathList = node.getPathList();
				Iterator<MP2PNodePath> it = pathList.iterator();
				while (it.hasNext()) {
					MP2PNodePath path = it.next();
					ret += "   " + path.dump() + "\n";
				}
			}
		}
		
		return ret;		
	}
	
	private void notifyQueuePush(NodeNotify notify) {
		// LinkedList is not thread-safe, so pushes lock the same monitor that the processor locks
		// while polling.
		synchronized (notifyQueue) {	// synchronization with NodeNotifyProcessor
			try {
				notifyQueue.add(notify);
			} catch (IllegalStateException e) {
				ERROR("queue is full: "+e);
			} catch (Exception e) {
				ERROR("queue push exception: "+e);
			}
		}
	}
	
	private void notifyQueueFlush() {
		synchronized (notifyQueue) {
			// Wakes a processor blocked in wait(); once awake it polls again, so it sees every
			// notification pushed before this flush.
			notifyQueue.notifyAll();
		}
	}
	
	private boolean addNodePath(MP2PNode node, MP2PNodePath nodePath) {
		boolean nodeEnabled = false;
		
		boolean nodeEnabledPrev = node.getValid();
		node.addPath(nodePath);
		// NEW is reported only on the change from no paths to some paths; replacing a path of the
		// same type leaves the node valid and reports nothing.
		if (nodeEnabledPrev == false) {
			nodeEnabled = true;
		}
		
		return nodeEnabled;		
	}

	private boolean removeNodePath(MP2PNode node, String type) {
		boolean nodeDisabled = false;
		
		node.removePath(type);
		// True whenever the node is left with no path, whatever its state was before the removal.
		if (node.getValid() == false) {
			nodeDisabled = true;
		}
		
		return nodeDisabled;
	}
	
	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
	
	/**
	 * A queued event that pairs a node with NOTIFY_NEW or NOTIFY_LOST.
	 */
	private class NodeNotify {
		public static final int NOTIFY_NEW = 0;
		public static final int NOTIFY_LOST = 1;
		
		public MP2PNode node;
		public int type;
		
		public NodeNotify(MP2PNode node, int type) {
			this.node = node;
			this.type = type;
		}
	}
	
	private class NodeNotifyProcessor implements Runnable {
		private static final String TAG = "MP2PNodeDB::NodeNotifyProcessor";
		
		private Queue<NodeNotify> notifyQueue;
		private final MP2PNodeDBListener nodeDBListener;
		
		/**
		 * Set true by the constructor; the loop below keeps running while it stays true.
		 */
		boolean running;
		
		public NodeNotifyProcessor(MP2PNodeDBListener nodeDBListener, Queue<NodeNotify> notifyQueue) {
			this.nodeDBListener = nodeDBListener;
			this.notifyQueue = notifyQueue;
			running = true;
		}
		
		@Override
		public void run() {
			while (running) {
				NodeNotify notify = null;
				
				// Polls while holding the lock. On an empty queue, wait() releases the monitor
				// until a notifyAll or an interrupt, and the outer loop then polls again, so a
				// spurious wakeup only causes one extra poll.
				synchronized (notifyQueue) {
					notify = notifyQueue.poll();
					if (notify == null) {
						try {
							notifyQueue.wait();
						} catch (InterruptedException e) {
							// The interrupt is only logged, and the loop keeps running.
							DEBUG("thread has awaked by interruption: " + e);
						}
						DEBUG("wake up");
					}
				}
				
				// The listener runs on this processor thread after the lock is released, so a slow
				// callback does not block pushes from the database.
				if (notify != null) {
					// With a null listener, notifications are still taken off the queue but are
					// discarded.
					if (nodeDBListener != null) {
						if (notify.type == NodeNotify.NOTIFY_NEW) {
							nodeDBListener.nodeDBNotifyNewNode(notify.node);
							DEBUG("new node");
						} else if (notify.type == NodeNotify.NOTIFY_LOST) {
							nodeDBListener.nodeDBNotifyLostNode(notify.node);
							DEBUG("lost node");
						}
					}
				}
			}
		}
		
		private void DEBUG(String msg) {
			Log.d(TAG, msg);
		}
	}
}
