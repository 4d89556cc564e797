/*
 * Tracks a deadline in wall-clock milliseconds. The constructor fixes a start and an end, extend
 * moves the end relative to now, and checkTimeout compares a time against the end.
 */
package edu.mit.media.ie.shair.network_wifi.time;

import java.util.Date;

public class MP2PTimeout {

    public static final int MSEC = 1000;
    public static final int JIFFIES = MSEC;

    private long startTime;
    private long endTime;

    public MP2PTimeout(int timeoutSec){
        startTime = getCurrentTime();
        endTime = startTime+(timeoutSec*MSEC);
    }

    public static long getCurrentTime(){
        return new Date().getTime();
    }

    public int getElapsedSec(){
        return (int)((getCurrentTime()-startTime)/MSEC);
    }

    /**
     * Reports the span from start to the current end, not the time left. Built with 30 and
     * extended by 30 after 10 seconds, it gives 40; a negative span reads as 0.
     */
    public int getTimeoutSec(){
        int ret = (int)(endTime-startTime)/MSEC;
        if(ret < 0) ret = 0;
        return ret;
    }

    public void extend(int timeoutSec){
        endTime = getCurrentTime()+(timeoutSec*MSEC);
    }

    public boolean checkTimeout(long currentTime){
        if(currentTime >= endTime) return true;
        return false;
    }

    public boolean checkTimeout(){
        return checkTimeout(getCurrentTime());
    }
}
