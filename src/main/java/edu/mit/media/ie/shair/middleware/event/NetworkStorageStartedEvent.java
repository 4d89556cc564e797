package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Event is thrown when the Middleware's network storage has started
 *
 */
public class NetworkStorageStartedEvent extends Event {

	/**
	 * Carries no data; only its type signals that network storage started.
	 */
	public NetworkStorageStartedEvent() {
	}
	
}
