/*
 * Checks that an event with no subscriber is reported as a DeadEvent, which deadEvent stores for
 * the assertion.
 */
package edu.mit.media.ie.shair.middleware;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;

import org.testng.Assert;
import org.testng.annotations.Test;

public class DeadEventsPluginTest extends AbstractShAirPluginTest {
	private DeadEvent event;
	
	@Test
	public void notifyDeadEvent() {
		bus.post("fake-event");
		// The field is read right after post, so delivery must finish before post returns.
		Assert.assertEquals(event.getEvent(), "fake-event");
	}
	
	@Subscribe
	public void deadEvent(DeadEvent event){
		this.event = event;
	}
}
