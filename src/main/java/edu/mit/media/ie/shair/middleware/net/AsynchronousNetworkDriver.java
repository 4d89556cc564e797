/*
 * Wraps a NetworkDriver so that its commands and its outgoing events all run on one background
 * thread. The constructor gives the wrapped driver an AsyncEventBus backed by a single-thread
 * executor, so the driver's events are handled on that thread. The handlers track the started
 * state and the peer list, drop repeats, and queue a SendEvent that republishes the event through
 * this object's own buses. Start, stop, the suggest methods and the send methods only queue a
 * Runnable, so they return at once and run one at a time in call order.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class is a wrapper around a NetworkDriver that transforms the NetworkDriver into an Asynchronous one.
 */
public class AsynchronousNetworkDriver extends AbstractEventExchanger implements NetworkDriver, SmartNetworkCapability{
	
	private final Peer localPeer;
	/**
	 * Seeded from the wrapped driver, then changed only by the start and stop events, so isStarted
	 * lags behind a start or stop that is still queued.
	 */
	private AtomicBoolean started;
	private ExecutorService executor;
	/**
	 * Holds peers seen through NewPeerEvent and not yet lost; copy-on-write lets getPeers read it
	 * from any thread while the executor thread changes it.
	 */
	private CopyOnWriteArrayList<Peer> peers;
	private NetworkDriver network;
	/**
	 * Set only when the wrapped driver also implements SmartNetworkCapability; while it is null
	 * the suggest methods do nothing.
	 */
	private SmartNetworkCapability smart;
	
	public AsynchronousNetworkDriver(NetworkDriver networkDriver) {
		this.localPeer = networkDriver.getLocalPeer();
		this.started = new AtomicBoolean(networkDriver.isStarted());
		this.executor =  Executors.newSingleThreadExecutor();
		this.peers = new CopyOnWriteArrayList<Peer>();
		this.network = networkDriver;
		AsyncEventBus bus = new AsyncEventBus(executor);
		// The bus is handed to the driver and this object is registered on it, so driver events
		// reach the handlers below on the executor thread.
		networkDriver.addEventBus(bus);
		bus.register(this);
		if (networkDriver instanceof SmartNetworkCapability) {
			smart = (SmartNetworkCapability) networkDriver;
		} else {
			smart = null;
		}
		
	}

	@Override
	public void start() {
		executor.execute(new Start());
	}

	@Override
	public void stop() {
		executor.execute(new Stop());
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	@Override
	public void suggestStopReconfiguration() {
		if (smart != null)
			executor.execute(new SuggetStopReconfiguration());
	}

	@Override
	public void suggestStartReconfiguration() {
		if (smart != null)
			executor.execute(new SuggetStartReconfiguration());
	}

	@Override
	public Collection<Peer> getPeers() {
		// Returns a snapshot, so later peer changes don't show in it.
		return ImmutableList.copyOf(peers);
	}

	@Override
	public void sendToAll(RawMessage message) {
		executor.execute(new SendToAll(message));
	}

	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		executor.execute(new SendToOne(destination, message));

	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		executor.execute(new SendToMany(destinations, message));
	}

	@Override
	public Peer getLocalPeer() {
		return localPeer;
	}
	
	@Subscribe
	public void networkStartedEvent(NetworkStartedEvent event) {
		// compareAndSet lets only a real change through: a second NetworkStartedEvent while
		// already started is dropped rather than forwarded.
		if (started.compareAndSet(false, true)) {
			executor.execute(new SendEvent(event));
		}
	}
	
	@Subscribe
	public void networkStoppedEvent(NetworkStoppedEvent event) {
		if (started.compareAndSet(true, false)) {
			// Peers are cleared before the stopped event is forwarded, so a listener reacting to
			// it sees an empty getPeers.
			peers.clear();
			executor.execute(new SendEvent(event));
		}
	}
	
	@Subscribe
	public void newPeerEvent(NewPeerEvent event) {
		// addIfAbsent drops a NewPeerEvent for a peer already listed, and remove below drops a
		// LostPeerEvent for one not listed, so listeners see each change once.
		if (peers.addIfAbsent(event.getPeer())) {
			executor.execute(new SendEvent(event));
		}
	}
	
	@Subscribe
	public void lostPeerEvent(LostPeerEvent event) {
		if (peers.remove(event.getPeer())) {
			executor.execute(new SendEvent(event));
		}
	}

	@Subscribe
	public void otherEvents(DeadEvent event) {
		// Events with no handler in this class arrive wrapped in DeadEvent; only received and sent
		// message events are forwarded, and anything else is logged and dropped.
		if (event.getEvent() instanceof MessageReceivedEvent || event.getEvent() instanceof MessageSentEvent) {
			executor.execute(new SendEvent((Event) event.getEvent()));
		} else {
			Logger.getLogger(AsynchronousNetworkDriver.class).warn("Unexpected event from the network: " + event.getEvent());
		}
	}

	private class SendEvent implements Runnable {
		private Event event;
		SendEvent(Event e) {
			this.event = e;
		}
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.sendEvent(event);
		}
	}
	
	private class Start implements Runnable {
		@Override
		public void run() {
			network.start();
		}
	}

	private class Stop implements Runnable {
		@Override
		public void run() {
			network.stop();
		}
	}

	private class SuggetStopReconfiguration implements Runnable {
		@Override
		public void run() {
			// The running state is checked when the task runs, so a suggestion queued before a
			// stop is not passed on to a stopped driver.
			if (network.isStarted())
				smart.suggestStopReconfiguration();
		}
	}

	private class SuggetStartReconfiguration implements Runnable {
		@Override
		public void run() {
			if (network.isStarted())
				smart.suggestStartReconfiguration();
		}
	}

	private class SendToAll implements Runnable {
		private final RawMessage message;
		SendToAll(RawMessage m) {
			this.message = m;
		}
		@Override
		public void run() {
			network.sendToAll(message);
		}
	}

	private class SendToOne implements Runnable {
		private final Peer destination;
		private final RawMessage message;
		SendToOne(Peer p, RawMessage m) {
			this.destination = p;
			this.message = m;
		}
		@Override
		public void run() {
			network.sendToOne(destination, message);
		}
	}
	
	private class SendToMany implements Runnable {
		private final Collection<Peer> destinations;
		private final RawMessage message;
		SendToMany(Collection<Peer> p, RawMessage m) {
			this.destinations = p;
			this.message = m;
		}
		@Override
		public void run() {
			network.sendToMany(destinations, message);
		}
	}


	
}
