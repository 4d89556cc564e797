package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;
import android.widget.TextView;

import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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

	@Test
	public void backWithTheNetworkOnStopsIt() throws Exception {
		WifiRadio.offer("mp2pnw_peer1");
		Phone phone = new Phone();
		MP2PNetworkTest screen = phone.launch(MP2PNetworkTest.class);
		phone.tap("testToggleButton");
		Field field = MP2PNetworkTest.class.getDeclaredField("network");
		field.setAccessible(true);
		MP2PNetwork network = (MP2PNetwork) field.get(screen);
		assertTrue(network.isStarted());
		phone.back();
		assertTrue(phone.runUntil(() -> !network.isStarted(), 15000));
	}

	@Test
	public void scanWithWifiAlreadyOnReportsTheAccessPoints() {
		WifiRadio.offer("mp2pnw_peer1");
		Phone phone = new Phone();
		WifiConnector wifi = new WifiConnector(RuntimeEnvironment.getApplication());
		List<ScanResult> found = new ArrayList<ScanResult>();
		wifi.setOnScanResultsListener(found::addAll);
		assertTrue(wifi.scan());
		phone.run(100);
		assertEquals("mp2pnw_peer1", found.get(0).SSID);
	}
}
