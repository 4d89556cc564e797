/*
 * Base for plugins that handle one kind of received message. Each MessageReceivedEvent on the bus
 * is cast to T, logged and handed to the subclass's messageReceived. A ClassCastException is
 * dropped quietly, and any other exception is passed to reportFail along with the event.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;

import java.io.IOException;

import org.jgrapht.util.TypeUtil;

public abstract class AbstractMessageReceiverPlugin<T extends RawMessage> extends AbstractLoggableEventExchanger{
	public AbstractMessageReceiverPlugin(EventBus bus, Peer localPeer) {
		super(bus, localPeer);
	}

	@Subscribe
	public final void messageReceivedEvent(MessageReceivedEvent event) {
		T message;
		try {
			// The cast is unchecked, so a message of another type usually gets past this line and
			// fails later inside messageReceived, where the catch below drops it.
			message = TypeUtil.uncheckedCast(event.getMessage(), null);
		} catch (ClassCastException e) {
			return;
		}
		try {
			logger().debug("Received message: " + message);
			messageReceived(event.getSender(), message);
		} catch (ClassCastException e) {
			// if we got a ClassCastException here it's definitely because of a wrong type.. no problem.
		} catch (Exception e) {
			reportFail(event, e);
		}

	}
	
	public abstract void messageReceived(Peer from, T message) throws IOException;
}
