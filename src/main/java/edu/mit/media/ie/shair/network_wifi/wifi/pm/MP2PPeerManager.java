/*
 * Tracks which peers are reachable over Wi-Fi, using the shared node database. start launches the
 * UDP manager for heartbeats and replies, plus a one-second timer whose task throttles heartbeats
 * and expiry sweeps. stop disables that task, cancels the timer and stops the UDP manager.
 * nodeDetectNotice handles each detection: it registers new nodes, replaces a node's Wi-Fi path
 * when its address or AP flag changes, removes that address from other nodes, and refreshes the
 * path timestamp. refreshWifiPath removes paths that have gone past the expiry; database work in
 * these methods runs under the nodeDB monitor.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.pm;

import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiNodePath;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class MP2PPeerManager {
    private static final String TAG = "MP2PPeerManager";

    ////////////////////////////////////////////////////////////////////// CONSTANTS    
    private static final int MSEC = 1000;
    /**
     * The timer tick in seconds; on each tick MP2PPMTimer checks whether its longer intervals have
     * elapsed.
     */
    private static final int REFRESHTIMER_BASE_INTERVAL = 1;

    ////////////////////////////////////////////////////////////////////// PROPERTIES    
    private String myID;
    private Timer timer;
    private MP2PPMTimer pmTimer;
    private MP2PPMUDPManager udpManager;
    private MP2PNodeDB nodeDB;
    private MP2PNetworkConfig config;
    private MP2PPeerManagerListener peerManagerListener = null;

    ////////////////////////////////////////////////////////////////////// CONSTRUCTOR    
    public MP2PPeerManager(String myID, MP2PNodeDB nodeDB, MP2PNetworkConfig config) {
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.config = config;
    }

    public void setPeerManagerListener(MP2PPeerManagerListener peerManagerListener) {
        this.peerManagerListener = peerManagerListener;
    }
    ////////////////////////////////////////////////////////////////////// METHODS
    private long getCurrentTime() {
        return (new Date()).getTime();
    }

    /**
     * Only the Wi-Fi path is removed; the node stays registered. Expired nodes are gathered during
     * the scan and removed in one call afterwards. Example: with expireSec 15, a path last updated
     * 16 s ago gives 16000 > 15000 and is removed, while one updated exactly 15 s ago is kept.
     */
    public void refreshWifiPath(int expireSec) {
        List<MP2PNode> invalidateNodeList = new ArrayList<MP2PNode>();

        synchronized(nodeDB) {
            DEBUG("Refresh");
            long currentTime = getCurrentTime();
            // lock DB
            List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
            for(MP2PNode node: nodeList) {
                // skip myself
                if(node.getID().equals(myID))
                    continue;
			
                // check expiration
                MP2PWifiNodePath wifiNodePath = (MP2PWifiNodePath)node.getPath(MP2PWifiNodePath.TYPE);
                long nodePathTime = wifiNodePath.getUpdateTime();
                if(currentTime - nodePathTime > expireSec * MSEC) {
                    invalidateNodeList.add(node);
                }
            }
            nodeDB.removeNodeListPath(invalidateNodeList, MP2PWifiNodePath.TYPE);
        }
    }

    public void heartbeat() {
        // call UDP manager heartbeat
        udpManager.heartbeat();
    }

    /**
     * Makes a newly seen address belong only to the node just detected. The caller must hold the
     * nodeDB lock, as both callers do. When only a known node's AP flag changed, its own path
     * matches here and is removed before the caller replaces it.
     */
    private void invalidateSameIPAddressNodesPath(InetAddress ipAddress) {
        // invalidate the wifi path of every node (except myself) using this IP address
        List<MP2PNode> invalidateNodeList = new ArrayList<MP2PNode>();

        List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
        for(MP2PNode node: nodeList) {
            // skip myself
            if(node.getID().equals(myID))
                continue;

            MP2PWifiNodePath wifiNodePath = (MP2PWifiNodePath)node.getPath(MP2PWifiNodePath.TYPE);
            if(wifiNodePath.getIPAddress().equals(ipAddress)) {
                invalidateNodeList.add(node);
            }
        }
        nodeDB.removeNodeListPath(invalidateNodeList, MP2PWifiNodePath.TYPE);
    }

    /**
     * Counts every node with a Wi-Fi path and does not skip this node's own ID. Because it runs
     * under the caller's nodeDB lock, the listener is called while that lock is held.
     */
    private void countPeerNum() {
        int peerNum = 0;
        List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
        Iterator<MP2PNode> it = nodeList.iterator();
        while(it.hasNext()){
            MP2PWifiNodePath wifiNodePath = (MP2PWifiNodePath)it.next().getPath(MP2PWifiNodePath.TYPE);
            if(wifiNodePath != null){
                peerNum++;
            }
        }
	if (peerManagerListener != null) {
            peerManagerListener.pmNotifyLinkNum(peerNum);
        }
    }

    /**
     * Called from the UDP receive thread for each heartbeat or response from another node.
     */
    public void nodeDetectNotice(String id, InetAddress ipAddress, String nickname, boolean apSupport) {
	DEBUG("nodeDetectNotice");
	MP2PWifiNodePath wifiNodePath;

        synchronized(nodeDB) {
            if(nodeDB.checkNode(id)) { // detect already existing node
                wifiNodePath = (MP2PWifiNodePath) nodeDB.getNodePath(id, MP2PWifiNodePath.TYPE);
                // The path is rebuilt when it is missing, when the address differs, or when only
                // the AP flag differs. A repeat heartbeat with the same data goes straight to the
                // timestamp update and does not notify the listener.
                if(wifiNodePath==null || !wifiNodePath.getIPAddress().equals(ipAddress) || wifiNodePath.getAPSupport() != apSupport) {
                    DEBUG("updated peer");
                    // IP address has been changed => update this
                    // invalidate other nodes' same address
                    invalidateSameIPAddressNodesPath(ipAddress);
                    // create node path
                    wifiNodePath = new MP2PWifiNodePath(ipAddress);
                    wifiNodePath.setAPSupport(apSupport);
                    boolean rc;
                    rc = nodeDB.addNodePath(id, wifiNodePath);
                    if(!rc) {
                        ERROR("CRITICAL: addNodePath failed");
                        throw new RuntimeException("node " +id+" not found");
                    }
                    countPeerNum();
                }
                // update nickname if necessary
                String nicknamePrev = nodeDB.getNodeNickname(id);
                // True exactly when the two values differ, with null treated as a value:
                // null->"a", "a"->null and "a"->"b" update, while null->null and "a"->"a" do not.
                if(    (nicknamePrev == null && nickname != null)
                       || (nicknamePrev != null && nickname == null)
                       || (nicknamePrev != null && nickname != null && !nicknamePrev.equals(nickname))){
                    boolean rc = nodeDB.setNickname(id, nickname);
                    if(!rc) {
                        ERROR("CRITICAL: setNickName failed");
                        throw new RuntimeException("node " +id+" not found");
                    }
                }
                // Runs on every detection, so regular heartbeats keep the path younger than the
                // expiry used by refreshWifiPath.
                wifiNodePath.update(); // update the last communication time
            } else { // new node detected
                DEBUG("new peer");
                // invalidate other nodes' same address
                invalidateSameIPAddressNodesPath(ipAddress);
                // create new node and add to db if new
                MP2PNode node = new MP2PNode(id, nickname);
                // Registered under the nickname from the message, which may be null.
                nodeDB.register(node);
                // create node path
                wifiNodePath = new MP2PWifiNodePath(ipAddress);
                wifiNodePath.setAPSupport(apSupport);
                boolean rc;
                rc = nodeDB.addNodePath(id, wifiNodePath);
                if(!rc) {
                    ERROR("CRITICAL: addNodePath failed");
                    throw new RuntimeException("node " +id+" not found");
                }
                countPeerNum();
            }
        }
    }
    /**
     * Must run before stop or heartbeat, which use the timer and UDP manager created here. The
     * task is enabled before it is scheduled, so its first run, one second later, is not skipped.
     */
    public void start(InetAddress broadcastAddress, boolean apSupport) {
	// create components

	// UDP Manager which executes heartbeat and lookup
	udpManager = new MP2PPMUDPManager(this, myID, nodeDB, broadcastAddress, apSupport);
	udpManager.startServer();

	// timer for periodical heartbeat and refresh
	pmTimer = new MP2PPMTimer(this, config);
	pmTimer.enable(); // timer process is ready
	timer = new Timer();
	// every REFRESHTIMER_BASE_INTERVAL sec
	timer.scheduleAtFixedRate(pmTimer, 1 * MSEC, REFRESHTIMER_BASE_INTERVAL * MSEC); 

    }
    public void stop() {
	DEBUG("stop refresh timer thread (cleanup)");

	// disable refreshTimerTask task
	// (1) set not to run run() method first
	// (2) cancel() the timer
	DEBUG("disable running");
        // Disabling comes first because cancel does not interrupt a run in progress; any tick that
        // starts after this returns at once.
        pmTimer.disable();

	DEBUG("cancel timer");
	if(timer == null)
	    throw new RuntimeException("no timer");
	// cancel stops future runs, and purge removes the cancelled task from the queue and returns
	// how many were removed. timer is cleared below, so a second stop throws.
	timer.cancel();
 	int canceled = timer.purge();
	DEBUG(canceled+" tasks are canceled");
	timer = null;
	DEBUG("running is set to false");

	// Stopped after the timer is cancelled, so no new tick triggers a heartbeat on its closed send
	// socket.
	udpManager.stopServer();

	DEBUG("PerrManager stop done");
    }


    ///////////////////////////////////////////////////////////// DEBUG MESSAGE
    private void DEBUG(String msg) {
        Log.d(TAG, msg);
    }
    private void ERROR(String msg) {
        Log.e(TAG, msg);
    }
}
