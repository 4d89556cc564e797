/*
 * Watches chunk-response traffic and, while the network is started, nudges a driver with
 * SmartNetworkCapability to allow reconfiguration when sharing goes quiet and to stop it when
 * sharing resumes. The message handlers stamp the time of the last ChunkResponseMessage sent or
 * received. Each TickEvent compares that time and the time of the last switch against fixed
 * thresholds and may flip the status. The handlers are synchronized because they share these
 * timestamps.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;

public class SmartNetworkSharingPlugin extends AbstractLoggableEventExchanger {
	
	private static final int MIN_INTERVAL_BETWEEN_STATUS_CHANGE_MS = 2 * 1000;
	private static final int SILENCE_TRIGGER_MS = 5 * 1000;
	private NetworkDriver network;
	private Status status;
	private long lastStatusChange;
	private long lastSharingActivity;
	private SmartNetworkCapability smartNetwork;
	
	@Inject
    public SmartNetworkSharingPlugin(EventBus bus, Peer localPeer, NetworkDriver network) {
		super(bus, localPeer);
		this.network = network;
		status = Status.START_RECONFIGURATION;
		lastStatusChange = System.currentTimeMillis();
		// Zero makes silence hold from the start, which matches the initial START status.
		lastSharingActivity = 0;
		// A driver without the capability leaves this plugin nothing to do, so it leaves the bus;
		// smartNetwork stays null and every handler checks for that.
		if (network instanceof SmartNetworkCapability) {
			smartNetwork = (SmartNetworkCapability) network;
		} else {
			//We don't do anything...
			bus.unregister(this);
		}
	}
	
	@Subscribe
	public synchronized void tickEvent(TickEvent event) {
		if (smartNetwork != null && network.isStarted()) {
			// Example: a chunk response at 10000 ms, the last switch at 0 and status START. A tick
			// at 12500 finds no silence (10000 is not below 7500) and 0 is below 10500, so it
			// switches to STOP. A tick at 15001 finds silence (10000 is below 10001) and 12500 is
			// below 13001, so it switches back to START.
			if (isNonReconfiguration() && silenceDetected() && statusCanBeChanged()) { //reconfiguration stopped and silence detected
				setReconfiguration();
			}
			// A switch made just above sets lastStatusChange to now, so this check cannot undo it
			// in the same tick.
			if (isReconfiguration() && !silenceDetected() && statusCanBeChanged()) { //reconfiguration allowed but sharing detected
				setNonReconfiguration();
			}
		}
	}
	
	@Subscribe
	public synchronized void messageSentEvent(MessageSentEvent event) {
		if (smartNetwork != null && event.getMessage() instanceof ChunkResponseMessage) {
			lastSharingActivity = System.currentTimeMillis();
		}
	}
	
	@Subscribe
	public synchronized void messageReceivedEvent(MessageReceivedEvent event) {
		if (smartNetwork != null && event.getMessage() instanceof ChunkResponseMessage) {
			lastSharingActivity = System.currentTimeMillis();
		}
	}
	
	private boolean isReconfiguration() {
		return status == Status.START_RECONFIGURATION;
	}
	
	private boolean isNonReconfiguration() {
		return status == Status.STOP_RECONFIGURATION;
	}
	
	private boolean statusCanBeChanged() {
		return lastStatusChange < System.currentTimeMillis() - MIN_INTERVAL_BETWEEN_STATUS_CHANGE_MS;
	}
	
	private boolean silenceDetected() {
		return lastSharingActivity < System.currentTimeMillis() - SILENCE_TRIGGER_MS;
	}
	
	private void setReconfiguration() {
		status = Status.START_RECONFIGURATION;
		lastStatusChange = System.currentTimeMillis();
		logger().debug("Suggesting to START reconfiguration.");
		smartNetwork.suggestStartReconfiguration();
		
	}
	
	
	private void setNonReconfiguration() {
		status = Status.STOP_RECONFIGURATION;
		lastStatusChange = System.currentTimeMillis();
		logger().debug("Suggesting to STOP reconfiguration.");
		smartNetwork.suggestStopReconfiguration();
	}
	
	private enum Status {
		STOP_RECONFIGURATION,
		START_RECONFIGURATION
	}

}
