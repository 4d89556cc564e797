/*
 * Posts a TickEvent to its bus every tickIntervalInMilliseconds, numbering ticks from 0 and
 * carrying the interval. The constructor schedules the first tick one interval ahead. Each tick
 * schedules the next only after posting, so the real period is the interval plus the time spent
 * posting.
 */
package edu.mit.media.ie.shair.middleware.base;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.TickEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class TickPlugin extends AbstractLoggableEventExchanger {

	public static final int DEFAULT_TICK_INTERVAL_IN_MILLISECONDS = 1000;

	private int tickIntervalInMilliseconds;

	private final ScheduledExecutorService executor;

	@Inject
	public TickPlugin(EventBus bus, Peer localPeer, ScheduledExecutorService executor) {
		this(bus, localPeer, executor, DEFAULT_TICK_INTERVAL_IN_MILLISECONDS);
	}

	public TickPlugin(EventBus bus, Peer localPeer, ScheduledExecutorService executor, int tickIntervalInMilliseconds) {
		super(bus, localPeer);
		this.tickIntervalInMilliseconds = tickIntervalInMilliseconds;
		this.executor = executor;
		executor.schedule(new TickTimer(), tickIntervalInMilliseconds, TimeUnit.MILLISECONDS);
	}

	private class TickTimer implements Runnable {

		private long number = 0;
		
		@Override
		public void run() {
			TickPlugin.this.sendEvent(new TickEvent(number ++,tickIntervalInMilliseconds));
			// Rescheduling the same TickTimer keeps its counter across ticks. Once the executor is
			// shut down, schedule rejects the task and the chain of ticks ends.
			executor.schedule(this, tickIntervalInMilliseconds, TimeUnit.MILLISECONDS);
		}
		
	}

}
