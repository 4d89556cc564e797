/*
 * Shared pieces of the link protocol used by both ends of a socket. A connecting side calls
 * sourceAuthentication to send a HELLO with its ID and accept only a HELLOACK naming the expected
 * peer. The accepting side calls destAuthentication to read that HELLO, check the claimed ID's
 * recorded Wi-Fi address against a given address, and answer. After that handshake each message is
 * framed by the LEADER string, and getNodeAddress resolves IDs through the node database.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import edu.mit.media.ie.shair.network_wifi.debug.MP2PDebug;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodePath;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiNodePath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;

public class MP2PDataLinkCommon {
    public static final String LEADER = "SEND";

    private static final String TAG = "MP2PDataLinkCommon";
    private static final String HELLO = "HELLO";
    private static final String HELLOACK = "HELLOACK";

    /**
     * Locks the database while reading the WIFI path so the lookup sees a consistent entry;
     * returns null when the ID has no such path.
     */
    public static InetAddress getNodeAddress(MP2PNodeDB nodeDB, String targetID){
        synchronized(nodeDB){
            MP2PNodePath path = nodeDB.getNodePath(targetID, MP2PWifiNodePath.TYPE);
            MP2PWifiNodePath wifiPath = (MP2PWifiNodePath)path;
            if(wifiPath == null) return null;
            return wifiPath.getIPAddress();
        }
    }

    public static boolean sourceAuthentication(String myID, String targetID, ObjectOutputStream objOutputStream, ObjectInputStream objInputStream){
        DEBUG("sourceAuthentication()");
        String msg = HELLO+" "+myID;
        String response = null;
        try{
            objOutputStream.writeObject(msg);
            // reset clears the stream's record of objects already written, so a later object with
            // the same identity is sent in full rather than as a back-reference.
            objOutputStream.reset();
        }catch (IOException e) {
            ERROR("send message failed: "+e);
            return false;
        }

        // wait response
        try {
            response = (String)objInputStream.readObject();
            DEBUG("response: "+response);
        }catch (IOException e) {
            ERROR("wait response failed: "+e);
            return false;
        }catch(ClassNotFoundException e){
            ERROR("unknown class object received: "+e);
            return false;
        }
        String[] token = response.split(" ");
        // Expects "HELLOACK <id>". Extra tokens after the ID are ignored, and an ID other than
        // targetID fails.
        if(token.length < 2 || !token[0].equals(HELLOACK) || !token[1].equals(targetID)) return false;
        return true;
    }

    public static String destAuthentication(String myID, InetAddress myIPAddress, ObjectOutputStream objOutputStream, ObjectInputStream objInputStream, MP2PNodeDB nodeDB){
        DEBUG("destAuthentication()");
        String message = null;
        try {
            message = (String)objInputStream.readObject();
            DEBUG("message: "+message);
        } catch (IOException e) {
            ERROR("socket read failed: "+e);
            return null;
        }catch(ClassNotFoundException e){
            ERROR("unknown class object received: "+e);
            return null;
        }

        String[] token = message.split(" ");
        if(token.length < 2 || !token[0].equals(HELLO)) {
            ERROR("bad transaction");
            return null;
        }
        String targetID = token[1];
        InetAddress nodeIPAddress = getNodeAddress(nodeDB, targetID);
        if(nodeIPAddress == null){
            ERROR("cannot get target IP addresss");
            return null;
        }
        // A HELLO whose claimed ID is recorded at a different address is refused without any
        // reply.
        if(!nodeIPAddress.equals(myIPAddress)){
            ERROR("invalid node: "+targetID);
            return null;
        }
        try{
            String response = HELLOACK+" "+myID;
            objOutputStream.writeObject(response);
            objOutputStream.reset();
        }catch (IOException e) {
            ERROR("send response failed: "+e);
            return null;
        }
        // The ID returned is the one the peer claimed in its HELLO, now matched to its address.
        return targetID;
    }

    public static void DEBUG(String msg){
        MP2PDebug.DEBUG(TAG, msg);
    }
    public static void ERROR(String msg){
        MP2PDebug.ERROR(TAG, msg);
    }
}
