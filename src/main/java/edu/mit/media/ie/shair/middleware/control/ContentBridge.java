/*
 * Acts as the client-facing content controller for one peer. Storage, lookup, sharing and property
 * calls go to the content manager, and subscription calls go to the subscription manager under
 * this bridge's peer. Content events from the manager arrive on the local bus and are forwarded to
 * the client bus only when one of the peer's filters matches the event's header. Every public
 * controller method is synchronized on this instance, and property merges also take the content
 * manager's own lock.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.SetMultiMapTag;
import edu.mit.media.ie.shair.middleware.common.Tag;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.content.SubscriptionManager;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

@Singleton
class ContentBridge implements ContentController {
	
	/**
	 * The single peer that owns every subscription created, removed or listed through this bridge,
	 * and whose filters decide which events are forwarded.
	 */
	private final Peer peer;
	
	private final ContentManagerPlugin contentManager;
	
	private final SubscriptionManager subscriptionManager;
	
	private final EventBus clientBus;
	
	@Inject
	public ContentBridge(
			Peer peer,
			ContentManagerPlugin contentManager,
			SubscriptionManager subscriptionManager,
			@Control EventBus clientBus,
			EventBus localBus) { 
		
		this.peer = Preconditions.checkNotNull(peer);
		this.contentManager = Preconditions.checkNotNull(contentManager);
		this.subscriptionManager = Preconditions.checkNotNull(subscriptionManager);
		
		// Register with the localBus
		localBus.register(this);
		// Passing the same local bus to the content manager lets its content events reach the
		// @Subscribe handlers registered just above.
		contentManager.addEventBus(localBus);
		
		this.clientBus = Preconditions.checkNotNull(clientBus);
	}

	@Override
	public synchronized ContentHeader putSerializableContent(ContentId contentId,
			Serializable object) throws IOException {
		return this.contentManager.storeContent(contentId, object);
	}

	@Override
	public synchronized ContentHeader putStreamContent(ContentId contentId,
			InputStream stream) throws IOException {
		return this.contentManager.storeContent(contentId, stream);
	}

	@Override
	public synchronized Serializable getSerializableContent(ContentId cid)
			throws DataNotReadyException, IOException {
		// The cast throws ClassCastException if the stored content is not Serializable, for
		// example when it was stored from a stream; getStreamContent has the same risk the other
		// way round.
		return (Serializable) this.contentManager.retrieveContent(cid);
	}

	@Override
	public synchronized InputStream getStreamContent(ContentId cid)
			throws DataNotReadyException, IOException {
		return (InputStream) this.contentManager.retrieveContent(cid);
	}

	@Override
	public synchronized ContentHeader getContentHeader(ContentId cid)
			throws IOException {
		return this.contentManager.retrieveContentHeader(cid);
	}

	@Override
	public synchronized ContentHeader delete(ContentId cid) throws IOException {
		// A null id fails here with NullPointerException before the content manager is reached;
		// the same guard is used by search, haveContent and the sharing methods.
		return this.contentManager.deleteContent(Preconditions.checkNotNull(cid));
	}

	@Override
	public synchronized Collection<ContentId> search(ContentFilter filter) {
		return this.contentManager.getContentIds(Preconditions.checkNotNull(filter));
	}

	@Override
	public synchronized Collection<ContentId> getAllContent() {
		return this.contentManager.getContentIds();
	}

	@Override
	public synchronized boolean haveContent(ContentId cid) {
		return this.contentManager.contentExists(Preconditions.checkNotNull(cid));
	}

	@Override
	public synchronized ContentHeader addContentProperty(ContentId contentId,
			String propertyName, Serializable propertyValue) throws IOException {
		// Wraps the single property in a one-entry multimap tag so it goes through the generic
		// merge; for example ("color", "red") becomes {color=[red]} and is merged into the
		// existing header.
		HashMultimap<String, Serializable> multiMap = HashMultimap.create();
		multiMap.put(propertyName, propertyValue);
		Tag tag = new SetMultiMapTag(multiMap);
		return this.mergeTag(contentId, tag);
	}
	
	/**
	 * Performs a read-modify-write of a header: check existence, read the header, merge the tag,
	 * then store the result, all under the content manager's lock so no other writer can change
	 * the header in between.
	 */
	private ContentHeader mergeTag(ContentId contentId, Tag tag) throws IOException {
		Preconditions.checkNotNull(contentId);
		Preconditions.checkNotNull(tag);
		
		ContentHeader header;
		// The lock is taken outside the try, so unlock in finally only runs once the lock is
		// actually held.
		this.contentManager.lock();
		try {
			// Rejecting a missing id up front gives a clear IOException instead of depending on
			// how retrieveContentHeader handles an unknown id.
			if (!this.contentManager.contentExists(contentId)) {
				throw new IOException("Content " + contentId + " does not exist");
			}
			
			header = this.contentManager.retrieveContentHeader(contentId);
			
			// mergeTag's result is what gets stored and returned, so both the caller and the store
			// see the merged header.
			header = header.mergeTag(tag);
			this.contentManager.storeContentHeader(header);
		} finally {
			this.contentManager.unlock();
		}
		
		return header;
	}

	@Override
	public synchronized void subscribe(ContentFilter filter) {
		this.subscriptionManager.subscribe(Preconditions.checkNotNull(filter), this.peer);
	}

	@Override
	public synchronized void unsubscribe(ContentFilter filter) throws DataAccessException {
		this.subscriptionManager.unsubscribe(Preconditions.checkNotNull(filter), this.peer);
	}

	@Override
	public synchronized Collection<ContentFilter> getSubscriptions() {
		return this.subscriptionManager.getSubscriptions(this.peer);
	}

	@Override
	public synchronized boolean shareContent(ContentId cid) throws IOException {
		return this.contentManager.shareContent(Preconditions.checkNotNull(cid));
	}

	@Override
	public synchronized boolean unshareContent(ContentId cid) throws IOException {
		return this.contentManager.unshareContent(Preconditions.checkNotNull(cid));
	}

	@Override
	public synchronized boolean isShared(ContentId cid) throws DataAccessException {
		return this.contentManager.isShared(Preconditions.checkNotNull(cid));
	}
	
	/**
	 * Returns true at the first of the peer's filters that matches the header, and false when the
	 * peer has no subscriptions.
	 */
	private synchronized boolean subscribedTo(ContentHeader content) {
		Preconditions.checkNotNull(content);
		Collection<ContentFilter> subscriptions = this.subscriptionManager.getSubscriptions(this.peer);
		for (ContentFilter f : subscriptions) {
			if (f.match(content)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each of the five handlers follows the same pattern: test the header against the peer's
	 * filters, then post the unchanged event to the client bus. The post happens after the
	 * synchronized check has returned.
	 */
	@Subscribe
	public void notifySharedContent(SharedContentEvent event) {
		if (this.subscribedTo(event.getContentHeader())) {
			this.clientBus.post(event);
		}
	}
	
	@Subscribe
	public void notifyUnsharedContent(UnsharedContentEvent event) {
		if (this.subscribedTo(event.getContentHeader())) {
			this.clientBus.post(event);
		}
	}
	
	@Subscribe
	public void notifyAddedContent(AddedContentEvent event) {
		if (this.subscribedTo(event.getContentHeader())) {
			this.clientBus.post(event);
		}
	}
	
	@Subscribe
	public void notifyRemovedContent(RemovedContentEvent event) {
		if (this.subscribedTo(event.getContentHeader())) {
			this.clientBus.post(event);
		}
	}
	
	@Subscribe
	public void notifyUpdatedContent(UpdatedContentEvent event) {
		if (this.subscribedTo(event.getContentHeader())) {
			this.clientBus.post(event);
		}
	}
	
}
