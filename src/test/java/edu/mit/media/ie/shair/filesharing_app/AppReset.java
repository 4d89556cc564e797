package edu.mit.media.ie.shair.filesharing_app;

import java.lang.reflect.Field;

/**
 * Ends the process-wide ShAir manager between tests, as the end of the app's process does:
 * its network is stopped, so that the next test's network can take the ports.
 */
public final class AppReset {

	public static void reset() throws Exception {
		ShAirManager manager = ShAirManager.getInstance();
		if (manager != null) {
			waitFor(manager, true);
			manager.stopNetwork();
			waitFor(manager, false);
		}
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
