package edu.mit.media.ie.shair.middleware.sharing;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import java.io.IOException;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * This test covers the case where the header is stored but the data is missing, as it is after the
 * first chunk request has gone out.
 */
public class ReceiveChunkPluginTest extends AbstractShAirPluginTest {

    @Test
    public void chunkResponseMessageReceivedTest() throws IOException {
        ContentId cid = new ContentId("content", peer);
        String data = "DATA";

        // Add the bus, so we can test stuff.
        net.addEventBus(bus);
        // The plugin is not kept in a variable. It is expected to register itself with the bus
        // through its superclass, and that is the only way it receives the message.
        new ReceiveChunkPlugin(bus, peer, dm);

        // Write content...
        ContentHeader header = dm.storeContent(cid, data);

        // The chunk is read out before the content is deleted, so the test has real bytes to send
        // and to compare against afterwards.
        Chunk chunk = dm.retrieveChunk(cid, 0);

        // Delete content...
        dm.deleteContent(cid);

        // Build chunk response message
        ChunkResponseMessage message = new ChunkResponseMessage(chunk);

        // The content must be gone now
        Assert.assertFalse(dm.contentExists(cid));

        // Write out the content header as if this is not the first chunk
        dm.storeContentHeader(header.updateTransferStatus(new TransferStatus(header.getTransferStatus().getChunkSize(), header.getContentSize())));
        // The header is stored again with a fresh transfer status, so no chunk is marked as held
        // and the received chunk will be written.
        Assert.assertTrue(dm.contentExists(cid));

        Peer peer2 = new Peer("peer2");
        VirtualNetworkDriver net2 = new VirtualNetworkDriver(peer2);
        net2.start();
        net.addNearbyNetwork(net2);
        net2.addNearbyNetwork(net);
        // This call has to come after the two networks are linked both ways, or the message has no
        // route to the local peer.
        net2.sendToOne(peer, message);

        // Test that it has gotten the chunk...
        Chunk chunkNew = dm.retrieveChunk(cid, 0);
        // This assertion only passes if the handler accepted chunk 0 as being in range and not yet
        // held.
        Assert.assertEquals(chunkNew, chunk);
    }
}
