/*
 * Runs a Wi-Fi peer-to-peer cycle on one worker thread. Each pass scans for access points, then
 * either joins the best one as a node or turns this device into an access point, runs the data
 * link server and peer manager for a randomized lifetime, and tears the link down. Callbacks from
 * the Wi-Fi helpers, the peer manager and the configuration only set volatile flags, shared scan
 * results or the peer count, which the worker polls once a second. startNetwork and stopNetwork
 * must alternate. stopNetwork interrupts the worker, and every wait loop treats the interrupt as a
 * signal to end.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfigListener;
import edu.mit.media.ie.shair.network_wifi.message.MP2PMessage;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.time.MP2PTimeout;
import edu.mit.media.ie.shair.network_wifi.wifi.datalink.MP2PDataLinkListener;
import edu.mit.media.ie.shair.network_wifi.wifi.datalink.MP2PDataLinkServer;
import edu.mit.media.ie.shair.network_wifi.wifi.pm.MP2PPeerManager;
import edu.mit.media.ie.shair.network_wifi.wifi.pm.MP2PPeerManagerListener;
import edu.mit.media.ie.shair.network_wifi.wifi.power.MP2PWifiPower;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.ConnectionInfo;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.MobileApListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.OnConnectionListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.OnScanResultsListener;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiApManager;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiConnector;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements every listener interface itself, so one instance receives the scan, connection, AP,
 * configuration, data link and peer-count callbacks that drive the worker's state.
 */
