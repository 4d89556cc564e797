/*
 * Polls the network controller's peer list on its own thread and hands a new ArrayList copy to the
 * listener, then sleeps five seconds and repeats while running is true. setOnPeerUpdated must be
 * called before start, because run calls the listener without checking it.
 */
package edu.mit.media.ie.shair.filesharing_app.thread;

import android.util.Log;

import edu.mit.media.ie.shair.filesharing_app.ShAirManager;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.ArrayList;
import java.util.Collection;

public class PeerUpdater implements Runnable {

	private static final String TAG = "PeerUpdater";

	public interface OnPeerUpdated {
		public void peerUpdated(ArrayList<Peer> peers);
	}

	private OnPeerUpdated listener;

	private boolean running;

	private Thread thread;

	public void setOnPeerUpdated(OnPeerUpdated l) {
		listener = l;
	}

	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clearing running first means an interrupt that breaks the sleep lets the loop exit at its
	 * next check, and join then waits for run to return.
	 */
	public void stop() {
		running = false;
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "join failed: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		while (running) {
			Collection<Peer> peers = ShAirManager.getInstance()
					.getNetworkController().getPeers();
			listener.peerUpdated(new ArrayList<Peer>(peers));
			try {
				// 5 seconds
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
