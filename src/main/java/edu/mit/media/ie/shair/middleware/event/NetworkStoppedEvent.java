package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Event is thrown when the Middleware has stopped
 *
 */
public class NetworkStoppedEvent extends Event {

	/**
	 * Carries no data; only its type signals that the network stopped.
	 */
	public NetworkStoppedEvent() {
	}
	
}