public class MP2PWifiManager
				implements
					Runnable,
					OnScanResultsListener,
					OnConnectionListener,
					MobileApListener,
					MP2PNetworkConfigListener,
					MP2PDataLinkListener,
					MP2PPeerManagerListener {
	private static final String TAG = "MP2PWifiManager";
	
	/**
	 * Base delay in seconds, used by getAPLimitSec, before a device that lost the random draw may
	 * try AP mode again.
	 */
	private static final int NODE_RESCAN_SHIFT = 15;
	
	/**
	 * Wait limits in seconds for a scan result, a station connection and an AP or station
	 * shut-down; APSCAN_TIMEOUT also seeds the AP's no-device timeout in apLife.
	 */
	private static final int APSCAN_TIMEOUT = 30;
	private static final int APCONNECT_TIMEOUT = 15;
	private static final int APSTOP_TIMEOUT = 30;
	
	private Thread thread;
	private String myID;
	private MP2PNodeDB nodeDB;
	private Context ctx;
	/**
	 * Current number of linked peers reported by the peer manager through pmNotifyLinkNum; apLife
	 * keeps the AP alive while it is above zero, and startAP resets it to 0.
	 */
	private int apNodeNum = 0;

	private String myModel;
	
	/**
	 * Chosen at the top of each loop pass: retry skips straight to the next pass, AP hosts the
	 * network, node joins another device's AP.
	 */
	private static final int MODE_RETRY = 0;
	private static final int MODE_AP = 1;
	private static final int MODE_NODE = 2;
	private int mode;
	
	/**
	 * Start/stop guard pair: running tells the worker to keep looping, stopped tells that
	 * stopNetwork has finished; startNetwork proceeds only when running is false and stopped is
	 * true.
	 */
	private volatile Boolean running = false;
	private volatile Boolean stopped = true;

	private boolean apSupport;
	/**
	 * Completion flags written by callback threads and polled by the worker; each is cleared
	 * before the request it waits for is issued.
	 */
	private volatile boolean apScanDone;
	private MP2PWifiAPScanResults scanResults;
	
	private WifiConnector wifiCon;
	private WifiApManager wifiAPManager;

	private volatile boolean apStartDone;
	private volatile boolean apStopDone;
	
	private volatile boolean apConnectDone;
	private volatile boolean apConnectionLost;
	private volatile boolean apConnectFailed;
	private volatile ConnectionInfo connectionInfo;
	
	private MP2PWifiListener wifiListener = null;
	private MP2PAPListener apListener = null;	
	private MP2PWifiManagerDebugListener debugListener = null;
	private MP2PPeerManager peerManager;
	
	private MP2PNetworkConfig config = null;

	/**
	 * When true, nodeLife and apLife ignore their lifetime and no-device timeouts, so the current
	 * mode holds until the link drops, AP support is switched off or the thread is interrupted.
	 */
	private boolean modeLock = false;

	private MP2PWifiPower wifiPower;
	
	private MP2PDataLinkServer dataLinkServer;
	
	
	/**
	 * Registers configuration defaults at once, but the values are read into fields only when the
	 * worker thread starts, in loadConfiguration.
	 */
	public MP2PWifiManager(Context ctx, MP2PNodeDB nodeDB, String myID, MP2PNetworkConfig config){
		DEBUG("MP2PWifiManager constructor");
		this.ctx = ctx;
		this.nodeDB = nodeDB;
		this.myID = myID;
		this.config = config;
		initConfiguration();
		
		wifiPower = new MP2PWifiPower(ctx);
		
		dataLinkServer = new MP2PDataLinkServer(myID, nodeDB);

		myModel = Build.MODEL;
	}
	
	/**
	 * Also registers this object with the data link server, so received messages reach the
	 * listener through datalinkNotifyReceived.
	 */
	public void setMP2PWifiListener(MP2PWifiListener listener){
		wifiListener = listener;
		dataLinkServer.setMP2PDataLinkListener(this);
	}
	
	public void setMP2PAPListener(MP2PAPListener listener){
		apListener = listener;
	}
	
	public void setMP2PDebugListener(MP2PWifiManagerDebugListener listener){
		debugListener = listener;
	}

	public void startNetwork(){
		DEBUG("startNetwork()");
		// Keeps Wi-Fi powered while the worker runs; stopNetwork releases the lock only after the
		// worker has ended.
		wifiPower.lock();
		if(!running & stopped){
			stopped = false;
			running = true;
			thread = new Thread(this);
			thread.start();
		} else{
			throw new RuntimeException("multiple startNetwork");
		}
	}
	
	public void stopNetwork(){
		DEBUG("stopNetwork()");
		// Legal only after a successful startNetwork; clearing running first lets the worker's
		// loop checks end it even when the interrupt lands outside a sleep.
		if(running & !stopped){
			running = false;
			if(thread != null && thread.isAlive()){
				thread.interrupt();
				try {
					DEBUG("wait join");
					// Blocks until run has left its loop and released the peer manager, the
					// configuration notice and the receiver in its finally block.
					thread.join();
				} catch (InterruptedException e) {
					ERROR("server join failed interrupted - exiting anyway " + e);
				}
			} else{
				// The thread has ended on an error; the stop still completes and releases the lock.
				ERROR("thread is already died");
			}
		} else{
			throw new RuntimeException("illegal stopNetwork call");
		}
		stopped = true;
		wifiPower.unlock();
	}
	
	/**
	 * True when the node database holds a Wi-Fi path for the destination; invalidateAllNode clears
	 * all paths after every loop pass.
	 */
	public boolean isWifiPathEnabled(String destID){
		synchronized(nodeDB){
			if(nodeDB.getNodePath(destID, MP2PWifiNodePath.TYPE) != null){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delegates to the data link server, which run starts only while a station connection or an AP
	 * is up.
	 */
	public void send(String destID, MP2PMessage msg) {
		dataLinkServer.send(destID, msg);
	}
	
	public void disconnectFromAllNodes(){
		dataLinkServer.closeAllConnection();
	}
	
	public void disconnectFromNode(String nodeID){
		dataLinkServer.closeConnection(nodeID);
	}

	/*
	 * Configuration
	 */

	public static final String WIFI_AP_SUPPORT = "wifi.apSupport";
	public static final String WIFI_SSID_BASE = "wifi.ssidBase";
	public static final String WIFI_PWD = "wifi.pwd";	
	public static final String WIFI_AP_LIFE_MIN = "wifi.apLifeMin";
	public static final String WIFI_NODE_LIFE_MIN = "wifi.nodeLifeMin";
	public static final String WIFI_NUMBER_OF_AP_MAX = "wifi.numberOfAPMax";
	
	// for configuration
	private String mp2p_ssid_base;
	private String mp2p_pwd;
	private int ap_life_min;
	private int node_life_min;
	private int numberOfAPMax;

	/**
	 * Registers a default for every key; loadConfiguration reads the effective values into fields
	 * when the worker starts.
	 */
	private void initConfiguration(){
		DEBUG("init configuration");

		config.setDefaultB(WIFI_AP_SUPPORT, true);
		config.setDefaultS(WIFI_SSID_BASE, "mp2pap_");
		config.setDefaultS(WIFI_PWD, "mp2p192168431");
		config.setDefaultI(WIFI_AP_LIFE_MIN, 180);
		config.setDefaultI(WIFI_NODE_LIFE_MIN, 120);
		config.setDefaultI(WIFI_NUMBER_OF_AP_MAX, 1);
	}
	
	// AP mode is always disabled on these models
	private void loadAPSupport(){
		if(myModel.equals("Nexus 7") || myModel.equals("Nexus 4") || myModel.equals("Nexus 10")){
			apSupport = false;
			DEBUG_updateAPEnabled(apSupport);
		} else{
			apSupport = config.loadB(WIFI_AP_SUPPORT);
		}
	}
	
	/**
	 * Called once at the start of run, so changes to these keys take effect only on the next
	 * startNetwork, except AP support, which preferenceChanged reloads.
	 */
	private void loadConfiguration(){
		mp2p_ssid_base = config.loadS(WIFI_SSID_BASE);
		mp2p_pwd = config.loadS(WIFI_PWD);
		ap_life_min = config.loadI(WIFI_AP_LIFE_MIN);
		node_life_min = config.loadI(WIFI_NODE_LIFE_MIN);
		numberOfAPMax = config.loadI(WIFI_NUMBER_OF_AP_MAX);
		
		loadAPSupport();
	}

	/* for configuration callback */	
	private void enableConfigurationUpdateNotice(){
		config.setListener(WIFI_AP_SUPPORT, this);
	}
	
	private void disableConfigurationUpdateNotice(){
		config.removeListener(WIFI_AP_SUPPORT, this);
	}
	
	/**
	 * Only WIFI_AP_SUPPORT is registered for notices; apLife polls apSupport every second, so
	 * switching AP support off ends a running AP within about a second.
	 */
	public void preferenceChanged(String key) {
		DEBUG("pref change");
		if(key.equals(WIFI_AP_SUPPORT)){
			loadAPSupport();
		}
	}
	
	/*
	 * helpers
	 */
	
	private int randomize(int base, int level, int unit){
		// Returns base plus unit times a random step from 0 to level-1: randomize(120, 5, 10)
		// yields 120, 130, 140, 150 or 160. A level of 0 or 1 always yields base.
		return (((int)(Math.random() * level)) * unit) + base;
	}
    
	/**
	 * Converts an IPv4 address held as a little-endian int, as DhcpInfo stores it, into
	 * network-order bytes: 0x0100A8C0 becomes 192.168.0.1.
	 */
	private byte[] leIPAddr2Byte(int ipAddr){
	    byte[] addr = new byte[4];
	    for(int i = 0;i < 4; i++){
			addr[i] = Integer.valueOf((ipAddr >> (i * 8)) & 0xff).byteValue();
	    }
	    return addr;
	}
	
	/**
	 * Returns the digest as lowercase hex, two characters per byte, so 32 characters for MD5;
	 * returns null if UTF-8 encoding or the MD5 algorithm is unavailable.
	 */
	private String makeMD5(String src){
		String md5 = null;
		byte[] srcByte = null;
		try {
			srcByte = src.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			ERROR("failed to convert input text into byte array: " + e);
			return md5;
		}
		
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		
		if(digest == null){
			return md5;
		}
		
		byte[] digestByte = digest.digest(srcByte);
		md5 = "";
		for(int i = 0; i < digestByte.length; i++){
			md5 += String.format("%02x", digestByte[i]);
		}
		DEBUG("MD5: " + md5);
		
		return md5;
	}
	
	/**
	 * Both sides derive the AP password from the configured password and the SSID, so a node can
	 * compute the password of any AP it scans without an exchange.
	 */
	private String makePassword(String ssid){
		String password = makeMD5(mp2p_pwd + ssid);
		return password;
	}
	
	/*
	 * wifi connection
	 */
	
	private boolean updateScanResults(){
		// Resets Wi-Fi, then re-issues the scan request every second until notifyScanResult sets
		// apScanDone. Returns true only when a result arrived; returns false when a request fails,
		// the thread is interrupted, APSCAN_TIMEOUT passes or the manager is no longer running.
		DEBUG_updateState("Scan AP (reset WiFi)");
		DEBUG_showStateProgress(true);
		resetWifi();
		// Cleared before the first request so a flag left over from an earlier scan cannot end
		// this wait.
		apScanDone = false;
		
		DEBUG_updateState("Scan AP");
		DEBUG("requestAPScan");
		boolean ret = false;
				
		MP2PTimeout scanRequestTimeout = new MP2PTimeout(APSCAN_TIMEOUT);
		
		if(running){
			DEBUG("wait AP scan result");
			
			while(true){
				boolean rc = wifiCon.scan();
				if(!rc){
					ERROR("AP scan request failed");
					return ret;
				}
				
				try {
					DEBUG("wait AP scan...");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					ERROR("receive interrupt while AP scanning: " + e);
					// INTERRUPT
					break;
				}
				
				if(apScanDone){
					ret = true;
					break;
				}
				
				if(scanRequestTimeout.checkTimeout()){
					ERROR("AP scan result wait timeout");
					break;
				}
			}

			if(apScanDone){
				DEBUG_updateState("Scan AP: OK");
			} else{
				DEBUG_updateState("Scan AP: failed");
			}
			DEBUG_showStateProgress(false);
		} else{
			ret = false;
		}
		
		// timeout or stopping
		return ret;
	}

	private ScanResult getTargetAP(){
		// notifyScanResult replaces the results under the same lock from the Wi-Fi callback.
		synchronized(scanResults){
			return scanResults.getBestScanResult();
		}
	}
	
	private int getNumberOfAPs(){
		synchronized(scanResults){
			return scanResults.getNumberOfAPs();
		}
	}
	
	/**
	 * Starts a station connection with the password derived from the target SSID and polls once a
	 * second. Succeeds only if connectionEstablished arrives before APCONNECT_TIMEOUT;
	 * connectionFailed, interruption or timeout return false.
	 */
	private boolean connectAP(ScanResult targetAP){
		DEBUG("Connect to AP...");
		DEBUG_updateMode("Supplicant");
		DEBUG_updateSSID(targetAP.SSID);

		DEBUG_updateState("Connect to AP");
		DEBUG("connect");
		wifiCon.setPwd(makePassword(targetAP.SSID));
		// All outcome flags are cleared before connect so a callback from a previous attempt
		// cannot decide this one.
		apConnectDone = false;
		apConnectionLost = false;
		apConnectFailed = false;
		connectionInfo = null;
		boolean rc = wifiCon.connect(targetAP);
		if(!rc){
			ERROR("couldn't start connection");
			return false;
		}
		
		DEBUG("wait connection establish...");
		boolean ret = false;

		DEBUG_showStateProgress(true);
		MP2PTimeout connectAPTimeout = new MP2PTimeout(APCONNECT_TIMEOUT);

		while(true){
			try {
				DEBUG("wait connection...");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// INTERRUPT
				ERROR("receive interrupt while WiFi connection waiting: " + e);
				break;
			}
			
			// Success also requires that the reported connection is to the requested SSID,
			// compared after WifiConnector.fixSSID; any other network counts as a failure, and run
			// moves on to the next pass.
			if(apConnectDone){
				// check SSID
				if(!WifiConnector.fixSSID(connectionInfo.winf.getSSID()).equals(targetAP.SSID)){
					ERROR("connect to another AP: " + connectionInfo.winf.getSSID());
					break;
				}
				
				ret = true;
				break;
			}
			
			if(apConnectFailed){
				ERROR("AP connect failed");
				break;
			}
			
			if(connectAPTimeout.checkTimeout()){
				ERROR("AP connect timeout");
				break;
			}
		}
		
		DEBUG_showStateProgress(false);
		
		// timeout or stopping
		return ret;
	}
	
	private InetAddress getNodeBroadcastAddress(){
		DhcpInfo dhcpInfo = wifiCon.getDhcpInfo();
		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(leIPAddr2Byte((dhcpInfo.ipAddress & dhcpInfo.netmask) | (~dhcpInfo.netmask)));
		} catch (UnknownHostException e) {
			ERROR("Failed to convert broadcast address: " + e);
		}
		return address;
	}
	
	private InetAddress getNodeIPAddress(){
		DhcpInfo dhcpInfo = wifiCon.getDhcpInfo();
		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(leIPAddr2Byte(dhcpInfo.ipAddress));
		} catch (UnknownHostException e) {
			ERROR("Failed to convert IP address: " + e);
		}
		return address;
	}
	
	/**
	 * Holds the node connection for 120 to 160 seconds with the default node_life_min. Returns
	 * true only when that lifetime ran out; returns false when interrupted, when the network was
	 * lost or when the connection became invalid.
	 */
	private boolean nodeLife(){
		DEBUG_updateState("P2P Connection Available");
		
		int node_life = randomize(node_life_min, 5, 10);
		
		boolean ret = false;
		
		MP2PTimeout nodeLifeTimeout = new MP2PTimeout(node_life);
		
		while(true){
			try {
				Thread.sleep(1000);	
			} catch (InterruptedException e) {
				DEBUG("receive interrupt while disconnect waiting");
				break;
			}
			
			DEBUG_updateLifeTime(nodeLifeTimeout.getElapsedSec(), node_life, 0);
			// networkLost has dropped the link, so the AP is forgotten here, and run then skips
			// its own disconnect and forget.
			if(apConnectionLost){
				DEBUG("wait forget");
				forgetAP();
				break;
			}
			// modeLock only postpones the end of life; the lost-link and invalid-connection checks
			// still apply.
			if(nodeLifeTimeout.checkTimeout() && !modeLock){
				DEBUG("node reaches end of life");
				ret = true;
				break;
			}			
			if(!wifiCon.isValidConnection()){
				DEBUG("lost connection or invalid AP");
				break;
			}
		}

		return ret;
	}
	
	private void forgetAP(){
		// Removes the saved network for the current SSID and checks that it is gone; failures are
		// only logged, and the caller goes on either way.
		DEBUG_updateState("Forget AP");
		DEBUG_showStateProgress(true);
		String ssid = wifiCon.getSsid();
		boolean rc = wifiCon.forget();
		if(!rc){
			ERROR("forget request failed");
		}
		
		if(!wifiCon.checkForgot(ssid)){
			ERROR("forget failed");
		} else{
			DEBUG("forget OK");
		}
		DEBUG_showStateProgress(false);
	}
	
	private boolean disconnectFromAP(){
		// Returns false only when the request fails or the wait is interrupted; still being
		// connected after APSTOP_TIMEOUT returns true. The wait runs only when the connector
		// reports the disconnect as REQUESTED.
		boolean ret = true;

		DEBUG_updateState("Disconnect from AP");
		
		boolean rc = wifiCon.disconnect();
		if(!rc){
			ERROR("disconnect request failed");
			ret = false;
		} else{
			if(wifiCon.disconnectRequestResult == WifiConnector.REQUESTED){
				DEBUG_showStateProgress(true);
				MP2PTimeout disconnectTimeout = new MP2PTimeout(APSTOP_TIMEOUT);
				while(wifiCon.isConnected()){
					DEBUG("wait disconnection done...");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// INTERRUPT
						ERROR("receive interrupt while disconnect waiting");
						ret = false;
						break;
					}
					if(disconnectTimeout.checkTimeout()){
						ERROR("disconnection is timeout");
						break;
					}
				}
				DEBUG_showStateProgress(false);
			}
		}
		return ret;
	}
	
	/*
	 * AP
	 */
	
	private boolean startAP(){
		// The SSID is the configured base plus the first 12 hex characters of the MD5 of this
		// device's MAC, so each device gets a stable SSID under the same base that run gives
		// MP2PWifiAPScanResults.
		wifiAPManager = new WifiApManager(ctx);
		wifiAPManager.setMobileApListener(this);
		String MAC = wifiAPManager.getConnectionInfo().getMacAddress();

		String macHash = makeMD5(MAC).substring(0, 12);
		String ssid = mp2p_ssid_base + macHash;
		String password = makePassword(ssid);
		
		DEBUG("start AP " + ssid);
		
		// mobileApEnabled and mobileApDisabled set these flags; stopAP relies on apStartDone to
		// know whether there is an AP to stop.
		apStartDone = false;
		apStopDone = false;
		apNodeNum = 0;
		
		DEBUG_updateMode("Access Point");
		DEBUG_updateSSID(ssid);
		
		DEBUG_updateState("Start AP");
		DEBUG_showStateProgress(true);
		boolean rc = wifiAPManager.setWifiApEnabledBlocking(ssid, password);
		
		// On failure the AP is disabled explicitly, so the next pass starts from a disabled AP.
		if(!rc){
			wifiAPManager.setWifiApDisabledBlocking();
		} else{
			DEBUG("started!");
		}
		DEBUG_showStateProgress(false);
		
		return rc;
	}
	
	private void stopAP(){
		DEBUG("stop ap");
		DEBUG_updateState("Stop AP");
		// Skips the wait when the enable callback never arrived or the disable callback already
		// did; otherwise waits up to APSTOP_TIMEOUT for mobileApDisabled.
		if(!apStartDone || apStopDone){
			DEBUG("already stopped");
		} else{
			apStopDone = false;
			
			wifiAPManager.setWifiApDisabledBlocking();
			
			DEBUG("wait AP shutd-down...");
			DEBUG_showStateProgress(true);
			MP2PTimeout stopAPTimeout = new MP2PTimeout(APSTOP_TIMEOUT);
			while(!apStopDone){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// INTERRUPT
					ERROR("receive interrupt while waiting AP shut-down (cleanup)");
					break;
				}
				if(stopAPTimeout.checkTimeout()){
					ERROR("AP stop timeout");
					break;
				}
			}
			DEBUG_showStateProgress(false);
		}
	}

	/**
	 * Picks the first interface that is neither loopback nor point-to-point, whose name starts
	 * with one of the listed prefixes, and that has a non-loopback IPv4 address with an IPv4
	 * broadcast address. Returns null when none matches or enumeration fails.
	 */
	private InterfaceAddress getApIfAddr(){
		try {
			InterfaceAddress ret = null;
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			
			while(en.hasMoreElements()){
				NetworkInterface netIF = en.nextElement();
				DEBUG("netIF.getName(): " + netIF.getName());

				if(!netIF.isLoopback()
					&& !netIF.isPointToPoint()
					&& (netIF.getName().startsWith("wl0.1") || netIF.getName().startsWith("wlan") || netIF.getName().startsWith("ap"))){
					Iterator<InterfaceAddress> iAddrList = netIF.getInterfaceAddresses().iterator();
					while(iAddrList.hasNext()){
						InterfaceAddress ifAddr = iAddrList.next();
						InetAddress inetAddr = ifAddr.getAddress();
						InetAddress broadcastAddr = ifAddr.getBroadcast();
						if(!(inetAddr.isLoopbackAddress())
							&& inetAddr.getAddress().length == 4
							&& broadcastAddr.getAddress().length == 4){
							ret = ifAddr;
							return ret;
						}
					}
				}
			}
		} catch (SocketException e) {
			ERROR("socket exception: getAPAddress: " + e);
		}
		return null;
	}
	
	/**
	 * Throws when no matching interface exists; from run the exception passes through its finally
	 * block and ends the worker thread.
	 */
	private InetAddress getAPBroadcastAddress(){
		InetAddress ret = null;
		InterfaceAddress ifAddr = getApIfAddr();
		if(ifAddr == null){
			ERROR("Interface address is unavailable.");
			throw new RuntimeException("Failed to get interface address");
		}
		ret = ifAddr.getBroadcast();
		return ret;
	}
	
	private InetAddress getAPIPAddress(){
		InetAddress ret = null;
		InterfaceAddress ifAddr = getApIfAddr();
		if(ifAddr == null){
			ERROR("Interface address is unavailable.");
			throw new RuntimeException("Failed to get interface address");
		}
		ret = ifAddr.getAddress();
		return ret;
	}
	
	private boolean apLife(){
		// With default settings the AP lives 180 to 236 seconds (180 plus 0 to 14 steps of 4) and
		// closes early after 30 to 58 seconds without linked peers. Returns true only when the
		// full lifetime ran out.
		boolean ret = false;
		
		int ap_life;
		// A negative minimum skips both timeouts below, so only an interrupt or AP support being
		// switched off ends the loop.
		if(ap_life_min < 0){
			ap_life = -1; // infinite
		} else{
			ap_life = randomize(ap_life_min, 15, 4);
		}
		
		DEBUG_updateState("P2P Connection Available" + " (" +  ap_life + "sec)");

		DEBUG("AP life: " + ap_life + " sec");
		
		int waitConnectionLimit = randomize(APSCAN_TIMEOUT, 15, 2);

		MP2PTimeout apLifeTimeout = new MP2PTimeout(ap_life);
		MP2PTimeout waitConnectionTimeout = new MP2PTimeout(waitConnectionLimit);
		
		while(true){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// INTERRUPT
				DEBUG("receive interrupt while AP running");
				break;
			}
			
			if(ap_life >= 0){
				// While peers are linked the no-device timeout is extended each second, so it can
				// fire only after the peers are gone.
				if(apNodeNum > 0){
					waitConnectionTimeout.extend(waitConnectionLimit);
				}
				DEBUG_updateLifeTime(apLifeTimeout.getElapsedSec(), ap_life, waitConnectionTimeout.getTimeoutSec());

				if(!modeLock){
					if(apLifeTimeout.checkTimeout()){
						DEBUG("AP reaches end of life");
						ret = true;
						break;
					}
					if(waitConnectionTimeout.checkTimeout()){
						DEBUG("AP reaches nodevice timeout");
						break;
					}
				}
			}

			if(!apSupport){
				DEBUG("AP is disabled");
				break;
			}
		}

		DEBUG_updateLifeTime(0, 1, 0);
		
		return ret;
	}
	
	/*
	 * nodeDB
	 */
	
	private void startPeerManager(InetAddress broadcastAddress){
		// A new peer manager is created on each pass, bound to the broadcast address of the
		// current link and told whether this device may host an AP.
		DEBUG("Create MP2PPeerManager");
		peerManager = new MP2PPeerManager(myID, nodeDB, config);
		peerManager.setPeerManagerListener(this);
		DEBUG("Start MP2PPeerManager thread");
		peerManager.start(broadcastAddress, apSupport);
	}
	
	private void stopPeerManager(){
		if(peerManager != null){
			DEBUG("stop Peermanager thread");
			peerManager.stop();
		}
		// Cleared even when already null, so the call from run's finally block finds nothing to
		// stop after a normal pass.
		peerManager = null;
	}
	
	private void invalidateAllNode(){
		// Drops every path once a link is torn down; isWifiPathEnabled returns false for every
		// destination until new paths are added.
		synchronized(nodeDB){
			nodeDB.removeAllPath();
		}
	}
	
	
	/*
	 * misc wifi functions
	 */
	
	private boolean enableWifi(){
		DEBUG("enableWifi()");
		boolean rc = wifiCon.forceEnableWifi();
		if(!rc){
			ERROR("Wifi enabling failed");
		}
		return rc;
	}
	
	private boolean disableWifi(){
		DEBUG("disableWifi()");
		// Turns off both the station and the AP so a reset starts from neither mode; returns true
		// only if both steps succeeded, though resetWifi ignores the result.
		boolean rc1 = wifiCon.forceDisableWifi();
		if(!rc1){
			ERROR("Wifi disabling failed");
		}

        WifiApManager ap = new WifiApManager(ctx);
		boolean rc2 = ap.setWifiApDisabledBlocking();
		if(!rc2){
			ERROR("AP disabling failed");
		}
		
		return rc1 & rc2;
	}
	
	private void resetWifi(){
		disableWifi();
		enableWifi();
	}
	
	/**
	 * Counts valid peers whose Wi-Fi path advertises AP support, plus this device when it supports
	 * AP; the count sizes the random draws in run and getAPLimitSec.
	 */
	private int getAPCandNum(){
		int ret = 0;

		synchronized(nodeDB){
			List<MP2PNode> nodeList = nodeDB.getValidNodes(MP2PWifiNodePath.TYPE);
			Iterator<MP2PNode> i = nodeList.iterator();
			while(i.hasNext()){
				MP2PNode node = i.next();
				MP2PWifiNodePath wifiPath = (MP2PWifiNodePath)node.getPath(MP2PWifiNodePath.TYPE);
				if(wifiPath != null && wifiPath.getAPSupport()){
					ret++;
				}
			}
		}
		// include myself
		if(apSupport){
			ret++;
		}
		
		return ret;
	}
	
	private int getAPLimitSec(int apCandNum){
		// a random rank decides how long to wait before trying AP mode again
		int apLimitSec;
		// The rank is uniform in 0..apCandNum-1. Rank 0 may retry at once and rank 1 waits 15
		// seconds. A higher rank waits 15 plus 5 times a random step below the rank, so rank 3
		// gives 15, 20 or 25. With apCandNum 0 or 1 the rank is always 0.
		int rank = (int)(Math.random() * apCandNum);
		if(rank == 0){
			apLimitSec = 0;
		} else if(rank == 1){
			apLimitSec = NODE_RESCAN_SHIFT;
		} else{
			int shiftSec = NODE_RESCAN_SHIFT;
			apLimitSec = randomize(shiftSec, rank, 5);
		}
		
		return apLimitSec;
	}
	
	/**
	 * Worker thread body. Configuration is read first, because the scan results built below need
	 * the SSID base.
	 */
	public void run() {
		DEBUG("MP2PWifiManager thread start");

		modeLock = false;
		
		loadConfiguration();
		enableConfigurationUpdateNotice();
		
		wifiCon = new WifiConnector(ctx);
		wifiCon.setOnScanResultsListener(this);
		wifiCon.setOnConnectionListener(this);

		DEBUG_updateState("reset WiFi");
		DEBUG_showStateProgress(true);
		resetWifi();
		DEBUG_showStateProgress(false);

		// Makes sure no station connection remains after the reset before the first scan.
		disconnectFromAP();
		
		scanResults = new MP2PWifiAPScanResults(mp2p_ssid_base);

		int apLimitSec = 0;
		int apCandNum = 0;
		// Zero seconds, so the first pass is not held back from AP mode.
		MP2PTimeout apLimitTimeout = new MP2PTimeout(apLimitSec);
		
		// The peer manager, the receiver and the configuration notice are released even when the
		// loop ends on an error.
		try {
			while(running){
				DEBUG_updateState("");
				DEBUG_updateMode("");
				DEBUG_updateSSID("");
				DEBUG_updateIPAddress("");
				DEBUG_updateLifeTime(0, 1, 0);
			
				/* scan */
			
				boolean rc;
				// A fresh scan, which also resets Wi-Fi, runs only when the stored results have
				// expired; a failed scan is only logged, and the pass goes on with whatever
				// results are stored.
				if(scanResults.isExpired()){
					synchronized(scanResults){
						scanResults.reset();
					}
				
					rc = updateScanResults();
				
					if(!rc){
						ERROR("AP scan failed");
					}
				}

				ScanResult targetAP = getTargetAP();
				int numberOfAPs = getNumberOfAPs();
				scanResults.reset();
			
	            DEBUG("numberOfAPs: " + numberOfAPs);
	            DEBUG("numberOfAPMax: " + numberOfAPMax);
	            DEBUG("apLimitSec: " + apLimitSec);
            
	            // Clamped because the count feeds the subtraction numberOfAPMax - numberOfAPs
	            // below.
	            if(numberOfAPs < 0){
	            	numberOfAPs = 0;
	            }
            
				// AP mode needs fewer visible APs than numberOfAPMax, an expired back-off timer
				// and a random draw below the number of free AP slots. With apCandNum 3,
				// numberOfAPMax 1 and no AP visible, the draws are 0, 1 or 2, and only 0 picks AP.
				// On the first pass apCandNum is 0, so the draw is 0 and AP is always picked.
				if(apSupport){
					if(numberOfAPs < numberOfAPMax){
						if(apLimitTimeout.checkTimeout()){
							int myAPSeq = (int)(Math.random() * apCandNum);
							if(myAPSeq < numberOfAPMax - numberOfAPs){
								mode = MODE_AP;
							} else if(targetAP != null){
								mode = MODE_NODE;
							} else{
								mode = MODE_RETRY;
							}
						} else{
							mode = MODE_RETRY;
						}
					} else{
						if(targetAP != null){
							mode = MODE_NODE;
						} else{
							mode = MODE_RETRY;
						}
					}
				} else{
					// must be node mode
					if(targetAP == null){
						mode = MODE_RETRY;
					} else{
						mode= MODE_NODE;
					}
				}
			
				// Checked after the scan, which can take up to APSCAN_TIMEOUT, so a stop during it
				// ends the loop before any connect.
				if(!running){
					break;
				}
			
				if(mode == MODE_RETRY){
					continue;
				}
			
				/* connect / start ap */

				if(mode == MODE_NODE){
					rc = connectAP(targetAP);
					// A failed connection skips the rest of the pass without notifying the AP
					// listener.
					if(!rc){
						ERROR("failed to connect");
						continue;
					} else{
						if(apListener != null){
							apListener.notifyConnectedToAP(targetAP);
						}
					}
				} else{
					rc = startAP();
					if(!rc){
						ERROR("failed to start AP");
						continue;
					}
				}
			
				InetAddress broadcastAddress;
				// Node mode reads addresses from DHCP; AP mode reads them from the local interface
				// and throws if none is found.
				if(mode == MODE_NODE){
					broadcastAddress = getNodeBroadcastAddress();
					DEBUG_updateIPAddress(getNodeIPAddress().getHostAddress());
				} else{
					broadcastAddress = getAPBroadcastAddress();
					DEBUG_updateIPAddress(getAPIPAddress().getHostAddress());
				}
			
				/* main works */
			
				dataLinkServer.startServer();

				// The data link server, started just above, and the peer manager run only while
				// the link is up; both are stopped right after the life loop.
				startPeerManager(broadcastAddress);

				boolean completeLife;
				if(mode == MODE_NODE){
					completeLife = nodeLife();
				} else{
					completeLife = apLife();
				}
			
				stopPeerManager();
				dataLinkServer.stopServer();
			
				/* interface down */
			
				if(mode == MODE_NODE){
					if(apListener != null){
						apListener.notifyDisconnectedFromAP();
					}
					// When the network was lost, nodeLife has already forgotten the AP.
					if(!apConnectionLost){
						disconnectFromAP();
						forgetAP();
					}
				} else{
					stopAP();
				}
			
				/* scan limit */
			
				apCandNum = getAPCandNum();
				DEBUG("apCandNum: " + apCandNum);
			
				// Back-off rule: a node that served its full life may try AP at once, while a node
				// whose link ended early backs off by its random rank. An AP that served its full
				// life backs off, while one that ended early because of no peers, AP support off
				// or an interrupt may retry at once.
				if(mode == MODE_NODE){
					if(completeLife){
						apLimitSec = 0;
					} else{
						apLimitSec = getAPLimitSec(apCandNum);
					}
				} else if(mode == MODE_AP){
					if(completeLife){
						apLimitSec = getAPLimitSec(apCandNum);
					} else{
						apLimitSec = 0;
					}
				}
			
				// updates scan limit timer here
				apLimitTimeout = new MP2PTimeout(apLimitSec);
			
				invalidateAllNode();
			
				if(!running){
					break;
				}
			}
		} finally {
			stopPeerManager();
			disableConfigurationUpdateNotice();
			wifiCon.unregisterReceiver();
		}
		
		DEBUG_updateState("");
		DEBUG_updateMode("");
		DEBUG_updateSSID("");
		DEBUG_updateIPAddress("");
		
		DEBUG("MP2PWifiManager thread end");
	}

	/*
	 * wifi callback
	 */
	
	public void notifyScanResult(List<ScanResult> results) {
		DEBUG("notifyScanResult");
		// Results are stored under the lock before apScanDone is raised, so the worker sees
		// complete results once it sees the flag.
		synchronized(scanResults){
			scanResults.setScanResults(results);
		}
		apScanDone = true;
	}

	public void mobileApEnabled() {
		DEBUG("mobileApEnabled()");
		apStartDone = true;
	}
	
	public void mobileApDisabled() {
		DEBUG("mobileApDisabled()");
		apStopDone = true;
	}
	
	/**
	 * Only logged; the peer count that keeps an AP alive comes from pmNotifyLinkNum instead.
	 */
	public void devicesConnected(HashMap<String, String> devices) {
		DEBUG("device connection is updated (current devices: " + devices.size() + ")");
	}
	
	public void connectionEstablished(ConnectionInfo info) {
		DEBUG("connected!");
		// connectionInfo is written before the volatile apConnectDone, so connectAP reads the
		// matching info once it sees the flag.
		connectionInfo = info;
		apConnectDone = true;
	}

	public void connectionFailed() {
		DEBUG("connection failed");
		apConnectFailed = true;
	}

	/**
	 * nodeLife sees this within a second, and it also tells run to skip its own disconnect and
	 * forget.
	 */
	public void networkLost() {
		DEBUG("network is lost");
		apConnectionLost = true;
	}

	/*
	 * nodeDB callback
	 */
	
	public void datalinkNotifyReceived(String sourceID, MP2PMessage message) {
		if(wifiListener != null){
			wifiListener.wifiNotifyReceived(sourceID, message);
		}
	}
	
	/**
	 * Called by the peer manager with its current link count; apLife reads it each second.
	 */
	public void pmNotifyLinkNum(int linkNum){
		apNodeNum = linkNum;
	}
	
	/*
	 * debug and user interface
	 */

	public void setModeLock(boolean val){
		// Takes effect at the next one-second check in nodeLife or apLife; run clears it each time
		// the worker starts.
		modeLock = val;
	}

	private void DEBUG_updateMode(String mode){
		if(debugListener != null){
			debugListener.updateMode(mode);
		}
	}
	
	private void DEBUG_updateSSID(String ssid){
		if(debugListener != null){
			debugListener.updateSSID(ssid);
		}
	}
	
	private void DEBUG_updateIPAddress(String ipAddr){
		if(debugListener != null){
			debugListener.updateIPAddress(ipAddr);
		}
	}
	

	private void DEBUG_updateState(String state){
		if(debugListener != null){
			debugListener.updateState(state);
		}
	}

	private void DEBUG_updateLifeTime(int cur, int max, int second){
		if(debugListener != null){
			debugListener.updateLifeTime(cur, max, second);
		}
	}
	
	private void DEBUG_showStateProgress(boolean visible){
		if(debugListener != null){
			debugListener.showStateProgress(visible);
		}
	}
	
	private void DEBUG_updateAPEnabled(boolean val){
		if(debugListener != null){
			debugListener.updateAPEnabled(val);
		}
	}
	
	private void DEBUG(String msg){
		Log.d(TAG, msg);
	}

	private void ERROR(String msg){
		Log.e(TAG, msg);
	}
}
