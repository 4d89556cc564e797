/*
 * Builds and runs the ShAir middleware core on Android. The three create() factories chain into
 * one another: the first finds the app's external files directory, the second saves the SSID base
 * and builds an MP2P Wi-Fi network, file storage and FlashAir network storage in that directory,
 * and the third wires the drivers into a DefaultConfigurationModule. start(), stop() and
 * isStarted() act on the network driver and the network storage driver together. The AP methods
 * read and write a saved boolean flag through this instance's own MP2PNetworkConfig, holding its
 * lock.
 */
package edu.mit.media.ie.shair.android;

import android.content.Context;

import edu.mit.media.ie.shair.flashair.MP2PFlashAir;
import edu.mit.media.ie.shair.middleware.ConfigurationModule;
import edu.mit.media.ie.shair.middleware.DefaultConfigurationModule;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.Startable;
import edu.mit.media.ie.shair.middleware.net.AsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.FileStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;

public final class ShAirAndroid extends ShAir implements Startable {
	/**
	 * Passed to MP2PFlashAir as the second SSID base, next to the base the caller gives.
	 */
	private static final String FLASHAIR_BASE = "flashair_";

	private NetworkDriver network;
	private NetworkStorageDriver networkStorage;
	private MP2PNetworkConfig config;
	
	private ShAirAndroid(final Context context, final NetworkDriver network,
			final NetworkStorageDriver networkStorage, final ConfigurationModule configurationModule) {
		super(configurationModule);
		this.network = network;
		this.networkStorage = networkStorage;
		// A new config object built from the context, not the one create() saved to; the AP
		// methods below read and write this one.
		this.config = new MP2PNetworkConfig(context);
	}
	
	public static ShAirAndroid create(final Context context, final String ssidBase) throws IOException {
		// Android returns null here when shared storage is not available, and that case becomes an
		// IOException for the caller.
		final File extDir = context.getExternalFilesDir(null);
		if (extDir == null) {
			throw new IOException("failed to getExternalFilesDir()");
		}
		final String directory = extDir.getAbsolutePath(); // generate
		return create(context, ssidBase, directory); // create
	}
	
	public static ShAirAndroid create(final Context context, final String ssidBase,
			final String directory) throws IOException {
		// save to config file
		final MP2PNetworkConfig config = new MP2PNetworkConfig(context);
		// Any SSID base stored earlier is replaced, and the value is saved before the network
		// objects below are constructed.
		config.storeS(MP2PWifiManager.WIFI_SSID_BASE, ssidBase); // overwrite
		config.save();

		// create ShAir core parts
		final MP2PNetwork net = new MP2PNetwork(context);
		final StorageDriver storage = new FileStorageDriver(directory);
		// The FlashAir driver gets the MP2PNetwork instance and the same directory the file
		// storage uses.
		final MP2PFlashAir netStorage = new MP2PFlashAir(net, directory);
		netStorage.setSSIDbases(ssidBase, FLASHAIR_BASE);// replace

		// create ShAir core (using initial parts)
		return create(context, net, storage, netStorage);
	}
	
	public static ShAirAndroid create(final Context context, final NetworkDriver network, final StorageDriver storage,
			final NetworkStorageDriver networkStorage) {
		// Only the configuration module sees the asynchronous wrapper; start and stop below act on
		// the unwrapped network.
		final NetworkDriver asyncNetwork = new AsynchronousNetworkDriver(network);
		// Each call creates its own single-threaded scheduled executor for the configuration
		// module.
		final ConfigurationModule config = new DefaultConfigurationModule(asyncNetwork, storage, networkStorage, Executors.newSingleThreadScheduledExecutor(), true);
		return new ShAirAndroid(context, network, networkStorage, config);
	}

	@Override
	public boolean isStarted() {
		// Both drivers must report started; if only one is running, this returns false.
		return network.isStarted() && networkStorage.isStarted();
	}

	@Override
	public void start() {
		// Each driver is started only if it is not already running, so calling start() again is
		// harmless. The storage driver is asked first, because it shares the network's state.
		final boolean storageStarted = networkStorage.isStarted();
		if (!network.isStarted()) {
			network.start();
		}
		if (!storageStarted) {
			networkStorage.start();
		}
	}

	@Override
	public void stop() {
		// The drivers stop in the reverse order of start(): network storage first, then the
		// network. Each stop is guarded by isStarted(), so a second stop() does nothing.
		if (networkStorage.isStarted()) {
			networkStorage.stop();
		}
		if (network.isStarted()) {
			network.stop();
		}
	}

	public boolean isEnabledAP() {
		synchronized (config) {
			return config.loadB(MP2PWifiManager.WIFI_AP_SUPPORT);
		}
	}

	public void enableAP() {
		synchronized (config) {
			// isEnabledAP() takes the same lock again while this method holds it, which Java's
			// reentrant monitors allow. The config is written and saved only when the flag
			// actually changes.
			if (!isEnabledAP()) {
				config.storeB(MP2PWifiManager.WIFI_AP_SUPPORT, true);
				config.save();
			}
		}
	}

	public void disableAP() {
		synchronized (config) {
			// Mirror of enableAP(): nothing is saved when AP support is already off.
			if (isEnabledAP()) {
				config.storeB(MP2PWifiManager.WIFI_AP_SUPPORT, false);
				config.save();
			}
		}
	}
}
