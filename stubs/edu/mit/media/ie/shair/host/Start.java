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
 * shair.aps names the access points that the Wi-Fi radio stand-in finds; shair.taps lists the
 * user's steps, one a second once the screen offers each (see step); shair.flashair names the folder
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
		Deque<String> steps = new ArrayDeque<String>();
		for (String step : System.getProperty("shair.taps", "").split(",")) {
			if (!step.trim().isEmpty()) steps.add(step.trim());
		}
		long nextStep = System.currentTimeMillis() + 1000;
		String shown = "";
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end && phone.top() != null) {
			String now = phone.screenText();
			if (!now.equals(shown)) {
				System.out.print(now);
				System.out.flush();
				shown = now;
			}
			if (!steps.isEmpty() && System.currentTimeMillis() >= nextStep && step(phone, steps.peek())) {
				System.out.println("> " + steps.poll());
				nextStep = System.currentTimeMillis() + 1000;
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

	/**
	 * Takes one of the user's steps, given by view id names: id (tap), id=text (type), row:id:n and
	 * long:id:n (tap or long-press row n of a list or spinner), menu:id (options menu), yes, no (the
	 * open dialog), back. Answers false while the screen does not offer it yet.
	 */
	private static boolean step(Phone phone, String step) {
		String[] parts = step.split(":");
		switch (parts[0]) {
		case "back":
			phone.back();
			return true;
		case "yes":
		case "no":
			return phone.answer(parts[0].equals("yes"));
		case "menu":
			return phone.menu(parts[1]);
		case "row":
		case "long":
			return phone.tapRow(parts[1], Integer.parseInt(parts[2]), parts[0].equals("long"));
		default:
			int equals = step.indexOf('=');
			return equals < 0 ? phone.tap(step) : phone.type(step.substring(0, equals), step.substring(equals + 1));
		}
	}
}
