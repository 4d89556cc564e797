/*
 * Builds Wi-Fi configurations for scanned access points and hands them to WifiManager.
 * connectToNewNetwork reads the security kind from the scan's capabilities, trims old open
 * networks when the new network is open, and fills the configuration through setupSecurity. It
 * then adds, enables and saves the configuration; it logs and returns false at the first step that
 * fails. SSID lookups compare against the quoted form that configurations store.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that add, find and secure Wi-Fi network configurations.
 */
public class Wifi {
	private static final String TAG = "Wifiutils:Wifi";

	private static final String OPEN = "OPEN";
	private static final String WEP = "WEP";
	private static final String PSK = "PSK";
	private static final String EAP = "EAP";

	/**
	 * Returns the configured network whose SSID equals the given quoted SSID, or null.
	 */
	public static WifiConfiguration getWifiConfigurationBySsid(WifiManager wifiMgr, String quotedSsid) {
		// getConfiguredNetworks can return null, for example while Wi-Fi is off, and that case
		// counts as no match.
		List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
		if (configs == null) return null;
		for (WifiConfiguration config : configs) {
			// The comparison is exact, quotes included, so an unquoted name never matches.
			if (quotedSsid.equals(config.SSID)) return config;
		}
		return null;
	}

	public static String convertToQuotedString(String string) {
		return "\"" + string + "\"";
	}

	/**
	 * Adds a configuration for the scanned access point and enables it.
	 * Returns true if the request is accepted; the connection itself is reported later by broadcasts.
	 */
	public static boolean connectToNewNetwork(Context ctx, WifiManager wifiMgr, ScanResult scanResult,
			String password, int maxOpenNetworks) {
		String security = getScanResultSecurity(scanResult);
		if (OPEN.equals(security)) {
			// Passing one less than the limit leaves room for the network about to be added: with
			// a limit of 3, at most 2 older open networks remain.
			removeOldestOpenNetworks(wifiMgr, maxOpenNetworks - 1);
		}
		WifiConfiguration config = new WifiConfiguration();
		// The BSSID ties the entry to this one access point rather than to any access point with
		// the same name.
		config.SSID = convertToQuotedString(scanResult.SSID);
		config.BSSID = scanResult.BSSID;
		setupSecurity(config, security, password);
		// A result of -1 means the system refused the configuration.
		int id = wifiMgr.addNetwork(config);
		if (id == -1) {
			Log.e(TAG, "addNetwork failed: " + scanResult.SSID);
			return false;
		}
		// The true argument also disables every other configured network, so this one is the one
		// the device tries.
		if (!wifiMgr.enableNetwork(id, true)) {
			Log.e(TAG, "enableNetwork failed: " + scanResult.SSID);
			return false;
		}
		wifiMgr.saveConfiguration();
		return true;
	}

	/**
	 * Sets the key management and the password of the configuration for the named security
	 * ("OPEN", "WEP", "PSK", "WPA", "WPA2" or "EAP").
	 */
	public static void setupSecurity(WifiConfiguration config, String security, String password) {
		// Clearing every set first stops bits left by an earlier setup of a reused configuration
		// from carrying over.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		if (WEP.equals(security)) {
			config.wepKeys[0] = convertToQuotedString(password);
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else if (PSK.equals(security) || security.startsWith("WPA")) {
			config.preSharedKey = convertToQuotedString(password);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			if (!"WPA2".equals(security)) {
				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			}
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else if (EAP.equals(security)) {
			// Only the key management is set here; no identity or password is written for EAP.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		} else {
			// Any other name, OPEN included, gets no key management and no key.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	private static String getScanResultSecurity(ScanResult scanResult) {
		// The first of WEP, PSK and EAP found in the capabilities wins. "[WPA2-PSK-CCMP][ESS]"
		// gives PSK, and text that contains none of the three gives OPEN.
		String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
		for (String security : new String[] { WEP, PSK, EAP }) {
			if (cap.contains(security)) return security;
		}
		return OPEN;
	}

	/**
	 * Removes the open networks of lowest priority until no more than max are left.
	 */
	private static void removeOldestOpenNetworks(WifiManager wifiMgr, int max) {
		List<WifiConfiguration> configs = wifiMgr.getConfiguredNetworks();
		if (configs == null) return;
		List<WifiConfiguration> open = new ArrayList<WifiConfiguration>();
		for (WifiConfiguration config : configs) {
			// WEP configurations also use key management NONE, so an empty first WEP key is what
			// marks a network as open.
			if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] == null) {
				open.add(config);
			}
		}
		// Sorting by ascending priority puts the lowest-priority networks first, and the loop
		// below removes from the front.
		Collections.sort(open, new Comparator<WifiConfiguration>() {
			@Override
			public int compare(WifiConfiguration lhs, WifiConfiguration rhs) {
				return lhs.priority - rhs.priority;
			}
		});
		// Removes size minus max entries: with 5 open networks and max 2, the three of lowest
		// priority go. When max is at or above the count, nothing is removed.
		for (int i = 0; i < open.size() - max; i++) {
			wifiMgr.removeNetwork(open.get(i).networkId);
		}
	}
}
