/*
 * Test helper that remembers only the latest network event seen on a bus. Each handler clears the
 * stored kind, peer and message and then records the new event, and the lastEventIs methods
 * compare that record with what a test expects. Only the constructor that takes a bus registers
 * the listener.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

/**
 * A utility class to register with the network event bus and receive notification of network events, useful for testing.
 */
public class DummyNetworkEventBusListener{

	private LastEvent lastEvent;
	private RawMessage message;
	private Peer peer;
	
	public DummyNetworkEventBusListener(EventBus bus) {
		bus.register(this);
	}

	/**
	 * Clearing all three fields first keeps a peer or message left by an older event from matching
	 * a check for a newer one.
	 */
	private void reset() {
		lastEvent = null;
		peer = null;
		message = null;
	}

	/**
	 * Leaves every field null, so each lastEventIs method returns false until an event is
	 * recorded.
	 */
	public DummyNetworkEventBusListener() {
		reset();
	}
	
	/**
	 * source and message must not be null, since equals is called on them; the result is false
	 * until a MessageReceivedEvent has arrived.
	 */
	public boolean lastEventIsReceived(Peer source, RawMessage message) {
		boolean result = lastEvent == LastEvent.RECEIVED && source.equals(peer) && message.equals(this.message);
		return result;
	}

	public boolean lastEventIsNewPeer(Peer peer) {
		return lastEvent == LastEvent.NEWPEER && peer.equals(this.peer);
	}

	public boolean lastEventIsLostPeer(Peer peer) {
		return lastEvent == LastEvent.LOSTPEER && peer.equals(this.peer);
	}
	
	public boolean lastEventIsNetworkIsStarted() {
		return lastEvent == LastEvent.NETWORKSTARTED;
	}
	
	public boolean lastEventIsNetworkIsStopped() {
		return lastEvent == LastEvent.NETWORKSTOPPED;
	}
	
	@Subscribe
	public void notifyReceived(MessageReceivedEvent event) {
		reset();
		lastEvent = LastEvent.RECEIVED;
		message = event.getMessage();
		peer = event.getSender();
	}

	@Subscribe
	public void notifyNewPeer(NewPeerEvent e) {
		reset();
		lastEvent = LastEvent.NEWPEER;
		peer = e.getPeer();
	}
	
	@Subscribe
	public void notifyLostPeer(LostPeerEvent e) {
		reset();
		lastEvent = LastEvent.LOSTPEER;
		peer = e.getPeer();
	}
	
	@Subscribe
	public void notifyNetworkIsStarted(NetworkStartedEvent event) {
		reset();
		lastEvent = LastEvent.NETWORKSTARTED;
	}
	
	@Subscribe
	public void notifyNetworkIsStopped(NetworkStoppedEvent event) {
		reset();
		lastEvent = LastEvent.NETWORKSTOPPED;
	}

	
	private enum LastEvent {NONE, RECEIVED, NEWPEER, LOSTPEER, NETWORKSTARTED, NETWORKSTOPPED}
	
}
