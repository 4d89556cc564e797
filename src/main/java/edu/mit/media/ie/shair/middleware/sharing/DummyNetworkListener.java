/*
 * Callback interface for network happenings: a peer found or lost, a message received, and the
 * network started or stopped.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

public interface DummyNetworkListener {
	public void notifyNewPeer(Peer newPeer);

	public void notifyLostPeer(Peer peer);

	public void notifyReceived(Peer from, RawMessage message);

	public void notifyNetworkIsStopped();

	public void notifyNetworkIsStarted();
}
