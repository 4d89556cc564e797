/*
 * Checks that the property plugin stores, overwrites and reports properties. Each test gets a
 * fresh plugin from the base fixture, attached here to the fixture's bus so UpdatePropertyEvents
 * reach the recorder.
 */
package edu.mit.media.ie.shair.middleware.base;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class LocalPropertyManagerPluginTest extends AbstractShAirPluginTest {

	private static final String NAME = "name";
	private static final String DATA1 = "data1";
	private static final String DATA2 = "data2";

	@BeforeMethod
	@Override
	public void beforeMethod() throws Exception {
		super.beforeMethod();
		pm.addEventBus(bus);
		lastEvent = null;
	}

	@Test
	public void getProperty() throws Exception {
		Assert.assertNull(pm.getProperty(NAME), "Unknown properties must be null");

		pm.setProperty(NAME, DATA1);
		Assert.assertEquals(pm.getProperty(NAME), DATA1, "Property not properly updated");

		pm.setProperty(NAME, DATA2);
		Assert.assertEquals(pm.getProperty(NAME), DATA2, "Property not properly updated");
	}

	@Test
	public void notifyUpdatePropertyEvent() throws Exception {
		pm.setProperty(NAME, DATA1);
		// Guava's EventBus delivers on the posting thread, so the event is recorded by the time
		// setProperty returns.
		Assert.assertNotNull(lastEvent);
		UpdatePropertyEvent event = (UpdatePropertyEvent) lastEvent;
		Assert.assertEquals(event.getPropertyName(), NAME);
		Assert.assertEquals(event.getPropertyValue(), DATA1);
	}

}
