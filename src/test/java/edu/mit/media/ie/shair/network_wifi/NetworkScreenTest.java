/*
 * Tests the mesh network screen and the MP2PNetwork and WifiConnector beneath it, against a radio
 * shadow that offers one access point name per test. The screen tests tap the toggle and read the
 * state views or the private network field. The port test holds the data-link server's port with
 * its own socket so the first start fails, then frees the port and checks that a second start
 * listens. Waits go through Phone.runUntil, which runs the looper in 100 ms steps for at most 15
 * seconds, because connecting and stopping happen off the test thread.
 */
package edu.mit.media.ie.shair.network_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.host.Phone;
import edu.mit.media.ie.shair.host.WifiRadio;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.network_wifi.wifi.datalink.MP2PDataLinkServer;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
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
		// The wait's result is not asserted; the exact assertEquals below reports the text the
		// view actually held.
		phone.runUntil(() -> state.getText().toString().startsWith("P2P Connection Available"), 15000);
		assertEquals("P2P Connection Available", state.getText().toString());
		assertEquals("Supplicant", ((TextView) screen.findViewById(R.id.modeText)).getText().toString());
		assertEquals("mp2pnw_peer1", ((TextView) screen.findViewById(R.id.ssidText)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.ipAddrText)).getText().toString());
		// A second tap stops the network, so it does not run on after the test.
		phone.tap("testToggleButton");
	}

	@Test
	public void backWithTheNetworkOnStopsIt() throws Exception {
		WifiRadio.offer("mp2pnw_peer1");
		Phone phone = new Phone();
		MP2PNetworkTest screen = phone.launch(MP2PNetworkTest.class);
		phone.tap("testToggleButton");
		// The network is read by reflection because the field is private.
		Field field = MP2PNetworkTest.class.getDeclaredField("network");
		field.setAccessible(true);
		MP2PNetwork network = (MP2PNetwork) field.get(screen);
		assertTrue(network.isStarted());
		phone.back();
		// Stopping finishes asynchronously, hence the wait rather than a direct check.
		assertTrue(phone.runUntil(() -> !network.isStarted(), 15000));
	}

	// True while any registered broadcast receiver is a WifiConnector.
	private static boolean wifiReceiverRegistered() {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof WifiConnector) {
				return true;
			}
		}
		return false;
	}

	private static boolean serverListening() {
		// The connect succeeds only while something accepts on the port; try-with-resources closes
		// the probe socket at once.
		try (Socket socket = new Socket("127.0.0.1", MP2PDataLinkServer.PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void networkWhosePortWasTakenStopsAndStartsAgain() throws Exception {
		WifiRadio.offer("mp2pap_peer1");
		Phone phone = new Phone();
		MP2PNetwork network = new MP2PNetwork(RuntimeEnvironment.getApplication());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// A private bus counts NetworkStoppedEvent posts, and addEventBus makes the network post
		// to it.
		EventBus bus = new EventBus();
		List<Object> stops = new ArrayList<Object>();
		bus.register(new Object() {
			@Subscribe
			public void stopped(NetworkStoppedEvent event) {
				stops.add(event);
			}
		});
		network.addEventBus(bus);
		// Holding the port makes the server's bind fail; the socket is released when this block
		// ends, before the second start.
		try (ServerSocket taken = new ServerSocket(MP2PDataLinkServer.PORT)) {
			network.start();
			// Joined to the access point, the manager's loop fails where it opens the port, and lets
			// go of its Wi-Fi receiver.
			assertTrue(phone.runUntil(() -> wifi.getConnectionInfo().getSSID().contains("mp2pap_peer1"), 15000));
			assertTrue(phone.runUntil(() -> !wifiReceiverRegistered(), 15000));
			network.stop();
			// Exactly one stop event is expected, even though the manager's loop had already
			// failed.
			assertTrue(phone.runUntil(() -> stops.size() == 1, 15000));
		}
		// The port is free now, so this start should end with the server accepting connections.
		network.start();
		assertTrue(phone.runUntil(NetworkScreenTest::serverListening, 15000));
		network.stop();
		// The second stop raises the count from 1 to 2.
		assertTrue(phone.runUntil(() -> stops.size() == 2, 15000));
	}

	@Test
	public void scanWithWifiAlreadyOnReportsTheAccessPoints() {
		WifiRadio.offer("mp2pnw_peer1");
		Phone phone = new Phone();
		WifiConnector wifi = new WifiConnector(RuntimeEnvironment.getApplication());
		List<ScanResult> found = new ArrayList<ScanResult>();
		// Every batch of results the connector reports is appended to found.
		wifi.setOnScanResultsListener(found::addAll);
		assertTrue(wifi.scan());
		// Results arrive through the looper, so it runs briefly before found is read.
		phone.run(100);
		assertEquals("mp2pnw_peer1", found.get(0).SSID);
	}
}
