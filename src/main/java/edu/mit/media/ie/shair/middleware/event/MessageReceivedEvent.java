/*
 * Immutable event recording a raw message together with the peer it was received from.
 */
package edu.mit.media.ie.shair.middleware.event;

import static com.google.common.base.Preconditions.checkNotNull;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

public class MessageReceivedEvent extends Event {

	private final Peer sender;
		
	private final RawMessage message;
		
	/**
	 * Both arguments go through checkNotNull, so null input throws NullPointerException and a
	 * built event never holds null.
	 */
	public MessageReceivedEvent(Peer sender, RawMessage message) {
		this.sender = checkNotNull(sender);
		this.message = checkNotNull(message);
	}

	public Peer getSender() {
		return sender;
	}

	public RawMessage getMessage() {
		return message;
	}

}
