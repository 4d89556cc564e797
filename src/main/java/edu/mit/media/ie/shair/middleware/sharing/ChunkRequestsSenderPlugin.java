/*
 * On each tick while the network is started, picks at most one chunk to ask each known peer for
 * and sends it as a request message. Candidates are chunks that the peer's remote header shows it
 * has and that local content still being transferred, and not ignored, lacks. They must also be in
 * the shared wanted set and not already pending with that peer. Each sent request is recorded as
 * pending for its peer. A peer that already holds chunkRequestsPerPeer pending requests is
 * skipped. The content manager lock is held for a whole round over all peers.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@Singleton
public class ChunkRequestsSenderPlugin extends AbstractLoggableEventExchanger {

	/**
	 * This cap on pending requests per peer can be replaced through setChunkRequestsPerPeer.
	 */
	private static final int DEFAULT_CHUNK_REQUESTS_PER_PEER = 3;
	private NetworkDriver network;
	private ContentManagerPlugin contentManager;
	private RemoteResources remoteContent;
	private RequestedChunkRequests pendingChunkRequests;
	private ChunkRequests chunkRequests;
	private int chunkRequestsPerPeer;
	private Random random;

	@Inject
	public ChunkRequestsSenderPlugin(EventBus bus, Peer localPeer,
			NetworkDriver network, ContentManagerPlugin contentManager,
			RequestedChunkRequests pendingChunkRequests,
			RemoteResources remoteContent, ChunkRequests chunkRequests) {
		super(bus, localPeer);
		this.network = network;
		this.contentManager = contentManager;
		this.remoteContent = remoteContent;
		this.pendingChunkRequests = pendingChunkRequests;
		this.chunkRequests = chunkRequests;
		chunkRequestsPerPeer = DEFAULT_CHUNK_REQUESTS_PER_PEER;
		this.random = new Random();
	}

	@Subscribe
	public synchronized void tickEvent(TickEvent event) {
		// Ticks that arrive while the network is stopped produce no requests.
		if (network.isStarted()) {
			generateAndSendChunkRequests();
		}
	}

	public synchronized void generateAndSendChunkRequests() {
		contentManager.lock();
		try {
			logger().debug("Trying to generate requests on peer " + getLocalPeer());
			for (Peer peer : network.getPeers()) {
				List<ChunkRequest> requests = findPossibleChunkRequests(peer);

				// Exactly one candidate, chosen at random, is sent to each peer per round.
				if (!requests.isEmpty()) {
					sendChunkRequest(peer,
							requests.get(random.nextInt(requests.size())));
				} else {
					logger().debug(
							"No requests found on " + getLocalPeer() + " for "
									+ peer);
				}
			}
		} finally {
			contentManager.unlock();
		}
	}

	public synchronized List<ChunkRequest> findPossibleChunkRequests(Peer peer) {
		List<ChunkRequest> possibleRequests;
		synchronized (pendingChunkRequests) {
			// With the default cap of 3, a peer that already has 3 pending requests gets an empty
			// immutable list, and nothing is sent to it this round.
			if (pendingChunkRequests.get(peer).size() >= chunkRequestsPerPeer) {
				logger().debug(
						"Exceeded number of requests " + getLocalPeer()
								+ " for " + peer);
				return ImmutableList.of();
			}
		}

		possibleRequests = findAllChunkRequests(peer);
		synchronized (chunkRequests) {
			// Iterates over a copy because entries are removed from possibleRequests. Only
			// requests that are also present in the shared wanted set are kept.
			for (ChunkRequest request : new ArrayList<>(possibleRequests)) {
				if (!chunkRequests.contains(request)) {
					possibleRequests.remove(request);
				}
			}
		}
		// Drops requests already pending with this peer, so the same chunk is not asked of it
		// twice. The same chunk may still be pending with another peer.
		possibleRequests.removeAll(pendingChunkRequests.get(peer));
		return possibleRequests;
	}

	private List<ChunkRequest> findAllChunkRequests(Peer peer) {
		List<ChunkRequest> possibleRequests = new ArrayList<>();
		synchronized (remoteContent) {
			for (ContentHeader remoteHeader : remoteContent
					.getContentHeaders(peer)) {
				try {
					ContentHeader localHeader = contentManager
							.retrieveContentHeader(remoteHeader.getContentId());

					if (localHeader.isBeingTransferred()
							&& !contentManager.isIgnored(localHeader)) {
						// Example: with 4 local chunks where the local copy has 0 and 2 and the
						// remote has 1 and 2, only chunk 1 yields a request.
						for (int i = 0; i < localHeader.getTransferStatus()
								.getChunksCompleted().length; i++) {
							if (!localHeader.getTransferStatus()
									.haveChunk(i)
									&& remoteHeader.getTransferStatus()
											.haveChunk(i)) {
								// The request carries the remote header's checksum, which the
								// replier compares against its own stored header.
								possibleRequests.add(new ChunkRequest(
										remoteHeader.getContentId(), i,
										remoteHeader.getCheckSum()));
							}
						}
					}
				} catch (IOException e) {
					/* Content whose local header can't be retrieved is skipped */
				}
			}
			return possibleRequests;
		}
	}

	public synchronized void sendChunkRequest(Peer peer, ChunkRequest request) {
		logger().debug(
				getLocalPeer() + ": Sending to " + peer + " a REQUEST: "
						+ request);
		// The request is recorded before sending, so the per-peer cap and the duplicate filter
		// count it in later rounds.
		pendingChunkRequests.put(peer, request);
		network.sendToOne(peer, new ChunkRequestMessage(request));
	}

	public synchronized void setChunkRequestsPerPeer(int chunkRequestsPerPeer) {
		this.chunkRequestsPerPeer = chunkRequestsPerPeer;
	}
}
