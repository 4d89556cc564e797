/*
 * Adds to the event exchanger a local peer and a logger named after the runtime subclass. The
 * constructor attaches the given bus at once, so a subclass is subscribed before its own
 * constructor body runs.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggableEventExchanger extends AbstractEventExchanger {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Peer localPeer;

	public AbstractLoggableEventExchanger(EventBus bus, Peer localPeer) {
		this.localPeer = localPeer;
		addEventBus(bus);
		logger.debug("Initializing plugin: " + getClass().getSimpleName() + " for peer: " + localPeer + " bus: " + bus);
	}

	public Peer getLocalPeer() {
		return localPeer;
	}

	public Logger logger() {
		return logger;
	}

	public void reportFail(Event event, Exception exception) {
		// Logs a one-line warning built from simple class names and the exception message. The
		// stack trace is not logged.
		logger().warn("Exception " + exception.getClass().getSimpleName() + " while processing " + event.getClass().getSimpleName() + ": " + exception.getMessage());
	}

}
