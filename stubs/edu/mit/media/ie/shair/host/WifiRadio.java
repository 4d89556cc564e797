package edu.mit.media.ie.shair.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi radio and the access point's DHCP server (a Robolectric shadow of
 * WifiManager). Scans list the access points named by {@link #offer}; enabling one of them connects
 * to it and sends CONNECTIVITY_ACTION, and disconnecting or removing it reports the loss. The
 * address and netmask come from the settings shair.wifi.ip and shair.wifi.netmask, 127.0.0.1/8 by
 * default, so that broadcasts never leave this machine.
 */
@Implements(WifiManager.class)
public class WifiRadio extends ShadowWifiManager {

	private static final List<String> offered = new ArrayList<String>();

	private String connectedSsid;

	/** Names the access points that the radio finds from now on (a comma-separated list of SSIDs). */
	public static void offer(String ssids) {
		offered.clear();
		for (String ssid : ssids.split(",")) {
			if (!ssid.trim().isEmpty()) offered.add(ssid.trim());
		}
	}

	/**
	 * Lists the offered access points even before any scan, unlike WifiManager, which gives the
	 * last scan's results.
	 */
	@Implementation
	@Override
	protected List<ScanResult> getScanResults() {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : offered) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.BSSID = String.format("02:00:00:00:00:%02x", offered.indexOf(ssid));
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			result.level = -50;
			result.frequency = 2437;
			results.add(result);
		}
		return results;
	}

	@Implementation
	@Override
	protected boolean startScan() {
		setScanResults(getScanResults());
		return super.startScan();
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		super.enableNetwork(netId, attemptConnect);
		for (WifiConfiguration config : getConfiguredNetworks()) {
			String ssid = config.SSID == null ? "" : config.SSID.replace("\"", "");
			if (config.networkId == netId && offered.contains(ssid)) {
				connect(ssid, netId);
				return true;
			}
		}
		return true;
	}

	@Implementation
	@Override
	protected boolean removeNetwork(int netId) {
		WifiInfo info = getConnectionInfo();
		if (connectedSsid != null && info.getNetworkId() == netId) {
			disconnect();
		}
		return super.removeNetwork(netId);
	}

	@Implementation
	protected boolean disconnect() {
		if (connectedSsid != null) {
			connectedSsid = null;
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
			setConnectionInfo(info);
			connectivity().setActiveNetworkInfo(null);
			announce();
		}
		return true;
	}

	private void connect(String ssid, int netId) {
		connectedSsid = ssid;
		int ip = leAddress(System.getProperty("shair.wifi.ip", "127.0.0.1"));
		int netmask = leAddress(System.getProperty("shair.wifi.netmask", "255.0.0.0"));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(netId);
		shadowOf(info).setMacAddress("02:00:00:00:01:00");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = ip;
		dhcp.netmask = netmask;
		dhcp.gateway = ip;
		dhcp.serverAddress = ip;
		setDhcpInfo(dhcp);
		connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		announce();
	}

	private static ShadowConnectivityManager connectivity() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private static void announce() {
		// Sent with no extras, whereas Android's broadcast carries the network info and type.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Dotted address to the little-endian int that DhcpInfo holds. */
	private static int leAddress(String dotted) {
		String[] parts = dotted.split("\\.");
		int address = 0;
		for (int i = 3; i >= 0; i--) {
			address = (address << 8) | Integer.parseInt(parts[i]);
		}
		return address;
	}
}
