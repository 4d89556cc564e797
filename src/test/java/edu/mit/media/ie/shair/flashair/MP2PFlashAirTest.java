/*
 * Checks that MP2PFlashAir turns a card's refusal to delete into an IOException that names the
 * file. The test reports a joined access point by hand instead of scanning. It then takes the
 * first storage peer and deletes a file that the empty card folder does not hold, so the card
 * answers ERROR.
 */
package edu.mit.media.ie.shair.flashair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.wifi.ScanResult;

import edu.mit.media.ie.shair.host.FlashAirCard;
import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MP2PFlashAirTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void deleteThatTheCardRefusesFails() throws Exception {
		// Built only for its device setup: ANDROID_ID, media provider and clock.
		new Phone();
		FlashAirCard card = new FlashAirCard(temp.newFolder("card"));
		try {
			MP2PFlashAir flashAir = new MP2PFlashAir(new MP2PNetwork(RuntimeEnvironment.getApplication()),
					temp.getRoot().getAbsolutePath());
			ScanResult ap = new ScanResult();
			ap.SSID = "mp2pap_flashair_card1";
			flashAir.notifyConnectedToAP(ap);
			// next throws if the reported join produced no storage peer.
			Peer peer = flashAir.getStoragePeers().iterator().next();
			flashAir.deleteFile(peer, "MISSING.JPG");
			fail("the card has no such file");
		} catch (IOException e) {
			assertEquals("Failed in deleting MISSING.JPG", e.getMessage());
		} finally {
			// Always stops the server, freeing port 80 for other tests.
			card.stop();
		}
	}
}
