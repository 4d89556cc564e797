/*
 * Runs a Wi-Fi peer-to-peer network for the middleware, translating between its Peer, RawMessage
 * and event API and the MP2P node database and Wi-Fi manager. The constructor builds a padded
 * device ID, registers the local node and makes this object the listener of both the node database
 * and the Wi-Fi manager. start and stop move a status field through starting, started and stopping
 * states, and hand the Wi-Fi work to background threads that publish NetworkStartedEvent or
 * NetworkStoppedEvent when done. Outgoing messages are wrapped as data MP2PMessages per peer, and
 * callbacks come back out as new-peer, lost-peer and message-received events.
 */
package edu.mit.media.ie.shair.network_wifi;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.SmartNetworkCapability;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDBListener;
import edu.mit.media.ie.shair.network_wifi.power.MP2PPower;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PAPListener;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiListener;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManagerDebugListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MP2PNetwork extends AbstractEventExchanger implements
		NetworkDriver, SmartNetworkCapability, MP2PWifiListener, MP2PNodeDBListener {
	
	public static final String NETWORK_LOCAL_NODE_NAME = "network.localNodeName";
	private static final String TAG = "MP2PNetwork";
	
	/**
	 * Lifecycle of networkStatus: STOPPED, STARTING, STARTED, STOPPING, then STOPPED again; the
	 * two middle states make repeated start or stop calls do nothing while a background thread is
	 * still working.
	 */
	private static final int NETWORK_STOPPED = 0;
	private static final int NETWORK_STARTING = 1;
	private static final int NETWORK_STARTED = 2;
	private static final int NETWORK_STOPPING = 3;
	
	private MP2PNetworkConfig config;
	
	private MP2PNodeDB nodeDB;
	private MP2PWifiManager wifiManager;
	private MP2PPower power;
	
	private String myID;
	private String myName;
	/**
	 * volatile because the background threads write it without holding the object lock that start,
	 * stop and isStarted take.
	 */
	private volatile int networkStatus;

	public MP2PNetwork(Context ctx) {
		super();
		DEBUG("MP2PNetwork constructor");

		networkStatus = NETWORK_STOPPED;
		
		myID = Settings.Secure.getString(ctx.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		// Left-pad the id with zeros to 16 characters
		while(myID.length() < 16) {
			myID = "0"+myID;
		}
		
		config = new MP2PNetworkConfig(ctx);
		
		nodeDB = new MP2PNodeDB();
		nodeDB.setMP2PNodeDBListener(this);
		
		config.setDefaultS(NETWORK_LOCAL_NODE_NAME, "");
		myName = config.loadS(NETWORK_LOCAL_NODE_NAME);
		MP2PNode localNode = new MP2PNode(myID, myName);
		// The local node is registered under myID, which is why getPeers filters myID back out.
		nodeDB.register(localNode);
		
		power = new MP2PPower(ctx);
		// Built after nodeDB and config because it receives both, together with myID.
		wifiManager = new MP2PWifiManager(ctx, nodeDB, myID, config);
		wifiManager.setMP2PWifiListener(this);
	}
	
	public MP2PNetwork(Context ctx, MP2PWifiManagerDebugListener listener) {
		this(ctx);
		wifiManager.setMP2PDebugListener(listener);
	}

	/**
	 * Starts the network.
	 */
	@Override
	public synchronized void start() {
		DEBUG("start()");
		if(networkStatus == NETWORK_STOPPED) {
			networkStatus = NETWORK_STARTING;
			// The power lock is taken here and only released by stop.
			power.lock();
			
			// startNetwork runs on its own thread so start returns at once; isStarted stays false
			// until that thread finishes.
			Thread t = new Thread() {
				@Override
				public void run() {
					DEBUG("start wifiManager");
					wifiManager.startNetwork();
					
					DEBUG("start done");
					networkStatus = NETWORK_STARTED;
					notifyNetworkIsStarted();
				}
			};
			
			t.start();
		}
	}

	/**
	 * Stops the network.
	 */
	@Override
	public synchronized void stop() {
	    // Acts only from STARTED, so a stop that arrives during STARTING is ignored and the
	    // network keeps running once that start completes.
	    if(networkStatus == NETWORK_STARTED) {
	        networkStatus = NETWORK_STOPPING;
	        
	        Thread t = new Thread() {
	            @Override
	            public void run() {
	                DEBUG("stop wifiManager");
	                wifiManager.stopNetwork();
	                DEBUG("stop done");
	                networkStatus = NETWORK_STOPPED;
	                notifyNetworkIsStopped();
	            }
	        };
	        
	        t.start();
	        // The power lock is released as soon as the stop thread is launched, not after
	        // stopNetwork has finished.
	        power.unlock();
	    }
	}

	/**
	 * Retrieves whether the network is started or not.
	 * 
	 * @return <code>true</code> if the network is currently started and running.
	 * <code>false</code> otherwise.
	 */
	@Override
	public synchronized boolean isStarted() {
		return (networkStatus == NETWORK_STARTED);
	}

	@Override
	synchronized public List<Peer> getPeers() {
		List<Peer> peerList = new ArrayList<Peer>();
		// Also locks nodeDB while iterating its valid nodes; callers here take the driver lock
		// first, then the nodeDB lock.
		synchronized (nodeDB){
			for(MP2PNode node : nodeDB.getValidNodesAny()) {
				if(!node.getID().equals(myID)) {
					peerList.add(node2Peer(node.getID()));
				}
			}
		}
		return peerList;
	}

	/**
	 * Sends a <code>RawMessage</code> to a <code>Peer</code> in the network.
	 * 
	 * @param dest The destination peer.
	 * @param rawMsg The <code>RawMessage</code> to send.
	 */
	@Override
	synchronized public void sendToOne(Peer dest, RawMessage rawMsg) {
		MP2PMessageHeader header = new MP2PMessageHeader(MP2PMessageHeader.MSGTYPE_DATA);
		MP2PMessage msg = new MP2PMessage(header, rawMsg);		
		String destID = dest.getPeerId();
		
		// The sent event goes out before the path check, so it fires even when isWifiPathEnabled
		// returns false and the message is never handed to wifiManager.
		sendEvent(new MessageSentEvent(dest, rawMsg));

		if(wifiManager.isWifiPathEnabled(destID)) {
			wifiManager.send(destID, msg);
		}
	}

	/**
	 * Sends a <code>RawMessage</code> to a set of <code>Peer</code>s in the network.
	 * 
	 * @param dests The set of destination peers.
	 * @param rawMsg The <code>RawMessage</code> to send.
	 */
	@Override
	synchronized public void sendToMany(Collection<Peer> dests, RawMessage rawMsg) {
		for (Peer peer : dests){
			sendToOne(peer, rawMsg);
		}
	}

	/**
	 * Sends a message to all the Peers in the network.
	 * 
	 * @param rawMsg The message to send to the peers.
	 */
	@Override
	synchronized public void sendToAll(RawMessage rawMsg) {		
		// getPeers leaves out the local node, so no copy is sent to this device.
		sendToMany(getPeers(), rawMsg);
	}
	
	@Override
	public Peer getLocalPeer() {
		return node2Peer(myID);
	}

	@Override
	public void suggestStopReconfiguration() {
		DEBUG("stop reconfiguration is called");
		// Sets the Wi-Fi manager's mode lock so it stops reconfiguring;
		// suggestStartReconfiguration clears the same lock.
		if(wifiManager != null)
			wifiManager.setModeLock(true);
	}

	@Override
	public void suggestStartReconfiguration() {
		DEBUG("start reconfiguration is called");
		if(wifiManager != null)
			wifiManager.setModeLock(false);		
	}
	
	/**
	 * Notifies listeners that the network is up and running.
	 */
	private void notifyNetworkIsStarted() {
		sendEvent(new NetworkStartedEvent());
	}
	
	private void notifyNetworkIsStopped() {
	    sendEvent(new NetworkStoppedEvent());
	    // Runs on the stop thread after stopNetwork, so listeners hear of the stop before the
	    // remaining node connections are dropped.
	    wifiManager.disconnectFromAllNodes();
	}
	
	public void setMP2PAPListener(MP2PAPListener listener) {
		wifiManager.setMP2PAPListener(listener);
	}
	
	@Override
	public void nodeDBNotifyLostNode(MP2PNode node) {
		DEBUG("nodeDBNotifyLostNode");
		// The LostPeerEvent is published before the Wi-Fi connection to that node is closed.
		sendEvent(new LostPeerEvent(node2Peer(node.getID())));
		DEBUG("call disconnectFromNode");
		wifiManager.disconnectFromNode(node.getID());
	}

	@Override
	public void nodeDBNotifyNewNode(MP2PNode node) {
		DEBUG("nodeDBNotifyNewNode");
		sendEvent(new NewPeerEvent(node2Peer(node.getID())));
	}
	
	@Override
	public void wifiNotifyReceived(String sourceID, MP2PMessage msg) {
		// Only the payload is forwarded; the MP2P header stays inside this layer.
		sendEvent(new MessageReceivedEvent(node2Peer(sourceID), msg.getPayload()));
	}
	
	private Peer node2Peer(String nodeID) {
		// Peers carry only the node ID; the node name is not passed on.
		return new Peer(nodeID);
	}
	
	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}
}
