/*
 * Caches the latest Wi-Fi scan with the time it arrived and picks access points whose SSID starts
 * with a given prefix. setScanResults stores a list and stamps it, isExpired reports when no list
 * is held or it is ten seconds old, and reset drops it. getBestScanResult draws a random matching
 * entry and avoids the one it returned last time when another is available.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MP2PWifiAPScanResults {

    private static final int MSEC = 1000;

    private static final String TAG = "MP2PWifiAPScanResults";

    /**
     * Seconds a scan stays fresh; isExpired multiplies this by MSEC to compare milliseconds.
     */
    private static final int SCAN_VALID_TIME = 10;

    private String ssidBase;

    private List<ScanResult> scanResults;
    private long timeStamp;
    /**
     * SSID of the previous pick. It is kept across reset and new scans, so consecutive calls
     * spread over different access points.
     */
    private String lastResultSSID;

    private long getCurrentTime(){
        return new Date().getTime();
    }

    public MP2PWifiAPScanResults(String mySSIDBase){
        ssidBase = mySSIDBase;
        scanResults = null;
        timeStamp = -1;
        lastResultSSID = null;
    }

    public void setScanResults(List<ScanResult> scanResults){
        DEBUG("setScanResults");
        this.scanResults = scanResults;
        timeStamp = getCurrentTime();
    }

    public List<ScanResult> getScanResults(){
        return scanResults;
    }

    public void reset(){
        scanResults = null;
        timeStamp = -1;
    }

    /**
     * Returns null when no scan is held or no SSID has the prefix, and does not check expiry.
     * Example: matches A, B and C with B picked last leave A and C, each chosen with equal chance;
     * a lone match B is still returned.
     */
    public ScanResult getBestScanResult(){
        ScanResult ret = null;
        DEBUG("getBestScanResults");
        if(scanResults == null) return ret;

        int maxLevel = Integer.MIN_VALUE;

        List<ScanResult> ssidMatched = new ArrayList<ScanResult>();
        for(ScanResult result:scanResults){
            DEBUG("SSID: "+result.SSID+" level: "+result.level+" freq: "+result.frequency);
            if(result.SSID.startsWith(ssidBase)){
                ssidMatched.add(result);
                if(result.level > maxLevel) maxLevel = result.level;
            }
        }
        if(ssidMatched.size() == 0) return null;

        List<ScanResult> candidates = new ArrayList<ScanResult>();
        int lastResultIndex = -1;
        int idx = 0;
        for(ScanResult result:ssidMatched){
            DEBUG("SSID: "+result.SSID+" level: "+result.level+" freq: "+result.frequency);
            // Only the first entry carrying the last SSID is recorded, so later duplicates of that
            // SSID stay candidates.
            if(lastResultIndex < 0 && lastResultSSID != null && lastResultSSID.equals(result.SSID)){
                lastResultIndex = idx;
            }
            candidates.add(result);
            idx++;
        }
        if(candidates.size() >= 2 && lastResultIndex >= 0){
            // remove last found access point
            candidates.remove(lastResultIndex);
        }

        int candNum = candidates.size();
        int index = (int)(Math.random()*candNum);

        ret = candidates.get(index);
        lastResultSSID = ret.SSID;

        return ret;
    }

    public int getNumberOfAPs(){
        DEBUG("getNumberOfAPs");
        // -1 means no scan is held, as distinct from a scan with zero matches.
        int ret = -1;
        if(scanResults == null) return ret;
        ret = 0;
        for(ScanResult result:scanResults){
            if(result.SSID.startsWith(ssidBase)) ret++;
        }
        return ret;
    }

    public boolean isExpired(){
        if(scanResults == null) return true;
        if((getCurrentTime()-timeStamp) >= (SCAN_VALID_TIME*MSEC)) return true;
        return false;
    }

    public long getTimeStamp(){
        return timeStamp;
    }

    private void DEBUG(String msg){
        Log.d(TAG, msg);
    }
}
