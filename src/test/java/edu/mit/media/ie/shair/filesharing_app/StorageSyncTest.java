/*
 * Stores the simulated card's files in a temporary folder and lets the shadowed radio offer the
 * card's network. One phone then shares a photo with a comment and waits for files to appear on
 * the card. Next the app is reset and its stored files are wiped, a fresh phone launches, and the
 * test polls until the shared header's creator comment is readable again.
 */
package edu.mit.media.ie.shair.filesharing_app;

import static org.junit.Assert.assertTrue;

import edu.mit.media.ie.shair.filesharing_app.activity.MainActivity;
import edu.mit.media.ie.shair.filesharing_app.utility.ContentUtil;
import edu.mit.media.ie.shair.host.FlashAirCard;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * With a FlashAir card in reach, the app's shared content goes to the card, and a phone that
 * lacks it gets it from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
public class StorageSyncTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private FlashAirCard card;

	@After
	public void tearDown() throws Exception {
		// The network is stopped and the manager singleton cleared before the card stops, so the
		// next test builds its own core.
		AppCore.reset();
		card.stop();
	}

	@Test
	public void sharedContentGoesToTheCardAndComesBack() throws Exception {
		File cardFolder = temp.newFolder("card");
		card = new FlashAirCard(cardFolder);
		// Makes the shadowed Wi-Fi radio offer a network under this name for the phone to find.
		WifiRadio.offer("shair_flashair_card1");
		Phone phone = new Phone();
		MainActivity main = phone.launch(MainActivity.class);
		// Sharing needs a started network, so this waits up to 30 seconds for one.
		assertTrue(phone.runUntil(() -> ShAirManager.getInstance().isNetworkStarted(), 30000));

		File photo = new File(temp.getRoot(), "photo.jpg");
		Files.write(photo.toPath(), "photo bytes".getBytes());
		ContentHeader header = ContentUtil.putFile(photo);
		ContentUtil.markCreationAndShare(header, "hi", "photo.jpg");
		// Waits until the card folder holds two entries after the share.
		assertTrue(phone.runUntil(() -> cardFolder.list().length == 2, 30000));

		// Another phone without the content: the app's data is gone and it starts again.
		AppCore.reset();
		// Deleting every stored file leaves the relaunched app with no local copy of the item.
		for (File file : main.getExternalFilesDir(null).listFiles()) {
			file.delete();
		}
		phone = new Phone();
		phone.launch(MainActivity.class);
		ContentController cc = ShAirManager.getInstance().getContentController();
		// Keeps polling until the relaunched app's controller knows the header and its creator
		// comment reads "hi".
		assertTrue(phone.runUntil(() -> "hi".equals(comment(cc, header)), 30000));
	}

	private static String comment(ContentController cc, ContentHeader header) {
		try {
			return ContentUtil.getCreatorComment(cc.getContentHeader(header.getContentId()));
		} catch (java.io.IOException e) {
			// A header that is not yet present surfaces as an IOException here, and returning null
			// keeps runUntil polling.
			return null;
		}
	}
}
