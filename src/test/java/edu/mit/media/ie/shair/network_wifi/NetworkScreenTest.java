package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mesh network test screen joins the access point that the radio finds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WifiRadio.class })
public class NetworkScreenTest {

	@Test
	public void toggleOnConnectsToTheMeshAccessPoint() {
		WifiRadio.offer("mp2pnw_peer1");
		Phone phone = new Phone();
		MP2PNetworkTest screen = phone.launch(MP2PNetworkTest.class);
		phone.tap("testToggleButton");
		TextView state = (TextView) screen.findViewById(R.id.stateText);
		phone.runUntil(() -> state.getText().toString().startsWith("P2P Connection Available"), 15000);
		assertEquals("P2P Connection Available", state.getText().toString());
		assertEquals("Supplicant", ((TextView) screen.findViewById(R.id.modeText)).getText().toString());
		assertEquals("mp2pnw_peer1", ((TextView) screen.findViewById(R.id.ssidText)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.ipAddrText)).getText().toString());
		phone.tap("testToggleButton");
	}
}
