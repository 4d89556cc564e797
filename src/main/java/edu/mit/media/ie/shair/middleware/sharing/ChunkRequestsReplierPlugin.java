/*
 * Answers a chunk request from another peer: it compares the request's checksum with the stored
 * content header, reads the chunk, sends it back to the sender in a response message, and then
 * increments a score property. The content manager and the property manager are each locked only
 * around their own reads and writes. The network send happens between the two locked sections.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.base.Objects;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.io.Serializable;

/**
 * @see ChunkRequestMessage
 */
@Singleton
public class ChunkRequestsReplierPlugin extends
		AbstractMessageReceiverPlugin<ChunkRequestMessage> {

	/**
	 * The score starts from 0 when the property is unset or is not an Integer.
	 */
	private static final String SCORE_PROPERTY = "score";
	private PropertyManagerPlugin propertyManager;
	private ContentManagerPlugin contentManager;
	private NetworkDriver network;

	@Inject
	public ChunkRequestsReplierPlugin(EventBus bus, Peer localPeer,
			NetworkDriver network, ContentManagerPlugin contentManager,
			PropertyManagerPlugin propertyManager) {
		super(bus, localPeer);
		this.propertyManager = propertyManager;
		this.contentManager = contentManager;
		this.network = network;
	}

	@Override
	public void messageReceived(Peer from, ChunkRequestMessage message)
			throws IOException {
		ChunkRequest chunkRequest = message.getChunkRequest();
		Chunk chunk = null;
		contentManager.lock();
		try {
			ContentHeader header = contentManager
					.retrieveContentHeader(chunkRequest.getContentId());
			// Objects.equal treats two nulls as equal. A mismatch throws out of the method after
			// the finally block unlocks, so no response is sent and the score is not changed.
			if (!Objects.equal(header.getCheckSum(), chunkRequest.getChecksum())) {
				throw new DataAccessException("Bad checksum");
			}
			chunk = contentManager.retrieveChunk(chunkRequest.getContentId(),
					chunkRequest.getChunkIndex());
			logger().warn(
					getLocalPeer() + ": Sending to " + from
							+ " a response for " + chunk.getContentId() + "/"
							+ chunk.getChunkNumber() + "/"
							+ header.getTransferStatus().getChunksCompleted().length);

		} finally {
			contentManager.unlock();
		}
		// The send happens after the content lock is released, so network I/O does not hold it.
		network.sendToOne(from, new ChunkResponseMessage(chunk));

		propertyManager.lock();
		try {
			Serializable scoreProperty = propertyManager
					.getProperty(SCORE_PROPERTY);
			int score = 0;
			if (scoreProperty instanceof Integer) {
				score = (Integer) scoreProperty;
			}
			// Example: a stored score of 4 becomes 5, and with no stored score the first reply
			// stores 1.
			score++;
			propertyManager.setProperty(SCORE_PROPERTY, score);
		} finally {
			propertyManager.unlock();
		}
	}

}
