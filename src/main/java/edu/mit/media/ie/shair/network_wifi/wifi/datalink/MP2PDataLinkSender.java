/*
 * Delivers messages to one target node over a socket it opens itself. send only queues a message
 * and wakes the worker. run connects once, then takes messages in order, writing each as a LEADER
 * string followed by the object and reconnecting when the link is down. lock guards the queue and
 * the running flag. After stopSender, run still sends what is queued and only then closes the
 * connection.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.middleware.common.PeerObjectInputStream;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

public class MP2PDataLinkSender extends Thread {

	private final int port;
    private static final String TAG = "MP2PDataLinkSender";
    /**
     * Total write attempts per message, counting the first.
     */
    private static final int SEND_RETRY_LIMIT = 2;

    private boolean running;
    /**
     * True only after makeSocket, setupStreams and sourceAuthentication all succeed; cleared by
     * closeConnection.
     */
    private boolean valid;

    private String myID;
    private String targetID;
    private MP2PNodeDB nodeDB;

    private Socket sock = null;
    /**
     * Monitor for msgQueue and running; pushMessage and stopSender notify on it to wake run.
     */
    private Integer lock = 0;
    private Queue<MP2PMessage> msgQueue= null;

    private ObjectInputStream objInputStream;
    private ObjectOutputStream objOutputStream;

    private Thread thread;

    public MP2PDataLinkSender(String targetID, String myID, MP2PNodeDB nodeDB, int port){
        this.targetID = targetID;
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.port = port;
        valid = false;
        msgQueue = new LinkedList<MP2PMessage>();
    }

    private boolean checkSenderConnection(){
        return valid && sock != null && !sock.isClosed();
    }

    private boolean setupStreams(){
        try {
            OutputStream outStream = sock.getOutputStream();
            objOutputStream = new ObjectOutputStream(outStream);
            InputStream inputStream = sock.getInputStream();
            objInputStream = new PeerObjectInputStream(inputStream);
        } catch (IOException e) {
            ERROR("setup stream failed: " + e);
            return false;
        }
        return true;
    }

    private boolean makeSocket(){
        // The address is looked up each time, so a reconnect follows the node's latest Wi-Fi
        // address.
        InetAddress nodeIPAddress = MP2PDataLinkCommon.getNodeAddress( nodeDB, targetID );

        if(nodeIPAddress == null){
            ERROR("the node no longer has wifi connection");
            return false ;
        }else{
            DEBUG("make socket to "+nodeIPAddress.getHostAddress());
            try {
                sock = new Socket(nodeIPAddress, port);
            } catch (IOException e) {
                ERROR("Failed to make a new socket to " + nodeIPAddress.getHostAddress()+": "+e);
                sock = null;
                return false;
            }
        }
        return true;
    }

    private synchronized void closeSocket() {
        if (sock != null) {
            if (!sock.isClosed()) {
                try {
                    sock.close();
                } catch (IOException e) {
                    ERROR("Socket close failed: "+e);
                }
            }
        }
        sock = null;
    }

    /**
     * Once a socket exists, any later failure closes it, so a false return leaves no open socket.
     */
    private boolean makeConnection(){
        DEBUG("makeConnection()");
        if(makeSocket()){
            if(setupStreams()){
                if(MP2PDataLinkCommon.sourceAuthentication(myID, targetID, objOutputStream, objInputStream)){
                    return true;
                }else{
                    DEBUG("authentication failed");
                    closeSocket();
                }
            }else{
                DEBUG("setup stream failed");
                closeSocket();
            }
        }else{
            DEBUG("make socket failed");
        }
        return false;
    }

    private boolean pushMessage(MP2PMessage msg){
        boolean rc;
        synchronized(lock){
            try{
                rc = msgQueue.add(msg);
            }catch(IllegalStateException e){
                ERROR("queue is full: "+e);
                rc = false;
            }catch(Exception e){
                ERROR("queue push exception: "+e);
                rc = false;
            }
            lock.notifyAll();
        }
        return rc;
    }

    /**
     * Returns at once, because delivery happens on the worker thread. A message whose sends all
     * fail is dropped with no report to the caller.
     */
    public void send(MP2PMessage msg){
        DEBUG("send()");
        pushMessage(msg);
    }

    public void startSender()
    {
        // running is set before the thread starts, so run does not see it false and exit on an
        // empty queue.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stopSender(){
        synchronized(lock){
            running = false;
            lock.notifyAll();
        }
    }

    public void closeConnection()
    {
        closeSocket();
        valid = false;
    }

    public boolean getValid(){
        return valid;
    }

    @Override
    public void run(){
        // A failed first attempt is not final, because each message triggers a new connection try.
        valid = makeConnection();
        while(true){
            MP2PMessage msg = null;
            synchronized(lock){
                // Polling and waiting under the same lock means a push between them cannot be
                // missed; after a wake-up the loop polls again.
                msg = msgQueue.poll();
                if(msg == null){
                    if(!running){
                        /* thread should finish */
                        break;
                    }else{
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            DEBUG("thread has awaked by interruption: "+e);
                        }
                    }
                }
            }
            // Writing happens outside the lock so callers of send are not blocked by network I/O.
            if(msg != null){
               int retry = 0;
               // With a limit of 2, the first IOException closes the socket and the next pass
               // reconnects and rewrites. A second IOException ends the loop and the message is
               // lost.
               while(retry < SEND_RETRY_LIMIT){
                   if((!checkSenderConnection())) valid = makeConnection();
                   if(valid){
                       try{
                           objOutputStream.writeObject(MP2PDataLinkCommon.LEADER);
                           objOutputStream.writeObject(msg);
                           objOutputStream.reset();
                           break;
                       }catch (IOException e) {
                           ERROR("send MP2PMessage failed: "+e);
                           DEBUG("retry to send");
                           // Closing the socket makes checkSenderConnection fail on the next pass,
                           // which forces a fresh makeConnection.
                           if(++retry > 0) closeSocket();
                           continue;
                       }catch (Exception e) {
                           // Exceptions other than IOException drop the message without retrying.
                           ERROR("send MP2PMessage failed: "+e);
                           break;
                       }
                   }else{
                       // If no connection can be made, the message is dropped, not requeued.
                       DEBUG("failed to send (link is invalid)");
                       break;
                   }
               }
            }
        }
        closeConnection();
    }

    private void DEBUG(String msg){
        Log.d(TAG, msg);
    }

    private void ERROR(String msg){
        Log.e(TAG, msg);
    }
}
