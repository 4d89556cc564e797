package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * Event is thrown when the Middleware discovers a peer
 *
 */
public class NewPeerEvent extends Event {

	private Peer peer;
	
	/**
	 * The peer is not null-checked, unlike NewStoragePeerEvent.
	 */
	public NewPeerEvent(Peer peer) {
		this.peer = peer;
	}

	public Peer getPeer() {
		return peer;
	}

}
