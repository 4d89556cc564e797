package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * Event is thrown when the Middleware loses a peer
 *
 */
public class LostPeerEvent extends Event {

	private Peer peer;
	
	/**
	 * Unlike the storage peer events, the peer is not null-checked here.
	 */
	public LostPeerEvent(Peer peer) {
		this.peer = peer;
	}

	public Peer getPeer() {
		return peer;
	}

}
