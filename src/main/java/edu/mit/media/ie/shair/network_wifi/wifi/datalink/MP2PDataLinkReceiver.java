/*
 * Serves one accepted socket on its own thread. run checks that the peer address exists, opens
 * object streams and runs the destination handshake. It then reads pairs of a LEADER string and an
 * MP2PMessage, passing DATA messages to the listener with the authenticated sender ID. Any read
 * error, bad leader or failed step ends the loop and closes the socket, after which getValid
 * reports false.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.middleware.common.PeerObjectInputStream;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class MP2PDataLinkReceiver extends Thread {

    private static final String TAG = "MP2PDataLinkReceiver";

    private boolean valid;

    private Socket sock = null;

    private ObjectInputStream objInputStream;
    private ObjectOutputStream objOutputStream;

    private MP2PDataLinkListener dataLinkListener = null;
    private String myID;
    private MP2PNodeDB nodeDB;

    private Thread thread;

    public MP2PDataLinkReceiver(Socket s, String myID, MP2PNodeDB nodeDB, MP2PDataLinkListener dataLinkListener){
        sock = s;
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.dataLinkListener = dataLinkListener;
        valid = true;
    }

    private boolean setupStreams(){
        try {
            OutputStream outStream = sock.getOutputStream();
            // The output stream is built before the input one because the ObjectInputStream
            // constructor blocks until the peer's stream header arrives. The sender does the same,
            // so each side writes its header before either waits.
            objOutputStream = new ObjectOutputStream(outStream);
            InputStream inputStream = sock.getInputStream();
            objInputStream = new PeerObjectInputStream(inputStream);
        } catch (IOException e) {
            ERROR("setup stream failed: " + e);
            return false;
        }
        return true;
    }

    private void closeSocket()
    {
        try {
            if (sock != null) {
                if (!sock.isClosed()) {
                    sock.close();
                }
            }
        } catch (IOException e) {
            ERROR("Socket close failed: "+e);
        }
        sock = null;
    }

    /**
     * Runs this object through a separate Thread wrapper; the instance itself is not started as a
     * thread here.
     */
    public void startReceiver(){
        thread = new Thread(this);
        thread.start();
    }

    public void closeConnection(){
        closeSocket();
        // valid is cleared after the socket is closed, so getValid turns false once the socket is
        // gone.
        valid = false;
    }

    public boolean getValid(){
        return valid;
    }

    @Override
    public void run() {
        // For a connected socket this is the remote peer's address, which destAuthentication
        // compares with the address recorded for the claimed ID.
        InetAddress myIPAddress = sock.getInetAddress();
        if(myIPAddress == null){
            DEBUG("my IP Addresss is null");
            closeConnection();
            return;
        }
        if(!setupStreams()){
            DEBUG("setup stream failed");
            closeConnection();
            return;
        }
        String targetID = MP2PDataLinkCommon.destAuthentication(myID, myIPAddress, objOutputStream, objInputStream, nodeDB);
        if(targetID == null){
            DEBUG("authentication is failed");
            closeConnection();
            return;
        }

        while(true){
            String leaderMsg;
            try{
                leaderMsg = (String)objInputStream.readObject();
                // A frame must start with LEADER. Anything else means the stream is out of step,
                // so the link is dropped.
                if(!leaderMsg.equals(MP2PDataLinkCommon.LEADER)){
                    ERROR("bad leading message: "+leaderMsg);
                    break;
                }
                MP2PMessage msg = (MP2PMessage)objInputStream.readObject();
                DEBUG("object received!");
                MP2PMessageHeader header = msg.getHeader();
                // Non-DATA messages are logged and skipped without closing the link.
                if(header.getMsgType().equals(MP2PMessageHeader.MSGTYPE_DATA)){
                    if(dataLinkListener != null) dataLinkListener.datalinkNotifyReceived(targetID, msg);
                }else{
                    ERROR("unknown message received: "+header.getMsgType());
                }
            }catch (IOException e) {
                ERROR("failed to receive: "+e);
                break;
            }catch(ClassNotFoundException e){
                ERROR("unknown class object received: "+e);
                break;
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
