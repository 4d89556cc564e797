/*
 * Receives the Wi-Fi layer's status as plain values for display, including its addresses, peer,
 * lifetime counters in seconds and whether a requested state change is still in progress.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

public interface MP2PWifiManagerDebugListener {
    public void updateAPEnabled(boolean state);
    public void updateMode(String mode);
    public void updateState(String state);
    public void updateIPAddress(String ipAddress);
    public void updateSSID(String ssid);
    public void updatePeer(String peer);
    public void updateLifeTime(int lifeTimeSec, int timeoutSec, int remainingSec);
    public void showStateProgress(boolean requested);
}
