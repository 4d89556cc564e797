/*
 * Runs the TCP side of the Wi-Fi data link on one fixed port. A background thread accepts incoming
 * connections and hands each socket to a new MP2PDataLinkReceiver. send creates one
 * MP2PDataLinkSender per destination ID on first use and reuses it afterwards. The receiver list
 * and the sender map each have their own monitor, because the accept thread, send callers and the
 * cleanup path reach them from different threads. Stopping closes the listening socket, which ends
 * the accept loop; that thread then closes the senders and receivers before stopServer's join
 * returns.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MP2PDataLinkServer implements Runnable {
    private static final String TAG = "MP2PDataLinkServer";

    ///////////////////////////////////////////////////////////// CONSTANTS    
    public static final int PORT = 23225;

    ///////////////////////////////////////////////////////////// PROPERTIES
    private String myID;
    private MP2PNodeDB nodeDB;
    /**
     * Handed to each receiver at accept time, so it should be set before startServer if the first
     * connections are to report to it.
     */
    private MP2PDataLinkListener dataLinkListener; // listener
    private ServerSocket serverSock;
    private List<MP2PDataLinkReceiver> dataLinkReceiverList;  // managed server-side data link objects
    /**
     * Outgoing links keyed by destination node ID, with at most one sender per ID.
     */
    private HashMap<String, MP2PDataLinkSender> dataLinkInitiatorMap;
    
    /**
     * Cleared before the listening socket is closed, so that after accept fails the accept thread
     * can tell a requested stop from an error.
     */
    private boolean running = false;
    private Thread thread;

    ///////////////////////////////////////////////////////////// CONSTRUCTOR
    public MP2PDataLinkServer(String myID, MP2PNodeDB nodeDB) {
	DEBUG("MP2PDatalink Server constructor");
        this.myID = myID;
        this.nodeDB = nodeDB;
        dataLinkReceiverList = new ArrayList<MP2PDataLinkReceiver>();
        dataLinkInitiatorMap = new HashMap<String, MP2PDataLinkSender>();
        dataLinkListener = null;
    }

    ///////////////////////////////////////////////////////////// LISTENER
    public void setMP2PDataLinkListener(MP2PDataLinkListener dataLinkListener) {
	DEBUG("setMP2PDataLinkListener");
        this.dataLinkListener = dataLinkListener;
    }

    ///////////////////////////////////////////////////////////// METHODS
    public void startServer() {
	// Starting twice throws an unchecked exception instead of binding the same port a second time.
	if(running)
	    throw new RuntimeException("MP2PDataLinkServer already started");
	running = true;
        // create server socket
        try {
	    DEBUG("create server socket");
            // Binding throws if the port is already taken; that case goes through the catch below.
            serverSock = new ServerSocket(PORT);  // fixed number
        } catch (IOException e) {
            ERROR("server scoket create failed: " + e);
	    // not started, so that a later start can try again
	    running = false;
	    throw new RuntimeException("MP2PDataLinkServer socket create failed");
        }

        thread = new Thread(this);
        thread.start();
    }

    public void stopServer() {
	if(!running)
	    throw new RuntimeException("MP2PDataLinkServer already stopped");
	// This must come before the socket is closed: run reads the flag after accept throws and only
	// cleans up the connections when it is false.
	running = false;

	// call close at first
	DEBUG("close server sock");
	try {
	    serverSock.close();
	} catch(IOException e) {
            ERROR("close serverSock failed: " + e);
	    throw new RuntimeException("MP2PDataLinkServer close server socket failed");
	}

	// then join server thread
	DEBUG("join server thread");
	try {
	    // Waits until run has finished closeAllConnection; if this thread is interrupted it stops
	    // waiting and returns anyway.
	    thread.join();
	    DEBUG("join done");
        } catch (InterruptedException e) {
            ERROR("server join failed interrupted - exiting anyway");
        }
    }

    /**
     * Closes only the outgoing link to targetID. The sender stays in the map, so a later send to
     * the same ID reuses that object. The lock covers only the lookup, so the close itself does
     * not hold up sends to other IDs.
     */
    public void closeConnection(String targetID) {
	DEBUG("closeConnection");
	// initiator
	MP2PDataLinkSender dataLinkSender;
	DEBUG("close initiator data link");
	synchronized(dataLinkInitiatorMap) {
	    dataLinkSender = dataLinkInitiatorMap.get(targetID);
	}
	if(dataLinkSender != null)
	    dataLinkSender.closeConnection();

	// we do not touch dataLinkReceiverList here
    }

    /**
     * Stops every sender, then closes and joins each live receiver, and empties both collections
     * so a restarted server begins with none. Receivers are joined one by one while the list lock
     * is held, so the accept loop cannot register a new receiver until the joins finish.
     */
    public void closeAllConnection() {
	DEBUG("closeAllConnection");

	// initiator
	// MP2PDataLinkServer.send gets access on dataLinkInitiatorMap
	synchronized(dataLinkInitiatorMap) {
	    DEBUG("close initiator data link");
	    for(Map.Entry<String,MP2PDataLinkSender> dataLinkSenderVal : dataLinkInitiatorMap.entrySet()) {
		MP2PDataLinkSender dataLinkSender = dataLinkSenderVal.getValue();
		dataLinkSender.stopSender();
	    }
	    dataLinkInitiatorMap.clear();
	}

	// receiver
	synchronized(dataLinkReceiverList) {
	    DEBUG("close receiver data link");
	    // Only join receivers that are still alive
	    for(MP2PDataLinkReceiver dataLinkReceiver : dataLinkReceiverList) {
		// Null or finished receivers are skipped, but they are still dropped by the clear that
		// follows.
		if(dataLinkReceiver != null && dataLinkReceiver.isAlive()) {
		    dataLinkReceiver.closeConnection();
		    try {
			dataLinkReceiver.join();
		    } catch(InterruptedException e) {
			ERROR("dataLink join failed - exiting anyway");
		    }
		}
	    }
	    dataLinkReceiverList.clear();
	}
    }

    ///////////////////////////////////////////////////////////// INTERFACE TO DATA LINK APP
    public void send(String destID, MP2PMessage msg) {
	// The map lock is held across lookup, creation and send. Two callers sending to the same new
	// destination therefore cannot both create a sender, and closeAllConnection cannot stop a
	// sender between its lookup and its use. New senders get this node's ID, the node database and
	// the same fixed port the server listens on.
	DEBUG("send");
	// lock to avoid race on send - lock with closeAllConnection
	synchronized(dataLinkInitiatorMap) {
	    DEBUG("get existing datalink");
	    MP2PDataLinkSender dataLinkSender = dataLinkInitiatorMap.get(destID);
	    if(dataLinkSender == null) {
		DEBUG("create new datalink");
		dataLinkSender = new MP2PDataLinkSender(destID, myID, nodeDB, PORT);   // use fixed port number
		dataLinkInitiatorMap.put(destID, dataLinkSender);
		dataLinkSender.startSender();
	    }
	    dataLinkSender.send(msg);
	}
    }

    ///////////////////////////////////////////////////////////// THREAD
    public void run() {
        // Each pass blocks in accept. Any IOException ends the loop, including the one raised when
        // stopServer closes the socket.
        while (running) {
	    Socket sock;
	    try {
		DEBUG("serverSock.accept()");
		sock = serverSock.accept();   // blocking call
	    } catch (IOException e) {
		ERROR("accept failed: " + e);
		break;
	    }
	    DEBUG("accepted!");

	    // lock data link declaration and register
	    synchronized(dataLinkReceiverList) {
		// iterate over array list and remove already closed objects
		for(Iterator<MP2PDataLinkReceiver> it=dataLinkReceiverList.iterator(); it.hasNext(); ) {
		    // Receivers whose getValid is false are pruned here, but only when a new connection
		    // arrives.
		    MP2PDataLinkReceiver dataLinkReceiver = it.next();
		    if(!dataLinkReceiver.getValid())
			it.remove();
		}

		// data link
		MP2PDataLinkReceiver dataLinkReceiver = new MP2PDataLinkReceiver(sock, myID, nodeDB, dataLinkListener);
		dataLinkReceiverList.add(dataLinkReceiver);
		dataLinkReceiver.startReceiver();
	    }
        }

	// the server has been stopped:
	// close all initiator/receiver connections
	if(!running) {
	    // If accept failed while running was still true, the loop exits without closing the
	    // existing links.
	    DEBUG("closeAllConnection call");
	    closeAllConnection();
	}
    }

    ///////////////////////////////////////////////////////////// DEBUG MESSAGE
    private void DEBUG(String msg) {
        Log.d(TAG, msg);
    }
    private void ERROR(String msg) {
        Log.e(TAG, msg);
    }
}
