package edu.mit.media.ie.shair.middleware.net;

import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.Startable;

import java.util.Collection;

/**
 * This interface abstracts an interface to a network. Every sharing transport layer should provide
 * an implementation of this interface in order to be used.
 */
public interface NetworkDriver extends EventExchanger, Startable {
	/**
	 * Returns the local peer on this network.
	 * @return the local peer.
	 */
	public Peer getLocalPeer();

	
	/**
	 * Immediately return a list of currently discovered peers that are currently connected.
	 * @return a list of discovered peers.
	 */
	public Collection<Peer> getPeers();
	
	
	/**
	 * Sends a message to all currently available peers (no guarantee is provided on the sending success or the successive availability of recipients) 
	 * @param m message to be sent to all peers on the network.
	 */
	public void sendToAll(RawMessage m);
	
	/**
	 * Sends a message to a recipient. No guarantees are provided neither on the sending success nor on the availability of this recipient at the time of sending.
	 * @param destination the recipient of this message.
	 * @param m message to be sent to that peer.
	 */
	public void sendToOne(Peer destination, RawMessage m);
	
	
	/**
	 * Sends a message to multiple recipients, This method should be used only for broadcasting to more than one peer except all (in this case, <b>sendToAll</b>() should be used.
	 * In reference to the documentation for <b>sendToOne</b>() no guarantee is provided for this behavior too.
	 * @param destination a list of peers receiving the message.
	 * @param m message to be sent to all the specified peers.
	 */
	public void sendToMany(Collection<Peer> destination, RawMessage m);
	
	
}
