/*
 * Runs a tick plugin at a 1 ms interval for about 50 ms. It then checks that the last recorded
 * event is a TickEvent with that interval and a tick number above 1. Since ticks are numbered 0,
 * 1, 2 and so on, a number above 1 means at least three ticks were posted.
 */
package edu.mit.media.ie.shair.middleware.base;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.event.TickEvent;

import org.testng.Assert;
import org.testng.annotations.Test;

public class TickPluginTest extends AbstractShAirPluginTest {

	private static final int INTERVAL = 1; // 1 ms

	@Test
	public void testTick() {
		new TickPlugin(bus, peer, executor, INTERVAL);
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		
		executor.shutdown();
		

		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof TickEvent);
		TickEvent tickEvent = (TickEvent) lastEvent;
		Assert.assertEquals(tickEvent.getTickInterval(), INTERVAL);
		Assert.assertTrue(tickEvent.getTickNumber() > 1);
	}

}
