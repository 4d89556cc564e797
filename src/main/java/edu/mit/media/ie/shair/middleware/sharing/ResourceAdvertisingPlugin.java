/*
 * Tells other peers which content this peer shares, driven by content and peer events on the Guava
 * EventBus. A newly seen peer gets one message listing every shared header. Sharing or updating
 * shared content is sent to each known peer one at a time, and unsharing or removal is broadcast
 * as unavailability. Every handler does nothing while the network driver is not started. Any
 * exception is caught and passed to reportFail, so a failed send never reaches the bus.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class ResourceAdvertisingPlugin extends AbstractLoggableEventExchanger {
	
	private NetworkDriver network;
	private ContentManagerPlugin contentManager;
	
	@Inject
	public ResourceAdvertisingPlugin(
			EventBus bus,
			Peer localPeer,
			NetworkDriver network,
			ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		this.network = network;
		this.contentManager = contentManager;
	}
	
	/**
	 * Catches up a peer that arrives after content was shared by sending it one batched message
	 * holding all shared headers, addressed only to that peer; with zero shared items nothing is
	 * sent.
	 */
	@Subscribe
	public void newPeerEvent(NewPeerEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				Collection<ContentHeader> headers = getSharedContent();
				if (headers.size() > 0) {
					ResourceAvailableMessage message = new ResourceAvailableMessage(headers);
					for (ContentHeader h : headers) {
						// Logs one line per header at warn level before the single send, so two
						// shared items give two log lines but one message.
						logger().warn(getLocalPeer() + ": Sending to " + event.getPeer() + " availability for " + h.getContentId());
					}
					Peer destination = event.getPeer();
					network.sendToOne(destination, message);
				}
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void sharedContentEvent(SharedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				// No isShared check is needed here because the event itself reports that the
				// content has just been shared.
				notifyAvailableContentToOtherPeers(event.getContentHeader());
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				// Updates to content that is not shared are dropped, so editing private content
				// never advertises it.
				if (contentManager.isShared(event.getContentHeader().getContentId())) {
					notifyAvailableContentToOtherPeers(event.getContentHeader());
				}
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void removedContentEvent(RemovedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				// Sent to all peers without checking whether the removed content was ever shared.
				network.sendToAll(new ResourceUnavailableMessage(event.getContentHeader()));
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void unsharedContentEvent(UnsharedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				network.sendToAll(new ResourceUnavailableMessage(event.getContentHeader()));
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	private void notifyAvailableContentToOtherPeers(ContentHeader header) {
		// Iterates over an ArrayList copy, so the loop does not walk the collection returned by
		// getPeers while messages are sent.
		List<Peer> peers = new ArrayList<Peer>(network.getPeers());
		for (Peer p : peers) {
			network.sendToOne(p, new ResourceAvailableMessage(header));
		}
	}
	
	/**
	 * Returns the headers of all content shared by this peer
	 * @return all shared content
	 * @throws IOException
	 */
	private Set<ContentHeader> getSharedContent() throws IOException {
		// A HashSet, so headers that are equal to one another end up as a single entry in the
		// batched message.
		Set<ContentHeader> sharedContent = new HashSet<ContentHeader>();
		// The lock covers the whole walk over ids and each lookup, and the finally block releases
		// it even when retrieveContentHeader throws IOException.
		contentManager.lock();
		try {
			for (ContentId id : contentManager.getContentIds()) {
				if (contentManager.isShared(id)) sharedContent.add(contentManager.retrieveContentHeader(id));
			}
			return sharedContent;
		} finally {
			contentManager.unlock();
		}
	}

	/**
	 * Just log the received event.
	 * @param event the received event
	 */
	private void logReceivedEvent(Event event) {
		logger().info("Received event: " + event);
	}

}
