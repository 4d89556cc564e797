/*
 * Joins the device to a named Wi-Fi network and reports the outcome asynchronously by acting as a
 * BroadcastReceiver. forceEnableWifi registers this object for scan-result and connectivity
 * broadcasts and waits about 11 s at most for Wi-Fi to come up. scan() and connect() then issue
 * requests whose results arrive in onReceive, which forwards scan lists to the scan listener.
 * While a connect is pending, onReceive waits for a completed supplicant state on the requested
 * SSID, then saves DHCP details and calls connectionEstablished; a later loss of connectivity
 * triggers networkLost. forceDisableWifi unregisters the receiver before turning Wi-Fi off.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiConnector extends BroadcastReceiver{
	private static final String TAG = "Wifiutils:MP2PWifiConnector";
    public static final String NETSSID = "";
    public static final String NETPWD = "";
    public static final int FAILED = -1;
    public static final int INVALID = -2;
    public static final int REQUESTED = 1;
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 0;
    public static final int MAX_OPEN_NETS = 30;
    
    public static final int GET_ALL = 0;
    public static final int GET_BSSID_ONLY = 1;
    
    /**
     * Public status fields for callers to read: connect() and disconnect() set REQUESTED while a
     * request is pending and FAILED if the platform refused it.
     */
    public int connectRequestResult = 0;
    public int disconnectRequestResult = 0;
    
    private Context mContext;
    /**
     * Target SSID without quotes, compared against fixSSID output; connect() overwrites it from
     * the scan result.
     */
    private String mNetssid;
    private String mPwd;
    private WifiManager mWifiMgr;
    private OnConnectionListener mListener;
	private OnScanResultsListener mScanListener;
    /**
     * True only after onReceive has confirmed the requested SSID, so networkLost is reported only
     * for a link this object made.
     */
    private boolean mConnected;
    /**
     * scan() sets this and nothing in this class clears it, so after the first scan every results
     * broadcast is forwarded.
     */
    private boolean mWaitingScan;
    /**
     * Marks a pending connect. It is cleared on success or on the null-SSID failure, and stays set
     * when a different network is joined.
     */
    private boolean mWaitConnect;
    private List<ScanResult> mScanResults;
    /**
     * Saved configuration for the current target; forget() removes its networkId.
     */
    private WifiConfiguration mCurrentWifiConfig;
    /**
     * DHCP details captured when a connect is confirmed; null until then.
     */
    private DhcpInfo mDHCPInfo;
    
    public WifiConnector(Context ctx, String ssid, String pwd){
    	mReceiverRegistered = false;
    	mContext = ctx;
    	mNetssid = ssid;
    	mPwd = pwd;
        //get wifi manager    	
        mWifiMgr  = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        mListener = null;
        mScanListener = null;
        mWaitingScan = false;
        mCurrentWifiConfig = null;
        mWaitConnect = false;
    }
    
    public WifiConnector(Context ctx){
    	this(ctx,NETSSID,NETPWD);
    }
    
    public WifiConnector(Context ctx, String ssid){
    	this(ctx,ssid,NETPWD);
    }

    public void setSsid(String ssid){mNetssid = ssid;}
    public void setPwd(String pwd){mPwd = pwd;}
    public String getSsid(){return mNetssid;}
    public String getPwd(){return mPwd;}
    
    public void setOnConnectionListener(OnConnectionListener l){mListener = l;}
    public void setOnScanResultsListener(OnScanResultsListener l){mScanListener = l;}
    
    private boolean isWifiEnabled(){
    	int stat = mWifiMgr.getWifiState();
    	return (stat == WifiManager.WIFI_STATE_ENABLED);
    }
    
    private boolean isWifiEnabling(){
    	int stat = mWifiMgr.getWifiState();
    	return (stat == WifiManager.WIFI_STATE_ENABLED ||
    		stat == WifiManager.WIFI_STATE_ENABLING);
    }
    
    private boolean isWifiDisabled(){
    	int stat = mWifiMgr.getWifiState();
    	return (stat == WifiManager.WIFI_STATE_DISABLED); 
    }
    
    /**
     * Also true when Wi-Fi is already disabled, which lets forceDisableWifi skip a second request.
     */
    private boolean isWifiDisabling(){
    	int stat = mWifiMgr.getWifiState();
    	return (stat == WifiManager.WIFI_STATE_DISABLED ||
    			stat == WifiManager.WIFI_STATE_DISABLING);
    }
    
    /**
     * Returns true once the radio reads disabled. With trymax 10 and the <= test, the loop makes
     * 11 checks with a 1 s sleep after each miss: about 11 s, plus 1 s after a fresh request. An
     * interrupt returns false.
     */
    public boolean forceDisableWifi(){
    	int trymax = 10;  //sec
    	int waitcnt = 0;
    	
    	INFO("disable Wifi");
    	
    	unregisterReceiver();
    	
    	if(isWifiDisabled()) {
    		INFO("Wifi is already disabled");
    		return true;
    	}else if(!isWifiDisabling()){
    		boolean rc = mWifiMgr.setWifiEnabled(false);
    		if(!rc){
    			ERROR("Wifi disable request failed");
    			return false;
    		}else{
	    		try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					ERROR("Wifi enable request is cancelled: " + e);
					return false;
				}
    		}
    	}
    	
    	do{
    		if(isWifiDisabled()){
    			return true;
    		}else{
	    		try {
					Thread.sleep(1000);
					INFO("Disabling wifi...");
				} catch (InterruptedException e) {
					ERROR("Wifi disable request is canceld: " + e);
					return false;
				}
	    		waitcnt++;
    		}
    	}while(waitcnt <= trymax);
    	ERROR("Wifi disabling is timeout");
    	return false;
    }
    
    //registers the receiver before enabling wifi
    public boolean forceEnableWifi(){
    	int trymax = 10;  //sec
    	int waitcnt = 0;
    	
    	INFO("enable Wifi");
    	
    	if(isWifiEnabled()) {
    		INFO("Wifi is already enabled");
    		registerReceiver();
    		return true;
    	}else{
    		// Removed and added again, because registerReceiver does nothing while
    		// mReceiverRegistered is already true.
    		unregisterReceiver();
    		registerReceiver();
    		if(!isWifiEnabling()){
    			boolean rc = mWifiMgr.setWifiEnabled(true);
    			if(!rc){
        			ERROR("Wifi enable request failed");
        			return false;
        		}else{
    	    		try {
    					Thread.sleep(1000);
    				} catch (InterruptedException e) {
    					ERROR("Wifi enable request is cancelled: " + e);
    					return false;
    				}
        		}
    		}
    	}
    	
    	// Same timing as forceDisableWifi: 11 checks a second apart, after a 1 s wait that follows
    	// a fresh request.
    	do{
    		if(isWifiEnabled()){
    			return true;
    		}else{
	    		try {
					Thread.sleep(1000);
					INFO("Enabling wifi...");
				} catch (InterruptedException e) {
					ERROR("Wifi enable request is cancelled: " + e);
					return false;
				}
	    		waitcnt++;
    		}
    	}while(waitcnt <= trymax);
    	ERROR("Wifi enabling is timeout");
    	return false;
    }
    
    /**
     * Returns true only when Wi-Fi is up and startScan was accepted; the list itself arrives later
     * through onReceive and the scan listener.
     */
    public synchronized boolean scan(){
    	boolean result = false;
    	boolean rc = forceEnableWifi();
    	if(!rc){
    		ERROR("Failed to enable Wifi");
    	}else{
    		INFO("startScan()");
    		// Set before startScan so that a results broadcast that comes back quickly is still
    		// handled.
    		mWaitingScan = true;
    		rc = mWifiMgr.startScan();
    		if(!rc){
    			ERROR("request start scan failed");
    		}else{
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * Removes the saved entry by networkId and persists the change. Returns false when no entry is
     * held or removal is refused; mCurrentWifiConfig keeps pointing at the removed entry.
     */
    public boolean forget(){
    	boolean result = false;
    	if(mCurrentWifiConfig!= null){
    		int netid = mCurrentWifiConfig.networkId;
    		boolean rc = mWifiMgr.removeNetwork(netid);
    		if(rc){
    			INFO("remove OK");
    			mWifiMgr.saveConfiguration();
    			result = true;
    		}else{
    			ERROR("remove failed");
    		}
    	}else{
    		ERROR("mCurrentWifiConfig is null: " + mNetssid);
    	}
    	return result;
    }
    
    /**
     * True when no saved configuration matches the quoted SSID, meaning a forget took effect.
     */
    public boolean checkForgot(String ssid){
    	INFO("check " + ssid);
    	WifiConfiguration current_conf = Wifi.getWifiConfigurationBySsid(mWifiMgr, Wifi.convertToQuotedString(ssid));
    	if(current_conf != null){
    		ERROR("failed to forget (entry is found)");
    		return false;
    	}
    	return true;
    }
    
    //return true if op request is accepted
    public synchronized boolean connect(ScanResult targetWifi){
    	// Takes the SSID from the scan result, deletes any saved entry for it, then passes the
    	// target, mPwd and MAX_OPEN_NETS to Wifi.connectToNewNetwork. A null target returns false
    	// after clearing mConnected.
    	boolean result = false;
    	INFO("connect()");
    	mConnected = false;
		if(targetWifi == null) return result;
		mNetssid = targetWifi.SSID;
		INFO("connect to " + mNetssid);
		INFO("check old wifi configuration");
    	mCurrentWifiConfig = Wifi.getWifiConfigurationBySsid(mWifiMgr, Wifi.convertToQuotedString(mNetssid));
    	if(mCurrentWifiConfig != null){
    		INFO("remove old configuration");
    		forget();
    	}
    	connectRequestResult = REQUESTED;
    	INFO("connect to Wifi");
		// Set before the request so that a connectivity broadcast arriving at once is matched to
		// it.
		mWaitConnect = true;
		boolean rc = Wifi.connectToNewNetwork(mContext, mWifiMgr, targetWifi, mPwd, MAX_OPEN_NETS);
		if(!rc){
			connectRequestResult = FAILED;
			ERROR("Wifi.connectToNewNetwork failed");
			return false;
		}
		// Read again so forget() can later remove the entry just created; a null here is logged
		// but the method still returns true.
		mCurrentWifiConfig = Wifi.getWifiConfigurationBySsid(mWifiMgr, Wifi.convertToQuotedString(mNetssid));
		if(mCurrentWifiConfig == null){
			ERROR("can't get wifi config");
		}
		return true;
    }
    
    /**
     * True only when an active network exists, is connected and is Wi-Fi; a device on mobile data
     * reads false.
     */
    public synchronized boolean isConnected(){
    	boolean result = true;
    	ConnectivityManager cm =  (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active_info = cm.getActiveNetworkInfo();
		
		if(active_info != null && active_info.isConnected() && active_info.getType() == ConnectivityManager.TYPE_WIFI){
			INFO("isConnected: true");
		}else{
			INFO("isConnected: false");
			result = false;
		}
		
		return result;
    }
    
    /**
     * Strips one pair of enclosing double quotes, so a quoted home becomes home; an unquoted name
     * is returned unchanged. origSsid must not be null.
     */
    public static String fixSSID(String origSsid) {
    	if (origSsid.startsWith("\"") && origSsid.endsWith("\"")) {
    		return origSsid.substring(1, origSsid.length()-1);
    	}
    	return origSsid;
    }
    
    /**
     * True when Wi-Fi is connected and the current SSID, without quotes, equals mNetssid; another
     * network or missing info gives false.
     */
    public synchronized boolean isValidConnection(){
    	if(!isConnected()){
    		INFO("not connected");
    	}else{
    		WifiInfo currinf = mWifiMgr.getConnectionInfo();
    		if(currinf != null){
    			String SSID = currinf.getSSID();
    			if(SSID != null){
    				String fixedSSID = WifiConnector.fixSSID(SSID);
    				if(mNetssid.equals(fixedSSID)) return true;
    				INFO("wrong connection " + mNetssid + " " + fixedSSID);
    			}
    		}else{
    			INFO("WifiInfo is null");
    		}
    	}
    	return false;
    }
    
    /**
     * Returns false only when the platform refuses the request; an already disconnected device
     * sets DISCONNECTED and returns true.
     */
    public synchronized boolean disconnect(){
    	boolean result = true;
    	INFO("disconnect()");
    	if(!isConnected()){
    		INFO("already disconnected");
    		disconnectRequestResult = DISCONNECTED;
    	}else{
    		disconnectRequestResult = REQUESTED;
    		boolean rc = mWifiMgr.disconnect();
    		if(!rc){
    			ERROR("disconnect request is failed");
    			disconnectRequestResult = FAILED;
    			result = false;
    		}
    	}
    	return result;
    }
    
    /**
     * Link details are read fresh on each call, while the DHCP part is the one saved at the last
     * confirmed connect and may be null.
     */
    public ConnectionInfo getConnectionInfo(){
    	ConnectionInfo cinf = new ConnectionInfo();
    	cinf.winf = mWifiMgr.getConnectionInfo();
    	cinf.dhinf = mDHCPInfo;
        return cinf;
    }
    
    public DhcpInfo getDhcpInfo(){
    	return mDHCPInfo;
    }
    
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
    	INFO("onReceive()");
    	boolean connected;
    	String SSID;
    	
    	String act = intent.getAction();
    	
    	if(act.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){   //scan-results
    		INFO("SCAN_RESULTS_AVAILABLE is received");
    		if(mWaitingScan){
    			INFO("process results");
    			mScanResults = mWifiMgr.getScanResults();
    			if(mScanListener != null) mScanListener.notifyScanResult(mScanResults);
    		}
    	}else if(act.equals(ConnectivityManager.CONNECTIVITY_ACTION)){   //connectivity change
    		INFO("CONNECTIVITY_ACTION is received");
    		
    		connected = isConnected();
    		INFO("isConnected(): " + connected);
    		if(mWaitConnect && connected){
    			// Nothing is decided until the supplicant reports COMPLETED; a later connectivity
    			// broadcast repeats the check.
    			if (mWifiMgr.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED) {
    				INFO("getConnectionInfo: " + mWifiMgr.getConnectionInfo() + " getSSID: " + mWifiMgr.getConnectionInfo().getSSID());
        			// A null SSID counts as failure: listeners are told, the new entry is removed
        			// and waiting ends.
        			if(mWifiMgr.getConnectionInfo().getSSID() == null){
        				ERROR("AP is enabled while connecting?");
        				notifyConnectionFailed();
        				forget();
        				mWaitConnect = false;
        			}else{
	        			SSID = WifiConnector.fixSSID(mWifiMgr.getConnectionInfo().getSSID());
	        			if(SSID.equals(mNetssid)) {
	        				INFO("connected to requested AP");
	        				mConnected = true;
	        				mDHCPInfo = mWifiMgr.getDhcpInfo();
	        				ConnectionInfo cinf = getConnectionInfo();
		    				if(mListener != null) mListener.connectionEstablished(cinf);
		    				mWaitConnect = false;
	        			}else{
	        				// mWaitConnect stays set, so a later broadcast can still match the
	        				// requested SSID.
	        				ERROR("Connect to different network: " + SSID);
	        			}
        			}
    			}else{
    				INFO("wait COMPLETE");
    			}
    		}else if(mConnected && !connected){
    			INFO("detect connection lost");
    			if(mListener != null) mListener.networkLost();
    			mConnected = false;
    		}
    	}else{
    		ERROR("unknown broadcast is received...");
    	}
    }
    
	//tracks whether this instance has registered itself as a receiver
    private boolean mReceiverRegistered;
    
    /**
     * The flag is cleared even when Context reports that the receiver was not registered.
     */
    public void unregisterReceiver(){
    	INFO("unregisterReceiver()");
    	if(mReceiverRegistered) {
    		INFO("unregister receiver");
    		try{
    			mContext.unregisterReceiver(this);
    		}catch(IllegalArgumentException e){
    			INFO("IllegalArgumentException: " + e);
    		}
    		mReceiverRegistered = false;
    	}
    }
    
    /**
     * The same receiver is added under two filters, and one Context.unregisterReceiver call
     * removes both.
     */
    public void registerReceiver(){
    	INFO("registerReceiver()");
    	if(!mReceiverRegistered){
    		INFO("register receiver");
    		mContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    		mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    		mReceiverRegistered = true;
    	}
    }

	private void notifyConnectionFailed(){
		if(mListener != null) {
			INFO("calling ui connectionFailed()");
			mListener.connectionFailed();
		}
	}
	
	private void INFO(String msg){ Log.i(TAG,msg); }
	private void ERROR(String msg){ Log.e(TAG,msg); }
}
