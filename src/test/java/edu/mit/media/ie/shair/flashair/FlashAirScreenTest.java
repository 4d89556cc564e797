/*
 * Runs the FlashAir test screen against a local card server that keeps its files in a temporary
 * folder. Each test writes two seven-byte files there and builds the server and a Phone. It then
 * launches the screen with a chosen access point name and taps the on/off button. runUntil waits
 * up to 15 seconds for each step, because listing, download, delete and upload all finish
 * asynchronously. tearDown taps the button again, lets it settle and stops the server, so the next
 * test can bind port 80 afresh.
 */
package edu.mit.media.ie.shair.flashair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import edu.mit.media.ie.shair.host.FlashAirCard;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The FlashAir test screen lists, downloads, deletes and uploads the card's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
public class FlashAirScreenTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File cardFolder;
	private FlashAirCard card;
	private Phone phone;
	private TestActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		cardFolder = temp.newFolder("card");
		// "photo A" is 7 bytes; the download wait below compares the local file's length against
		// that.
		Files.write(new File(cardFolder, "A.JPG").toPath(), "photo A".getBytes());
		Files.write(new File(cardFolder, "B.JPG").toPath(), "photo B".getBytes());
		card = new FlashAirCard(cardFolder);
		phone = new Phone();
	}

	@After
	public void tearDown() {
		phone.tap("onOffButton");
		// Gives the screen a second to stop before the server it talks to goes away.
		phone.run(1000);
		card.stop();
	}

	private void turnOn(String accessPoint) {
		WifiRadio.offer(accessPoint);
		screen = phone.launch(TestActivity.class);
		list = (ListView) screen.findViewById(R.id.listView);
		phone.tap("onOffButton");
	}

	private void runUntil(BooleanSupplier done) {
		assertTrue(phone.runUntil(done, 15000));
	}

	// Finds the adapter position whose item equals the name, or -1 when there is none, so callers
	// can test presence with a sign.
	private int row(String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) return i;
		}
		return -1;
	}

	@Test
	public void listDownloadDeleteAndUpload() throws Exception {
		turnOn("mp2pap_flashair_card1");
		TextView text = (TextView) screen.findViewById(R.id.textView);
		// The SSID "mp2pap_flashair_card1" is expected to show as "flashair_card1", the part after
		// the prefix.
		runUntil(() -> text.getText().toString().equals("Connected to FlashAir: flashair_card1"));
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, row("A.JPG"), 0);
		File downloaded = new File(screen.getExternalFilesDir(null), "A.JPG");
		// The wait ends once all 7 bytes are on disk, not merely when the file exists.
		runUntil(() -> downloaded.length() == 7);
		assertEquals("photo A", new String(Files.readAllBytes(downloaded.toPath())));

		list.getOnItemLongClickListener().onItemLongClick(list, null, row("B.JPG"), 0);
		// The wait also requires A.JPG to be present, so the list must have been reloaded, not
		// just cleared.
		runUntil(() -> row("B.JPG") < 0 && row("A.JPG") >= 0);
		assertFalse(new File(cardFolder, "B.JPG").exists());

		// The file goes into the same folder the download used, and the card stores it under that
		// name.
		Files.write(new File(screen.getExternalFilesDir(null), "AHO.JPG").toPath(), "aho".getBytes());
		phone.tap("uploadButton");
		runUntil(() -> row("AHO.JPG") >= 0);
		assertEquals("aho", new String(Files.readAllBytes(new File(cardFolder, "AHO.JPG").toPath())));
	}

	@Test
	public void noCardInReachLeavesTheListEmpty() {
		turnOn("");
		// Three seconds pass before listing, so any attempt to connect has ended.
		phone.run(3000);
		phone.tap("listButton");
		phone.run(1000);
		assertEquals(0, list.getAdapter().getCount());
	}
}
