/*
 * Discovers peers by UDP broadcast on a fixed port. heartbeat broadcasts an MP2P_PM_HBEAT line
 * with this node's ID, its nickname if the node database has one, and an AP flag. A receive thread
 * answers each heartbeat from another node with a unicast MP2P_PM_RESP. Heartbeats and responses
 * from other nodes both go to the peer manager's nodeDetectNotice, so each side learns of the
 * other from one exchange. startServer opens separate receive and send sockets and starts the
 * thread; stopServer closes the receive socket to unblock it, then joins.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.pm;

import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class MP2PPMUDPManager implements Runnable {
    private static final String TAG = "MP2PPMUDPManager";

    ////////////////////////////////////////////////////////////////////// CONSTANTS    
    private static final String CMD_HBEAT = "MP2P_PM_HBEAT";  // heart beat
    private static final String CMD_RESPONSE = "MP2P_PM_RESP"; // response for broadcast

    /**
     * Sent as a flag with no value; receivers take its presence alone as AP support.
     */
    private static final String ARG_APSUPPORT = "AP"; // Access Point Support
    private static final String ARG_NICKNAME = "NAME"; // node name

    // port
    private static final int PORT = 23225;

    ////////////////////////////////////////////////////////////////////// PROPERTIES
    private String myID;
    private DatagramSocket socketSend;
    private DatagramSocket socketRecv;
    /**
     * A single reusable receive buffer, used only by the receive thread.
     */
    private DatagramPacket packetRecv;
    private InetAddress broadcastAddress;
    private MP2PPeerManager peerManager;
    private MP2PNodeDB nodeDB;
    private boolean apSupport;

    private boolean running;
    private Thread thread;

    ////////////////////////////////////////////////////////////////////// CONSTRUCTOR
    public MP2PPMUDPManager(MP2PPeerManager peerManager, String myID, MP2PNodeDB nodeDB, InetAddress broadcastAddress, boolean apSupport) {
	Log.d(TAG, "MP2PPMUDPManager constructor");
	this.running = false;
        this.peerManager = peerManager;
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.broadcastAddress = broadcastAddress;
        this.apSupport = apSupport;
    }

    ////////////////////////////////////////////////////////////////////// METHODS
    private void sendPMPacket(InetAddress destIPAddr, MP2PPMMessage message) {
	// Text is encoded with the platform default charset. Send failures are only logged, so a lost
	// heartbeat is simply followed by the next one.
	DEBUG("sendPMPacket");
	String sendData = message.toString();

	try {
	    byte[] sendBytes = sendData.getBytes();
	    DatagramPacket packetSend = new DatagramPacket(sendBytes, sendBytes.length, destIPAddr, PORT);
	    socketSend.send(packetSend);
        } catch (SocketException e) {
            ERROR("socket exception: send PM packet: " + e);
        } catch (IOException e) {
            ERROR("io exception: send PM packet: " + e);
	}
    }

    public void heartbeat() {
	DEBUG("heartbeat");
		
	// With no broadcast address, no heartbeat goes out, but the receive thread can still answer
	// heartbeats from others.
	if(broadcastAddress == null) {
	    ERROR("broadcast IP address is unknown");
	    return;
	}
	// send heartbeat message
        MP2PPMMessage message = new MP2PPMMessage(CMD_HBEAT, myID);

        // set configuration parameters
        String nickname;
        // The database is locked because the peer manager changes it from the receive thread.
        synchronized(nodeDB) {
            nickname = nodeDB.getNodeNickname(myID);
        }
        if(nickname != null)
            message.setArg(ARG_NICKNAME, nickname);
        if(apSupport)
            message.setArg(ARG_APSUPPORT);

	sendPMPacket(broadcastAddress, message);
	
	return;
    }

    /**
     * If a socket cannot be opened, the failure is only logged: running is reset, no thread
     * starts, and the caller gets no exception.
     */
    public void startServer() {
	running = true;
	try {
	    socketRecv = new DatagramSocket(PORT); // receive port
	    socketSend = new DatagramSocket(); // send any port
	    socketSend.setBroadcast(true);
	    // Datagrams longer than 1024 bytes are cut to this size before parsing.
	    byte buf[] = new byte[1024];
	    packetRecv = new DatagramPacket(buf, buf.length);
        } catch (SocketException e) {
            ERROR("socket creation failed: " + e);
	    e.printStackTrace();
	    running = false;
	    return;
        }
	
	thread = new Thread(this);
	thread.start();
    }

    /**
     * A call while not running only logs. The flag is cleared before the socket is closed, so the
     * thread leaves its loop when woken instead of waiting again.
     */
    public void stopServer() {
	DEBUG("stopServer()");
	if(!running) {
	    ERROR("MP2PPMUDPManager is not running");
	    return;
	}
	running = false;
	if(thread != null && thread.isAlive()) {
	    DEBUG("close socketRecv");
	    socketRecv.close(); // abort blocking I/O (running will be also false)
	    try {
		DEBUG("wait MP2PPMUDPManager thread join()");
		thread.join();
		DEBUG("join() done");
	    } catch(InterruptedException e) {
		ERROR("server join failed interrupted - exiting anyway");
	    }
	}
	// The receive socket is usually closed by now; this covers the case where the thread had
	// already ended.
	if(socketRecv != null && !socketRecv.isClosed()) {
	    socketRecv.close();
	}
	if(socketSend != null && !socketSend.isClosed()) {
	    socketSend.close();
	}
    }

    ////////////////////////////////////////////////////////////////////// MESSAGE PROCESS
    private void processUDPMessage(String recvText, InetAddress sourceIPAddress) {
	// message with raw text
	DEBUG("received text: " + recvText);
	// A heartbeat gets a reply and a response does not, which limits the exchange to one round;
	// other commands are ignored.
	MP2PPMMessage msgRecv = new MP2PPMMessage(recvText);

	if(!msgRecv.valid) {
	    ERROR("*** PM Message Error (invalid format)");
	    return;
	}
		
	// check source ID, command
	String command = msgRecv.command;
	String sourceID = msgRecv.sourceID;
	// Broadcasts also reach the sending host, so messages that carry this node's own ID are
	// dropped here.
	if(!sourceID.equals(myID)) {   // ignore loopback

	    if(command.equals(CMD_HBEAT)) {
		DEBUG("HBEAT from " + sourceID + " ("+sourceIPAddress.getHostAddress() +")");
		// send response
		String nickname = msgRecv.getArg(ARG_NICKNAME);
		boolean apFlag = (msgRecv.getArg(ARG_APSUPPORT) != null);
		peerManager.nodeDetectNotice(sourceID, sourceIPAddress, nickname, apFlag);
		MP2PPMMessage msgResponse = new MP2PPMMessage(CMD_RESPONSE, myID);

                // set configuration parameters
                String myNickname;
                synchronized(nodeDB) {
                    myNickname = nodeDB.getNodeNickname(myID);
                }
                if(myNickname != null)
                    msgResponse.setArg(ARG_NICKNAME, myNickname);
                if(apSupport)
                    msgResponse.setArg(ARG_APSUPPORT);

		// send this response
		DEBUG("send response");
		sendPMPacket(sourceIPAddress, msgResponse);
	    } else if(command.equals(CMD_RESPONSE)) {
		DEBUG("RESPONSE from " + sourceID + " ("+sourceIPAddress.getHostAddress() +")");
		String nickname = msgRecv.getArg(ARG_NICKNAME);
		boolean apFlag = (msgRecv.getArg(ARG_APSUPPORT) != null);
		peerManager.nodeDetectNotice(sourceID, sourceIPAddress, nickname, apFlag);
	    }
	} else {
	    DEBUG("ignore loopback message");
	}
    }

    ////////////////////////////////////////////////////////////////////// THREAD
    public void run() {
	DEBUG("stat UDP Manager thread");
	// Each pass first calls setData with the same array, because receive shrinks the packet length
	// to the last datagram's size and the full 1024-byte capacity must be restored.
	while(running) {
	    // run process
	    packetRecv.setData(packetRecv.getData()); // reset receiving buffer
	    DEBUG("wait UDP packet receive");
	    try {
		socketRecv.receive(packetRecv); // blocking wait
	    } catch (IOException e) {
		// Once stopServer has closed the socket, receive throws, and continue returns to the loop
		// condition, which then fails.
		DEBUG("receive IO Exception: " + e);
		continue;
	    }		    
	    // Catches a datagram that arrived just as stopServer cleared the flag.
	    if(!running)
		break; // terminated by stopServer()

	    DEBUG("process received UDP packet");
	    // get sender
	    String recvText = new String(packetRecv.getData(), 0, packetRecv.getLength());
	    InetAddress sourceIPAddress = packetRecv.getAddress();
	    
	    // process message
	    processUDPMessage(recvText, sourceIPAddress);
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
