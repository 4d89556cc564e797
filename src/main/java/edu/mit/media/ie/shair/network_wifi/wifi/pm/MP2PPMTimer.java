/*
 * A TimerTask run at a short fixed period that throttles two peer-manager jobs. It triggers a
 * heartbeat broadcast once heartbeat_interval seconds have passed since the last one, and a Wi-Fi
 * path expiry sweep every refresh_interval seconds. Intervals come from the network configuration,
 * with defaults of 5, 5 and 15 seconds registered first. The enable flag lets the owner make
 * pending ticks return at once before it cancels the timer.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.pm;

import android.util.Log;

import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;

import java.util.Date;
import java.util.TimerTask;

public class MP2PPMTimer extends TimerTask {
    private static final String TAG = "MP2PPMTimer";
    ////////////////////////////////////////////////////////////////////// CONSTANTS
    private static final int MSEC = 1000;

    // CONFIGURATION
    public static final String PM_HEARTBEAT_INTERVAL = "wifi.pm.heartbeatInterval";
    public static final String PM_REFRESH_INTERVAL = "wifi.pm.refreshInterval";
    public static final String PM_EXPIRE_TIME = "wifi.pm.refreshExpire";

    ////////////////////////////////////////////////////////////////////// PROPERTIES    
    private MP2PPeerManager peerManager;
    /**
     * Both start at 0, so the first enabled tick runs both the heartbeat and the refresh at once.
     */
    private long lastBcastTime = 0;
    private long lastRefreshTime = 0;
    private int heartbeat_interval;
    private int refresh_interval;
    private int expire_sec;
    private boolean running;

    ////////////////////////////////////////////////////////////////////// CONSTRUCTOR    
    public MP2PPMTimer(MP2PPeerManager peerManager, MP2PNetworkConfig config) {
        // Defaults must be registered before the loadI calls so that keys absent from the
        // configuration still resolve.
        initConfiguration(config);
        heartbeat_interval = config.loadI(PM_HEARTBEAT_INTERVAL);
        refresh_interval = config.loadI(PM_REFRESH_INTERVAL);
        expire_sec = config.loadI(PM_EXPIRE_TIME);
        DEBUG("MP2PPMTimer constructor");
        this.peerManager = peerManager;
    }

    private long getCurrentTime() {
        return (new Date()).getTime();
    }

    private void initConfiguration(MP2PNetworkConfig config) {
        config.setDefaultI(PM_HEARTBEAT_INTERVAL, 5);
        config.setDefaultI(PM_REFRESH_INTERVAL, 5);
        config.setDefaultI(PM_EXPIRE_TIME, 15);
    }
    ////////////////////////////////////////////////////////////////////// METHODS
    // control running (for joining quickly)
    public void enable() {
        running = true;
    }
    public void disable() {
        running = false;
    }

	/**
	 * Synchronized so that overlapping calls cannot interleave their check and update of the
	 * last-run times. Intervals are effectively rounded up to the tick period: with a 1-second
	 * tick and a 5-second interval, the heartbeat runs on the first tick at least 5000 ms after
	 * the previous one.
	 */
	public synchronized void // timeout each interval
    run() {
        if (!running) {
            DEBUG("return from timer");
            return;
        }
        long currentTime = getCurrentTime();
        // heartbeat
        // Wifi
        if(currentTime - lastBcastTime >= heartbeat_interval * MSEC) {
            DEBUG("heartbeat");
            peerManager.heartbeat();
            lastBcastTime = currentTime;
            DEBUG("heartbeat done");
        }

        // refresh
        // check expiration
        if(expire_sec >= 0 && (currentTime - lastRefreshTime >= refresh_interval * MSEC)) {
            DEBUG("refresh");
            peerManager.refreshWifiPath(expire_sec);
            lastRefreshTime = currentTime;
            DEBUG("refresh done");
        }
    }

    ////////////////////////////////////////////////////////////////////// DEBUG MESSAGE
    private void DEBUG(String msg) {
        Log.d(TAG, msg);
    }

}
