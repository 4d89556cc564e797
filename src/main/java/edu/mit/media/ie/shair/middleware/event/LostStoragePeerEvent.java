package edu.mit.media.ie.shair.middleware.event;

import static com.google.common.base.Preconditions.checkNotNull;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * Event is thrown when the Middleware discovers peer that is no longer 
 * available for storage
 *
 */
public class LostStoragePeerEvent extends Event {

	private final Peer peer;
	
	/**
	 * Rejects a null peer with a NullPointerException, so getStoragePeer never returns null.
	 */
	public LostStoragePeerEvent(Peer peer) {
		this.peer = checkNotNull(peer);
	}

	public Peer getStoragePeer() {
		return peer;
	}

}
