/*
 * Drives the file-sharing app from a launcher start under Robolectric, through a Phone that
 * launches activities, pumps the main looper and answers dialogs. Each test begins with
 * MainActivity launched, and the name prompt it starts is already on top. The tests then check the
 * network start, the refusal of an unsupported device, name entry and the back key. AppCore.reset
 * runs after every test, and once more inside the storage test, because the manager is reached
 * through the static ShAirManager.getInstance.
 */
package edu.mit.media.ie.shair.filesharing_app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import edu.mit.media.ie.shair.filesharing_app.AppCore;
import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start: manager, service and network, then the name prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
public class AppStartTest {

	private Phone phone;
	private MainActivity main;

	@Before
	public void setUp() {
		// Set before the Phone and the launch, so the offer is in place from the app's first
		// start-up call.
		WifiRadio.offer("");
		phone = new Phone();
		// launch pumps the looper, so an activity that MainActivity starts while it is created is
		// already on the screen stack when this returns.
		main = phone.launch(MainActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		AppCore.reset();
	}

	@Test
	public void startRunsTheServiceAndAsksForAName() {
		assertTrue(phone.top() instanceof NameSetActivity);
		// The network starts in the background, so the looper is run for two seconds before the
		// manager is asked.
		phone.run(2000);
		assertTrue(ShAirManager.getInstance().isNetworkStarted());
		// The first start has saved nothing yet, so the generated creator id stays.
		assertFalse(ShAirManager.getInstance().getCreatorId().isEmpty());
	}

	@Test
	public void unsupportedDeviceApologisesAndCloses() throws Exception {
		// setUp has already started the app once, and resetting lets the second launch go through
		// start-up again under the changed storage state.
		AppCore.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		MainActivity sorry = phone.launch(MainActivity.class);
		assertEquals("Unfortunately, this device is not yet supported. We apologize for any inconvenience.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// answer clicks the positive button and pumps; it returns false when no dialog is showing,
		// so this also checks that the apology is still open.
		assertTrue(phone.answer(true));
		assertTrue(sorry.isFinishing());
	}

	@Test
	public void nameIsSetAndTheListShows() {
		// Spaces are typed around the name, and "Alice" is expected in both places, so the name is
		// trimmed before it is stored.
		phone.type("editTextNameSet", "  Alice ");
		phone.tap("buttonNameSet");
		// The tap pumps, which pops the finished prompt and resumes MainActivity before this check
		// runs.
		assertEquals(main, phone.top());
		assertEquals("Alice", ShAirManager.getInstance().getCreatorName());
		assertEquals("Alice", ShAirManager.getInstance().getSocialController().getNickName());
	}

	@Test
	public void blankNameIsRefused() {
		// Only spaces, which trim to nothing, so the prompt must stay on top with an alert.
		phone.type("editTextNameSet", "   ");
		phone.tap("buttonNameSet");
		assertTrue(phone.top() instanceof NameSetActivity);
		assertEquals("Please enter your name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backOnTheNamePromptClosesTheApp() {
		phone.back();
		assertTrue(main.isFinishing());
	}
}
