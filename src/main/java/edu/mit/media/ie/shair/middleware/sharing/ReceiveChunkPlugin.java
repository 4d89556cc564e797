/*
 * Receives chunk response messages and stores each carried chunk in local content storage. A chunk
 * is skipped when its number falls outside the content's chunk range or when the local transfer
 * status already records it. The header lookup, the range check and the write all happen while the
 * content manager is locked, so they see one consistent state. The finally block releases that
 * lock even when the header lookup throws.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;

/**
 * Writes out the received chunk.
 */
@Singleton
public class ReceiveChunkPlugin extends AbstractMessageReceiverPlugin<ChunkResponseMessage> {

    /**
     * Shared content manager whose lock guards header reads and chunk writes.
     */
    private ContentManagerPlugin contentManager;

    @Inject
    public ReceiveChunkPlugin(EventBus bus, Peer localPeer, ContentManagerPlugin contentManager) {
        super(bus, localPeer);
        this.contentManager = contentManager;
    }

    @Override
    public void messageReceived(Peer from, ChunkResponseMessage message) throws IOException {
        // Receive the chunk
        Chunk chunk = message.getChunk();

        // Write the message
        contentManager.lock();
        // An IOException from retrieveContentHeader or storeChunk reaches the caller only after
        // the finally block has unlocked.
        try {
            // Get the header
            ContentHeader header = contentManager.retrieveContentHeader(chunk.getContentId());

            // Ignore chunks that lie outside of the content.
            if(chunk.getChunkNumber() < 0 || chunk.getChunkNumber() >= header.getTransferStatus().getChunksCompleted().length) {
                // Valid numbers run from 0 to length minus one of the completed-chunk array; with
                // 4 entries, chunk -1 or chunk 4 ends here.
                logger().warn(getLocalPeer() + ": Ignoring chunk from " + from + " out of range: " + chunk.getContentId() + "/" + chunk.getChunkNumber());
                return;
            }

            // Only write if we don't have the chunk.
            if(!header.getTransferStatus().haveChunk(chunk.getChunkNumber())) {
                logger().warn(getLocalPeer() + ": Writing content from " + from + ": " + chunk.getContentId() + "/" + chunk.getChunkNumber() + "/" + header.getTransferStatus().getChunksCompleted().length);
                // Because of the haveChunk check above, a duplicate delivery of a chunk already
                // held is never written again.
                contentManager.storeChunk(chunk);
            }
        } finally {
            contentManager.unlock();
        }
    }

}
