/*
 * Handles availability and unavailability notices from other peers and keeps the shared
 * RemoteResources in step with them. Each advertised header is first recorded against its sender.
 * Headers the content manager does not ignore are then reconciled with local storage under the
 * content manager lock: an existing local header takes on the remote tag when the tags differ, and
 * a missing one is stored with a fresh transfer status and then shared. Unavailability notices and
 * lost-peer events only remove entries from RemoteResources. Every access to RemoteResources
 * synchronizes on that object, which is the same monitor its synchronized methods use.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;

/**
 * Handles the notifications of resources being available (or not)
 * and records them in the remote resources.
 */
@Singleton
public class RemoteResourceAvailabilityPlugin extends AbstractMessageReceiverPlugin<RawMessage> {

    /**
     * Shared per-peer record of advertised headers, also updated by lostPeerEvent on the event
     * bus.
     */
    private RemoteResources remoteContent;
    private ContentManagerPlugin contentManager;

    @Inject
    public RemoteResourceAvailabilityPlugin(EventBus bus, Peer localPeer, RemoteResources remoteContent, ContentManagerPlugin contentManager) {
        super(bus, localPeer);
        this.remoteContent = remoteContent;
        this.contentManager = contentManager;
    }

    @Override
    public void messageReceived(Peer from, RawMessage message) throws IOException {
        // Messages of any other type fall through both branches and are dropped without a log
        // entry.
        if(message instanceof ResourceAvailableMessage) {
            messageAvailableReceived(from, (ResourceAvailableMessage) message);
        } else if (message instanceof ResourceUnavailableMessage) {
            messageUnavailableReceived(from, (ResourceUnavailableMessage) message);
        }
    }

    private void messageAvailableReceived(Peer from, ResourceAvailableMessage message) {
        for(ContentHeader remoteHeader : message.getContentHeaders()) {
            logger().warn(getLocalPeer() + ": Received from " + from + " availability for " + remoteHeader.getContentId());
            // The header is recorded before the ignore check, so even ignored content is listed as
            // available from this peer.
            synchronized (remoteContent) {
                remoteContent.putContent(from, remoteHeader);
            }
            // Don't save the header if we're ignoring it.
            if(contentManager.isIgnored(remoteHeader))
                continue;

            contentManager.lock();
            try {
                // When the header is missing locally, the catch below stores it; a continue inside
                // the catch still runs finally, so the lock is released on every path.
                ContentHeader localHeader = contentManager.retrieveContentHeader(remoteHeader.getContentId());
                mergeRemoteHeaderToLocalHeaderIfNeeded(localHeader, remoteHeader);
            } catch (IOException e) {
                try {
                    // This means that the header isn't in local storage.
                    // Store the remote header with a fresh transfer status, then share it.
                    contentManager.storeContentHeader(remoteHeader.updateTransferStatus(new TransferStatus(remoteHeader.getTransferStatus().getChunkSize(), remoteHeader.getContentSize())));
                    contentManager.shareContent(remoteHeader.getContentId());
               } catch (IOException e1) {
                    logger().error("Unable to write content header!");
                    // A failed write skips only this header; later headers in the same message
                    // are still recorded and stored.
                    continue;
                }
            } finally {
                contentManager.unlock();
            }
        }
    }

    /**
     * Nothing is written when either header is null or the tags are already equal; a failed store
     * during the merge is logged and not rethrown.
     */
    private void mergeRemoteHeaderToLocalHeaderIfNeeded(ContentHeader localHeader, ContentHeader remoteHeader) throws IOException {
        if(localHeader != null &&
                remoteHeader != null &&
                !localHeader.getTag().equals(remoteHeader.getTag())) {
            try {
                contentManager.storeContentHeader(localHeader.mergeTag(remoteHeader.getTag()));
            } catch (IOException e) {
                // A failed merge is only logged.
                logger().debug("Trouble merging content header...");
            }
        }
    }

    /**
     * Only the sender's entry for each content id is removed; other peers that advertised the same
     * content keep theirs.
     */
    private void messageUnavailableReceived(Peer from, ResourceUnavailableMessage message) {
        for(ContentHeader header : message.getContentHeaders()) {
            logger().warn(getLocalPeer() + ": Received from " + from + " unavailability for " + header.getContentId());
            synchronized (remoteContent) {
                remoteContent.removeContent(from, header.getContentId());
            }
        }
    }

    /**
     * Remove peer from map
     */
    @Subscribe
    public void lostPeerEvent(LostPeerEvent event) {
        logger().info("Received event: " + event);
        // Drops every header the lost peer had advertised in a single call.
        synchronized (remoteContent) {
            remoteContent.removePeer(event.getPeer());
        }
    }
}
