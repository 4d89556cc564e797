package edu.mit.media.ie.shair.filesharing_app;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;

import java.lang.reflect.Field;

/**
 * The app's ShAir core as the tests reach it: the end of the app's process between tests (its
 * network is stopped, so that the next test's network can take the ports), and the core's bus,
 * on which the network driver hands on what other peers send.
 */
public final class AppCore {

	/** The core's local bus, which carries the network's events to the plugins. */
	public static EventBus bus() throws Exception {
		// Reads the manager's private field by name, so the field must keep the name "shair".
		Field shair = ShAirManager.class.getDeclaredField("shair");
		shair.setAccessible(true);
		return ((ShAir) shair.get(ShAirManager.getInstance())).getInjector().getInstance(EventBus.class);
	}

	/** Delivers a message from another peer, as the network driver does. */
	public static void receive(Peer from, RawMessage message) throws Exception {
		bus().post(new MessageReceivedEvent(from, message));
	}

	public static void reset() throws Exception {
		ShAirManager manager = ShAirManager.getInstance();
		if (manager != null) {
			// A start still in progress is awaited first so that stopping does not race it. The
			// stop is then awaited so the ports are free. Each wait gives up quietly after 100
			// rounds of 100 ms, which is 10 seconds.
			waitFor(manager, true);
			manager.stopNetwork();
			waitFor(manager, false);
		}
		// Clears the singleton so no manager carries over into the next test.
		Field instance = ShAirManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static void waitFor(ShAirManager manager, boolean started) throws InterruptedException {
		for (int i = 0; i < 100 && manager.isNetworkStarted() != started; i++) {
			Thread.sleep(100);
		}
	}
}
