/*
 * Acts as a storage driver for one card reached through MP2PNetwork. When the network reports a
 * connection to an access point whose SSID carries both configured prefixes, it records a single
 * Peer and announces it, and it clears that peer on disconnect. Listing, download, upload and
 * delete each require the caller to pass that same Peer object, then issue HTTP requests to host
 * flashair through FlashAirAccess. After start() has run, network start and stop events arrive on
 * a private EventBus and are re-sent as storage start and stop events.
 */
package edu.mit.media.ie.shair.flashair;

import android.net.wifi.ScanResult;
import android.util.Log;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.network_wifi.MP2PNetwork;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PAPListener;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class MP2PFlashAir extends AbstractEventExchanger implements NetworkStorageDriver, MP2PAPListener {

	private static final String TAG = "MP2PFlashAir";

	private MP2PNetwork mMP2PNetwork;

	/**
	 * SSID prefixes checked in notifyConnectedToAP: the network prefix first, then the card prefix
	 * on what remains. Both can be replaced through setSSIDbases.
	 */
	private String mp2pBase = "mp2pap_";
	private String flashairBase = "flashair_";

	/**
	 * Directory for the temporary upload copy; putFile writes to appFileDir + "/" + tmpName.
	 */
	private String appFileDir = null;
	private final String tmpName = "tmp.bin";

	/**
	 * The current storage peer, or null when none is connected. Only the access point callbacks
	 * set and clear it, and every file operation compares against it by reference.
	 */
	private Peer flashAirPeer;
	
	private EventBus bus = new EventBus();
	
	public MP2PFlashAir(MP2PNetwork mp2pNetwork, String appFileDir) {
		this.mMP2PNetwork = mp2pNetwork;
		this.mMP2PNetwork.setMP2PAPListener(this);
		this.appFileDir = appFileDir;
		this.flashAirPeer = null;
	}

	public void setSSIDbases(String mp2pBase, String flashairBase) {
		DEBUG("setSSIDbases(): mp2pBase = " + mp2pBase + ", flashairBase = " + flashairBase);
		this.mp2pBase = mp2pBase;
		this.flashairBase = flashairBase;
	}

	@Override
	public void start() {
		DEBUG("start()");
		// Registering and adding the bus come before mMP2PNetwork.start(), so a started event
		// posted during start reaches this object; stop undoes the steps in reverse order.
		this.bus.register(this);
		this.mMP2PNetwork.addEventBus(bus);
		this.mMP2PNetwork.start();
	}

	@Override
	public void stop() {
		DEBUG("stop()");
		this.mMP2PNetwork.stop();
		this.mMP2PNetwork.removeEventBus(bus);
		this.bus.unregister(this);
	}

	@Override
	public boolean isStarted() {
		DEBUG("isStarted()");
		return this.mMP2PNetwork.isStarted();
	}

	@Override
	public Collection<Peer> getStoragePeers() {
		// Returns a new list holding zero or one peer, so callers can change it without touching
		// flashAirPeer.
		ArrayList<Peer> list = new ArrayList<Peer>();
		if (this.flashAirPeer == null) {
			DEBUG("getStoragePeers(): return = no peer");
		} else {
			DEBUG("getStoragePeers(): return = " + this.flashAirPeer.toString());
			list.add(this.flashAirPeer);
		}
		return list;
	}

	@Override
	public Collection<String> listFiles(Peer peer) throws java.io.IOException {
		DEBUG("listFiles(): peer = " + peer);
        // The != check compares identity: only the Peer object given out by getStoragePeers or
        // NewStoragePeerEvent passes, and a separately built Peer with the same name is rejected.
        if (this.flashAirPeer == null) {
            throw new java.io.IOException("No peer");
        } else if (peer != this.flashAirPeer) {
            throw new java.io.IOException("Peer is not connected for getting file list");
        } else {
			// Splitting on both commas and newlines makes index 0 the first line's single token,
			// with each following record adding six tokens whose second is the name. For example,
			// "H\n/,a.jpg,9,32,0,0" puts "a.jpg" at index 2. Names without a dot are left out.
			String[] allFiles = FlashAirAccess.getString("http://flashair/command.cgi?op=100&DIR=/").split("([,\n])");
			ArrayList<String> fileNames = new ArrayList<String>();
			for (int i = 2; i < allFiles.length; i += 6) {
				if (allFiles[i].contains(".")) {
					fileNames.add(allFiles[i]);
				}
			}
			DEBUG("listFiles(): return = " + fileNames.toString());
            return fileNames;
        }
	}

	@Override
	public InputStream getFile(Peer peer, String name) throws java.io.FileNotFoundException , java.io.IOException {
		DEBUG("getFile(): peer = " + peer + ", name = " + name);
		if (this.flashAirPeer == null) {
            throw new java.io.IOException("No peer");
		} else if (peer != this.flashAirPeer) {
            throw new java.io.IOException("Peer is not connected for getting file " + name);
		} else {
			// The name is used as a path below the card's root on host flashair.
			return FlashAirAccess.getFile("http://flashair/" + name);
		}
	}

	@Override
	public void putFile(Peer peer, String name, InputStream stream) throws java.io.IOException {
		DEBUG("putFile(): peer = " + peer + ", name = " + name);
	    if (this.flashAirPeer == null) {
            throw new java.io.IOException("No peer");
	    } else if (peer != this.flashAirPeer) {
            throw new java.io.IOException("Peer is not connected for putting " + name);
	    } else {
			// The upload helper sends a file from disk, so the incoming stream is first copied to
			// appFileDir/tmp.bin, overwriting earlier contents. Both streams are closed in
			// finally.
			OutputStream os = null;
			int n;
			byte[] buf = new byte[1024];
			try {
				os = new java.io.FileOutputStream(this.appFileDir + "/" + this.tmpName);
				while ((n = stream.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				stream.close();
				if (os != null) {
					os.close();
				}
			}
			// Pack the current date and time into FAT-style fields for FTIME
			Calendar cal = Calendar.getInstance();
			int year = (cal.get(Calendar.YEAR) - 1980) << 9;
			int month = (cal.get(Calendar.MONTH) + 1) << 5;
			int date = cal.get(Calendar.DATE);
			int hours = cal.get(Calendar.HOUR_OF_DAY) << 11;
			int minutes = cal.get(Calendar.MINUTE) << 5;
			// Seconds are stored halved, so odd seconds round down, and the month is moved from
			// Calendar's zero-based value. The fields never overlap, so + acts as bitwise OR. At
			// 13:45:30 the time word is (13<<11)+(45<<5)+15 = 28079, printed as 6daf after the
			// date word.
			int seconds = cal.get(Calendar.SECOND) >> 1;
		    String timestring = String.format("0x%04x%04x", year + month + date, hours + minutes + seconds);
            // FTIME must be accepted before the upload starts; a reply without "SUCCESS" aborts
            // before any file is sent.
            String response = FlashAirAccess.getString("http://flashair/upload.cgi?FTIME=" + timestring);
            if (! response.contains("SUCCESS")) {
            	throw new java.io.IOException("Failed in setting FTIME " + name);
            } else {
            	boolean success = FlashAirAccess.putFile("http://flashair/upload.cgi", this.appFileDir, this.tmpName, name);
	            if (! success) {
	            	throw new java.io.IOException("Failed in putting " + name);
	            }
        	}
        }
	}

	@Override
	public void deleteFile(Peer peer, String name) throws java.io.FileNotFoundException, java.io.IOException {
		DEBUG("deleteFile(): peer = " + peer + ", name = " + name);
	    if (this.flashAirPeer == null) {
            throw new java.io.IOException("No peer");
	    } else if (peer != this.flashAirPeer) {
            throw new java.io.IOException("Peer is not connected for deleting " + name);
	    } else {
            // Deletion is a GET with DEL=/name against upload.cgi, and a reply lacking "SUCCESS"
            // becomes an IOException.
            String response = FlashAirAccess.getString("http://flashair/upload.cgi?DEL=/" + name);
            if (! response.contains("SUCCESS")) {
            	throw new java.io.IOException("Failed in deleting " + name);
            }
        }
	}

	@Subscribe
	public void notifyNetworkIsStarted(NetworkStartedEvent event) {
		DEBUG("nofityNetworkIsStarted()");
		sendEvent(new NetworkStorageStartedEvent());
	}

	@Subscribe
	public void notifyNetworkIsStopped(NetworkStoppedEvent event) {
		DEBUG("notifyNetworkIsStopped()");
		sendEvent(new NetworkStorageStoppedEvent());
	}
	
	@Override
	public void notifyConnectedToAP(ScanResult targetAP) {
		DEBUG("nofityConnectedToAP()");
		String ssid = targetAP.SSID;
		// With the default prefixes, SSID "mp2pap_flashair_1" gives the suffix "flashair_1", which
		// names the new Peer. Any other SSID leaves flashAirPeer as it was.
		if (ssid.startsWith(this.mp2pBase)) {
			String ssidSuffix = ssid.substring(this.mp2pBase.length());
			if (ssidSuffix.startsWith(this.flashairBase)) {
				this.flashAirPeer = new Peer(ssidSuffix);
				sendEvent(new NewStoragePeerEvent(this.flashAirPeer));
			}
		}
	}

	@Override
	public void notifyDisconnectedFromAP() {
		DEBUG("nofityDisconnectedFromAP()");
		// LostStoragePeerEvent is sent only when a peer existed, and it carries that same Peer
		// object before the field is cleared.
		if (this.flashAirPeer != null) {
			sendEvent(new LostStoragePeerEvent(this.flashAirPeer));
			this.flashAirPeer = null;
		}
	}
	
	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

}
