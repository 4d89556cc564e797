/*
 * Immutable event carrying a tick's sequence number as a long and its tick interval as an int,
 * both stored exactly as passed.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

public class TickEvent extends Event {

	private final long tickNumber;
	private final int tickInterval;
	
	public TickEvent(long tickNumber, int tickInterval) {
		this.tickNumber = tickNumber;
		this.tickInterval = tickInterval;
	}

	public long getTickNumber() {
		return tickNumber;
	}

	public int getTickInterval() {
		return tickInterval;
	}

}
