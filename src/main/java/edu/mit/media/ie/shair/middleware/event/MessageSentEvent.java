/*
 * Immutable event recording a raw message and the peers it was sent to, with one constructor for a
 * single peer and one for many.
 */
package edu.mit.media.ie.shair.middleware.event;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Collection;

public class MessageSentEvent extends Event {

	private final Collection<Peer> destinations;
	
	private final RawMessage message;
	
	public MessageSentEvent(Peer destination, RawMessage message) {
		// A single destination is wrapped in a one-element immutable set, so both constructors
		// give the same shape.
		this.destinations = ImmutableSet.of(checkNotNull(destination));
		this.message = checkNotNull(message);
	}

	public MessageSentEvent(Collection<Peer> destinations, RawMessage message) {
		// copyOf takes an immutable copy and drops duplicate peers; a null element throws
		// NullPointerException.
		this.destinations = ImmutableSet.copyOf(checkNotNull(destinations));
		this.message = checkNotNull(message);
	}

	public Collection<Peer> getDestinations() {
		return destinations;
	}

	public RawMessage getMessage() {
		return message;
	}

}
