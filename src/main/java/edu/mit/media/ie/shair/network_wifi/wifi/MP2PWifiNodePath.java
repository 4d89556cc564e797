/*
 * Wi-Fi route to a node for the node database. It holds the peer's IP address, the time it was
 * last refreshed in epoch milliseconds, and an access-point flag that starts false. The type tag
 * WIFI is what lookups pass to find this path.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import edu.mit.media.ie.shair.network_wifi.nodedb.MP2PNodePath;

import java.net.InetAddress;
import java.util.Date;

public class MP2PWifiNodePath extends MP2PNodePath {

    public static final String TYPE = "WIFI";

    private InetAddress ipAddress;
    private long updateTime;
    private boolean apSupport;

    public MP2PWifiNodePath(){
      this(null);
    }

    public MP2PWifiNodePath(InetAddress address){
        super(TYPE);
        ipAddress = address;
        updateTime = getCurrentTime();
        apSupport = false;
    }

    private long getCurrentTime(){
      return new Date().getTime();
    }

    public void setIPAddress(InetAddress address){
        ipAddress = address;
    }
    public InetAddress getIPAddress(){
        return ipAddress;
    }


    public void setUpdateTime(long time){updateTime = time; }
    public long getUpdateTime(){ return updateTime; }
    public void update(){ setUpdateTime( getCurrentTime() ); }

    public void setAPSupport(boolean ap){apSupport = ap;}
    public boolean getAPSupport(){return apSupport;}

    @Override
    public String dump(){
		Date ds = new Date();
		ds.setTime(updateTime);
		// Builds one line of type, address, update time as a Date string, and the flag; ipAddress
		// must be set before calling.
		String ret = getType()+" "+ipAddress.getHostAddress()+" "+ds+" "+apSupport;
		return ret;
    }
}
