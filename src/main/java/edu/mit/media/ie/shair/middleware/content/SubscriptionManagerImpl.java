/*
 * Keeps peer-to-filter subscriptions in a set multimap and notifies registered listeners only when
 * a subscribe or unsubscribe call actually changes that map. Both read methods return copies, so
 * callers never hold live views of the internal collections.
 */
package edu.mit.media.ie.shair.middleware.content;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Collection;
import java.util.HashSet;

@Singleton
public class SubscriptionManagerImpl implements SubscriptionManager {

	/**
	 * Set multimap: each peer holds each equal filter at most once.
	 */
	private Multimap<Peer,ContentFilter> subMap;
	private Collection<SubscriptionListener> listeners;
	
	@Inject
	public SubscriptionManagerImpl() {
		subMap = HashMultimap.create();
		listeners = new HashSet<SubscriptionListener>();
	}

	@Override
	public boolean subscribe(ContentFilter filter, Peer peer) {
		// Putting a pair that is already present returns false, so a duplicate neither changes
		// state nor notifies listeners.
		boolean result = subMap.put(Preconditions.checkNotNull(peer),Preconditions.checkNotNull(filter));
		if (result) {
			// Iterating over a copy lets a listener add or remove listeners during its callback
			// without disturbing this loop.
			for (SubscriptionListener l: new HashSet<SubscriptionListener>(listeners))
				l.notifyAddedSubscription(peer, filter);
		}
		return result;
	}

	@Override
	public boolean unsubscribe(ContentFilter filter, Peer peer) {
		boolean result = subMap.remove(peer,filter);
		if (result) {
			for (SubscriptionListener l: new HashSet<SubscriptionListener>(listeners))
				l.notifyRemovedSubscription(peer, filter);
		}
		return result;
	}

	@Override
	public Collection<ContentFilter> getSubscriptions(Peer peer) {
		// A peer with no subscriptions yields an empty set, and the copy keeps later subscribes
		// from showing through.
		return new HashSet<ContentFilter>(subMap.get(Preconditions.checkNotNull(peer)));
	}

	@Override
	public void addSubscriptionListener(SubscriptionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSubscriptionListener(SubscriptionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Collection<SubscriptionListener> subscriptionListeners() {
		return new HashSet<SubscriptionListener>(listeners);
	}
	
	
}
