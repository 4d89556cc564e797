/*
 * Adapts event-bus network events into calls on a DummyNetworkListener; the tests mock that
 * listener to verify what a peer received. Each subscribed method forwards one event type and
 * passes on only the peer, or the sender and message, that the event carries.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

public class NetworkEventBusListener {
	private DummyNetworkListener listener;

	/**
	 * Registers itself with the bus in the constructor, so forwarding starts as soon as create
	 * returns.
	 */
	private NetworkEventBusListener(EventBus bus, DummyNetworkListener listener) {
		this.listener = listener;
		bus.register(this);
	}

	/**
	 * Callers need not keep the returned object, because the bus registration refers to it.
	 */
	public static NetworkEventBusListener create(EventBus bus,
			DummyNetworkListener listener) {
		return new NetworkEventBusListener(bus, listener);
	}

	@Subscribe
	public void notifyReceived(MessageReceivedEvent event) {
		listener.notifyReceived(event.getSender(), event.getMessage());
	}

	@Subscribe
	public void notifyNewPeer(NewPeerEvent event) {
		listener.notifyNewPeer(event.getPeer());
	}

	@Subscribe
	public void notifyLostPeer(LostPeerEvent event) {
		listener.notifyLostPeer(event.getPeer());
	}

	@Subscribe
	public void notifyNetworkIsStarted(NetworkStartedEvent event) {
		listener.notifyNetworkIsStarted();
	}

	@Subscribe
	public void notifyNetworkIsStopped(NetworkStoppedEvent event) {
		listener.notifyNetworkIsStopped();
	}
}
