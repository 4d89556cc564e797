/*
 * Checks that a Chunk built with the five-argument constructor returns the same content id, data,
 * chunk number and checksum through its getters.
 */
package edu.mit.media.ie.shair.middleware.content;

import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.EmptyTag;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ChunkTest {
    @Test
    public void createChunk() {
        final ContentId ci = new ContentId("content", new Peer("peer"));
        final byte[] bytes = new byte[]{1, 2, 3, 4, 5, 6};
        final int chunkNumber = 4;
        final String contentChecksum = "abcdeabcde";
        // The tag passed here is not checked by any assertion below.
        final Chunk chunk = new Chunk(ci, bytes, chunkNumber, contentChecksum, new EmptyTag());
        Assert.assertEquals(chunk.getContentId(), ci);
        // Arrays.equals compares the byte contents, so this holds whether or not getData returns
        // the same array instance.
        Assert.assertTrue(Arrays.equals(chunk.getData(), bytes));
        Assert.assertEquals(chunk.getChunkNumber(), chunkNumber);
        Assert.assertEquals(chunk.getChecksum(), contentChecksum);
    }
}
