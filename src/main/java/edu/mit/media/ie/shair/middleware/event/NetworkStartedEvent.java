package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Event is thrown when the Middleware has started
 *
 */
public class NetworkStartedEvent extends Event {

	/**
	 * Carries no data; only its type signals that the network started.
	 */
	public NetworkStartedEvent() {
	}
	
}
