/*
 * Callbacks a subscription store invokes after a filter is added for, or removed from, a peer.
 */
package edu.mit.media.ie.shair.middleware.content;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.Peer;

public interface SubscriptionListener {
	
	void notifyAddedSubscription(Peer peer, ContentFilter filter);
	
	void notifyRemovedSubscription(Peer peer, ContentFilter filter);
	
}
