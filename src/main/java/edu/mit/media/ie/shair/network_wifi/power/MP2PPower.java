/*
 * Holds one partial wake lock from the system power service and acquires or releases it on
 * request, logging each call, so the CPU keeps running while the screen may turn off.
 */
package edu.mit.media.ie.shair.network_wifi.power;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class MP2PPower {
    private static final String TAG = "MP2PPower";

    private PowerManager.WakeLock wakelock;

    public MP2PPower(Context context){
        PowerManager powermgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakelock = powermgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MP2P");
    }

    public void lock(){
        DEBUG("wakelock acquire");
        wakelock.acquire();
    }

    public void unlock(){
        DEBUG("wakelock release");
        wakelock.release();
    }

    private void DEBUG(String msg){
        Log.d(TAG, msg);
    }
}
