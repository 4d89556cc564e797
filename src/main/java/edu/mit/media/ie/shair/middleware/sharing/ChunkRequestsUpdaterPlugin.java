/*
 * Keeps two shared collections in step with content and network events: the set of chunk requests
 * still wanted, and the per-peer requests already sent and pending. Added or updated content adds
 * every missing chunk of content being transferred to the wanted set. It then drops wanted
 * requests for chunks now complete, and drops pending requests that are no longer wanted. Removed
 * content clears both collections for that content. A lost peer loses its pending requests, and a
 * stopped network loses all of them. A resource-unavailable message from a peer drops that peer's
 * pending requests for the listed contents.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class ChunkRequestsUpdaterPlugin extends
		AbstractMessageReceiverPlugin<RawMessage> {

	private RequestedChunkRequests requestedChunkRequests;
	private ChunkRequests chunkRequests;

	@Inject
	public ChunkRequestsUpdaterPlugin(EventBus bus, Peer localPeer,
			RequestedChunkRequests requestedChunkRequests,
			ChunkRequests chunkRequests

	) {
		super(bus, localPeer);

		this.requestedChunkRequests = requestedChunkRequests;
		this.chunkRequests = chunkRequests;
	}

	@Subscribe
	public synchronized void lostPeerEvent(LostPeerEvent event) {
		logReceivedEvent(event);
		// Only the lost peer's pending requests are removed. The wanted set is untouched, so the
		// sender can still ask another peer for those chunks.
		requestedChunkRequests.removeAll(event.getPeer());
	}

	@Subscribe
	public synchronized void networkStoppedEvent(NetworkStoppedEvent event) {
		logReceivedEvent(event);
		// All pending requests are dropped, while the wanted requests are kept.
		requestedChunkRequests.clear();
	}

	@Subscribe
	public void addedContentEvent(AddedContentEvent event) {
		logReceivedEvent(event);
		// Added and updated content share one path that refreshes the wanted requests for that
		// header.
		updateRequestedChunkRequestsForHeader(event.getContentHeader());
	}

	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		logReceivedEvent(event);
		updateRequestedChunkRequestsForHeader(event.getContentHeader());
	}

	@Subscribe
	public void removedContentEvent(RemovedContentEvent event) {
		logReceivedEvent(event);
		removeRequestedChunkRequestsForHeader(event.getContentHeader());
	}

	@Override
	public void messageReceived(Peer from, RawMessage message)
			throws IOException {
		// Other raw message types received here are ignored.
		if (message instanceof ResourceUnavailableMessage) {
			ResourceUnavailableMessage contentUnavailableMessage = (ResourceUnavailableMessage) message;

			Set<ChunkRequest> pendingRequests = requestedChunkRequests
					.get(from);
			// For each request pending with the sender, one matching content id in the message is
			// enough to remove it. The break stops checking the remaining headers.
			for (ChunkRequest pendingRequest : pendingRequests) {
				for (ContentHeader header : contentUnavailableMessage
						.getContentHeaders()) {
					if (header.getContentId().equals(
							pendingRequest.getContentId())) {
						requestedChunkRequests.remove(from, pendingRequest);
						break;
					}
				}
			}
		}
	}

	private void updateRequestedChunkRequestsForHeader(
			ContentHeader updatedHeader) {
		synchronized (chunkRequests) {
			/*
			 * Add all the currently missing chunks of the content which we
			 * want to transfer
			 */
			if (updatedHeader.getCheckSum() != null
					&& updatedHeader.isBeingTransferred()) {
				for (int i = 0; i < updatedHeader.getTransferStatus()
						.getChunksCompleted().length; i++) {
					if (!updatedHeader.getTransferStatus().haveChunk(i)) {
						chunkRequests.add(new ChunkRequest(updatedHeader
								.getContentId(), i, updatedHeader.getCheckSum()));
					}
				}
			}

			/*
			 * Remove all the requests that target the provided content header
			 * but for which we have already downloaded the corresponding chunk
			 */
			for (ChunkRequest request : new HashSet<>(chunkRequests)) {
				// Example: if chunks completed is [true, false] for this content, the wanted
				// request for chunk 0 is removed and the one for chunk 1 is kept.
				if (request.getContentId().equals(
						updatedHeader.getContentId())
						&& updatedHeader.getTransferStatus()
								.getChunksCompleted()[request.getChunkIndex()]) {
					chunkRequests.remove(request);
				}
			}

			/*
			 * Remove all the requests that are pending but which are no longer
			 * to be made
			 */
			synchronized (requestedChunkRequests) {
				// Pending entries for any content, not just this header, are dropped once their
				// request is no longer wanted. The wanted-set lock is taken before the pending
				// lock here, the same order as in removeRequestedChunkRequestsForHeader.
				for (Map.Entry<Peer, ChunkRequest> entry : new HashSet<>(
						requestedChunkRequests.entries())) {
					if (!chunkRequests.contains(entry.getValue())) {
						requestedChunkRequests.remove(entry.getKey(),
								entry.getValue());
					}
				}
			}
		}
	}

	private void removeRequestedChunkRequestsForHeader(
			ContentHeader removedHeader) {
		synchronized (chunkRequests) {
			synchronized (requestedChunkRequests) {

				/* Remove all the requests that are going to be made */
				for (ChunkRequest request : new HashSet<>(chunkRequests)) {
					if (request
							.getContentId()
							.equals(removedHeader.getContentId())) {
						chunkRequests.remove(request);
					}
				}

				/* Remove all the requests already pending */
				for (Map.Entry<Peer, ChunkRequest> entry : new HashSet<>(
						requestedChunkRequests.entries())) {
					if (entry.getValue().getContentId()
							.equals(removedHeader.getContentId())) {
						requestedChunkRequests.remove(entry.getKey(),
								entry.getValue());
					}
				}
			}
		}
	}

	/**
	 * Logs each handled event at info level.
	 */
	private void logReceivedEvent(Event event) {
		logger().info("Received event: " + event);
	}

}
