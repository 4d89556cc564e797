package edu.mit.media.ie.shair.host;

import android.app.Activity;

import edu.mit.media.ie.shair.filesharing_app.HelloAndroidActivityTest;
import edu.mit.media.ie.shair.filesharing_app.activity.MainActivity;
import edu.mit.media.ie.shair.flashair.TestActivity;
import edu.mit.media.ie.shair.network_wifi.MP2PNetworkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts one of the programs under Robolectric, the Android host here (see the README):
 * shair.program = app, flashair, network or hello; it runs for shair.seconds, prints what the
 * screen shows whenever that changes, and saves a PNG of the screen to shair.png at the end.
 * shair.aps names the access points that the Wi-Fi radio stand-in finds; shair.taps names the views
 * (by id) that the user taps, one a second, once the screen is open; shair.flashair names the folder
 * that the FlashAir card stand-in keeps its files in (no card is in reach without it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		String program = System.getProperty("shair.program", "app");
		long seconds = Long.getLong("shair.seconds", 10);
		WifiRadio.offer(System.getProperty("shair.aps", ""));
		Class<? extends Activity> screen;
		switch (program) {
		case "flashair":
			screen = TestActivity.class;
			break;
		case "network":
			screen = MP2PNetworkTest.class;
			break;
		case "hello":
			screen = HelloAndroidActivityTest.class;
			break;
		default:
			screen = MainActivity.class;
			break;
		}
		String cardFolder = System.getProperty("shair.flashair");
		FlashAirCard card = cardFolder == null ? null : new FlashAirCard(new File(cardFolder));
		Phone phone = new Phone();
		phone.launch(screen);
		Deque<String> taps = new ArrayDeque<String>();
		for (String tap : System.getProperty("shair.taps", "").split(",")) {
			if (!tap.trim().isEmpty()) taps.add(tap.trim());
		}
		long nextTap = System.currentTimeMillis() + 1000;
		String shown = "";
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end && phone.top() != null) {
			String now = phone.screenText();
			if (!now.equals(shown)) {
				System.out.print(now);
				System.out.flush();
				shown = now;
			}
			if (!taps.isEmpty() && System.currentTimeMillis() >= nextTap) {
				phone.tap(taps.poll());
				nextTap = System.currentTimeMillis() + 1000;
			}
			phone.run(200);
		}
		if (phone.top() != null) {
			String png = System.getProperty("shair.png", "target/" + program + ".png");
			phone.screenshot(png);
			System.out.println("screen saved to " + png);
		}
		if (card != null) {
			card.stop();
		}
	}
}
