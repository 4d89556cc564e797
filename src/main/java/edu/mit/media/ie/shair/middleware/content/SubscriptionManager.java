/*
 * Contract for recording which content filters each peer subscribes to, and for registering
 * listeners told of those changes.
 */
package edu.mit.media.ie.shair.middleware.content;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Collection;

/**
 * Guice binds this interface to SubscriptionManagerImpl when no explicit binding is given.
 */
@ImplementedBy(SubscriptionManagerImpl.class)
public interface SubscriptionManager {
	
	boolean subscribe(ContentFilter filter, Peer peer);
	
	boolean unsubscribe(ContentFilter filter, Peer peer);
	
	Collection<ContentFilter> getSubscriptions(Peer peer);
	
	void addSubscriptionListener(SubscriptionListener listener);
	
	void removeSubscriptionListener(SubscriptionListener listener);
	
	Collection<SubscriptionListener> subscriptionListeners();
	
}
