/*
 * Switches the device's Wi-Fi hotspot on and off and then watches it, calling WifiManager's
 * getWifiApState and setWifiApEnabled through reflection. setWifiApEnabledBlocking turns client
 * Wi-Fi off, requests the hotspot and polls its state about once a second. On success it starts a
 * thread that executes run() on this object, which keeps polling, rereads /proc/net/arp while the
 * hotspot is up and ends itself after reporting the hotspot disabled or unreadable. Set the
 * listener before enabling, because the enable path and the enabled branch of run() call it
 * directly.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

public class WifiApManager implements Runnable{
	/**
	 * State codes used throughout; getWifiApState adds 10 to raw readings below 10 so that they
	 * land in this range.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	
	/**
	 * Poll intervals in milliseconds that run() switches to: 1000 ms while the hotspot is changing
	 * state, and 5000 ms between ARP checks while it is enabled.
	 */
	public static final int DEFAULT_CONNECTION_DELAY = 5000;
	public static final int DEFAULT_ENBLING_DELAY = 1000;
	public static final int DEFAULT_DISABLING_DELAY = 1000;
	public static final int DEFAULT_AP_ENABLING_TRYMAX = 10;
	public static final int DEFAULT_FORCE_DISABLING_TRYMAX = 10;
	private static final String TAG = "Wifiutils:MP2PWifiApManager";
	private final WifiManager mWifiManager;
	
	private Thread mApStateThread;
	private boolean isRunning;
	/**
	 * Last ARP snapshot, keyed by MAC address with the IP as the value; it is replaced wholesale
	 * on each successful read and passed as-is to devicesConnected.
	 */
	private HashMap<String,String> mDevicesArp;
	private MobileApListener mListener;
	/**
	 * Reused configuration: the SSID/password overload fills it, and setWifiApDisabledBlocking
	 * passes it again when turning the hotspot off.
	 */
	private WifiConfiguration mWifiConfig;
	
	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		isRunning = false;
		mDevicesArp = new HashMap<String,String>();
		mListener = null;
		mWifiConfig = new WifiConfiguration();
	}
	
	public void setMobileApListener (MobileApListener l) {
		mListener  = l;
	}
	
    /**
     * Any reflection failure, such as the method being absent, yields WIFI_AP_STATE_FAILED, which
     * callers treat as off. A raw reading of 3 becomes 13, which is WIFI_AP_STATE_ENABLED.
     */
    public int getWifiApState() {
    	int state;
    	try {
	        Method method = mWifiManager.getClass().getMethod("getWifiApState");
	        state = (Integer) method.invoke(mWifiManager);
	        if (state < WIFI_AP_STATE_DISABLING)
	            state = state + 10;
    	} catch (Exception e) {
    		ERROR(""+e);
    		state = WIFI_AP_STATE_FAILED;
    	}
    	return state;
    }

	@Override
	public void run() {
		// The first check waits 1500 ms; later waits depend on the last state seen, while the
		// disabled and failure branches end the loop instead of changing the wait.
		int sleep_time = 1500;
		while(isRunning){
			try {
				Thread.sleep(sleep_time);
			} catch (InterruptedException e) {
				ERROR("interrupt during event generation thread sleep");
				e.printStackTrace();
			}
			
			int wifiAPstate = getWifiApState();
			INFO("wifiapstate code: " + wifiAPstate);
			
			switch(wifiAPstate){
			case WIFI_AP_STATE_DISABLING:
				INFO("WIFI_AP_STATE_DISABLING");
				sleep_time = DEFAULT_DISABLING_DELAY;
				break;
			case WIFI_AP_STATE_DISABLED:
				INFO("WIFI_AP_STATE_DISABLED");
				if(mListener != null) mListener.mobileApDisabled();
				isRunning = false;
				break;
			case WIFI_AP_STATE_ENABLING:
				INFO("WIFI_AP_STATE_ENABLING");
				sleep_time = DEFAULT_ENBLING_DELAY;
				break;
			case WIFI_AP_STATE_ENABLED:
				INFO("WIFI_AP_STATE_ENABLED");
				boolean arp_updated = updateDeviceConnectionMap();
				if(arp_updated) mListener.devicesConnected(mDevicesArp);
				sleep_time = DEFAULT_CONNECTION_DELAY;
				break;
			// Covers WIFI_AP_STATE_FAILED and any code outside 10 to 13, for example a raw reading
			// of 20.
			default:
				INFO("failed getting state exiting event generation thread");
				if(mListener != null) mListener.mobileApDisabled();
				isRunning = false;
				break;
			}
		}
	}
    
    public WifiInfo getConnectionInfo(){
    	return mWifiManager.getConnectionInfo();
    }
	
	/**
	 * Returns true when a MAC is new, now has a different IP, or has vanished since the last read.
	 * If the file cannot be opened or read, the old map is kept and false is returned, because
	 * comparison only starts after the whole file is read.
	 */
	private boolean updateDeviceConnectionMap() {
		boolean difference_found = false;
		
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			String device_ip;
			String device_mac;
			
			// new data
			HashMap<String,String> currentDevicesArp = new HashMap<String,String>();
			br.readLine();
			while((line = br.readLine()) != null) {
				String[] array = line.split(" +");
				device_ip = array[0];
				device_mac = array[3];

				currentDevicesArp.put(device_mac, device_ip);
		    }
			
			// check for new connections
			for (String mac: currentDevicesArp.keySet()) {
				String ip = currentDevicesArp.get(mac);
				if (!mDevicesArp.containsKey(mac) || !mDevicesArp.get(mac).equals(ip)) {
					difference_found = true;
					break;
				}
			}
			
			// check for removals
			if (!difference_found) {
				for (String mac: mDevicesArp.keySet()) {
					if (!currentDevicesArp.containsKey(mac)) {
						difference_found = true;
						break;
					}
				}
			}
			
			// update mDevicesArp regardless
			mDevicesArp = currentDevicesArp;

	    } catch (FileNotFoundException e) {
	    	ERROR("device connection arp file was not found");
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	ERROR("device connection parsing arp file error");
	    	e.printStackTrace();
	    }
		
		// cleanup
		try {
			if (br != null)
				br.close();
		} catch (IOException e) {
			ERROR("IOEception at arp close: " + e);
		}
		
		return difference_found;
	}
	
    /**
     * Returns the platform's own result, or false if the reflective call throws.
     */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try { 
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class );
            boolean res = (Boolean) method.invoke(mWifiManager, config, enabled);
            if (!res) ERROR("setWifiApEnabled to " + enabled + " is failed");
            return res;
        } catch (Exception e) {
        	ERROR("setWifiApEnabled threw exception: " + e);
            return false;
        }
    }
	
	/**
	 * Writes the SSID into the shared mWifiConfig and sets WPA2 security with the password through
	 * Wifi.setupSecurity before the blocking enable.
	 */
	public boolean setWifiApEnabledBlocking(String ssid, String password) {
		mWifiConfig.SSID = ssid;
		
		Wifi.setupSecurity(mWifiConfig, "WPA2", password);
		
        return setWifiApEnabledBlocking(mWifiConfig);
	}//end of setWifiApEnabledBlocking()

	public boolean setWifiApEnabledBlocking(WifiConfiguration config) {
		INFO("setWifiApEnabledBlocking");
		
		try {
			mWifiManager.setWifiEnabled(false);
			//the result of disabling wifi is ignored
			
	        Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class );
	        method.invoke(mWifiManager, config, true);
	        
	        boolean APisEnabled = false;
	        int apstate = -1;
	        int count = 0;
	        // count advances only on states other than enabling or enabled. A hotspot that stays
	        // in enabling therefore keeps the loop polling, while ten other readings about a
	        // second apart end it.
	        while(count< DEFAULT_AP_ENABLING_TRYMAX){
	        	apstate = getWifiApState();
	        	if(apstate == WIFI_AP_STATE_ENABLED) {
	        		INFO("enabled!");
	        		mListener.mobileApEnabled();
	        		APisEnabled = true;
	        		break;
	        	}else if(apstate == WIFI_AP_STATE_ENABLING){
	        		INFO("enabling");
	        	}else{
	        		//unknown
	        		count++;
	        	}
	        	Thread.sleep(1000);
	        }
	        // On timeout the hotspot is turned off through setWifiApDisabledBlocking, which uses
	        // mWifiConfig rather than the config passed in.
	        if(!APisEnabled){
	        	//TODO: what to do here?
	        	setWifiApDisabledBlocking();
	        	return false;
	        }else{
	        	//start thread listening to AP state events
	        	isRunning = true;
	        	mApStateThread = new Thread(this);
	        	mApStateThread.start();
	        	return true;
	        }
	        
		}catch(Exception e){
			ERROR("mobile ap setup exception" + e);
			return false;
		}
	}//end of setWifiApEnabledBlocking()
	
	/**
	 * A FAILED reading counts as disabled, both up front and while waiting. A refused request
	 * returns false at once; otherwise the method polls up to ten times with 1000 ms between
	 * reads, about 10 s in total. It leaves isRunning alone, and the poll thread stops itself when
	 * it next sees the disabled state.
	 */
	public boolean setWifiApDisabledBlocking() {
		INFO("disable AP");
		int apstate = getWifiApState();
		if(apstate == WIFI_AP_STATE_DISABLED || apstate == WIFI_AP_STATE_FAILED) {
			INFO("AP is already disabled");	
			return true;
		}else{
			boolean rc = setWifiApEnabled(mWifiConfig, false);
			if(!rc){
				ERROR("AP disable request is failed");
				return false;
			}
			
			boolean disabled = false;
			int count = 0;
			while(count < DEFAULT_FORCE_DISABLING_TRYMAX){
				INFO("Disabling AP...");
				
				apstate = getWifiApState();
				if(apstate == WIFI_AP_STATE_DISABLED || apstate == WIFI_AP_STATE_FAILED){
					disabled = true;
					break;
				}
				
				try {
					Thread.sleep(DEFAULT_DISABLING_DELAY);
				} catch (InterruptedException e) {
					ERROR("AP disable request is canceld: " + e);
					return false;
				}
				
				count++;
			}//end of while loop
			
			if(!disabled) {
				ERROR("AP disabling is timeout (apState: " + apstate + ")");
				return false;
			}else{
				return true;
			}
		}
	}//end of setWifiApDisabledBlocking()
	
	private void INFO(String msg){ Log.i(TAG,msg); }
	private void ERROR(String msg){ Log.e(TAG,msg); }
}
