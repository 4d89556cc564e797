/*
 * Checks the chunk bookkeeping of TransferStatus with 64-byte chunks over 252 bytes, which gives
 * four chunks where the last holds only 60 bytes.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class TransferStatusTest {
  
  @Test
  public void createTransferStatusFromChunkSizeAndCompletedAndSize() {
    boolean[] chunks = new boolean[4];
    chunks[3] = true;
    // Only the short last chunk is done: 1 x 64 = 64, minus the overshoot 4 x 64 - 252 = 4, gives
    // 60 transferred bytes.
    TransferStatus status = new TransferStatus(64, chunks, 252L);
    Assert.assertEquals(Arrays.asList(status.getChunksCompleted()), Arrays.asList(new boolean[] {false, false, false, true}));
    Assert.assertEquals(status.getChunkSize(), 64);
    Assert.assertTrue(Math.abs(status.getPercentageCompleted() - 60D / 252D) < 0.0001,
        "expected: " + (60D / 252D) + " but was: " + status.getPercentageCompleted());
    Assert.assertEquals(status.getTotalBytes(), 252L);
    Assert.assertEquals(status.getTransferredBytes(), 60L);
  }
  
  @Test
  public void createTransferStatusFromChunkSizeAndLength() {
    TransferStatus status = new TransferStatus(64, 252L);
    // ceil(252 / 64) = 4 chunks, all pending, with zero bytes and zero percent.
    Assert.assertEquals(Arrays.asList(status.getChunksCompleted()), Arrays.asList(new boolean[] {false, false, false, false}));
    Assert.assertEquals(status.getChunkSize(), 64);
    Assert.assertEquals(Double.valueOf(status.getPercentageCompleted()), Double.valueOf(0D));
    Assert.assertEquals(status.getTotalBytes(), 252L);
    Assert.assertEquals(status.getTransferredBytes(), 0L);
  }
  
  @Test
  public void createTransferStatusFromExistingStatusPlusChunk() {
    boolean[] chunks = new boolean[4];
    chunks[1] = true;
    TransferStatus mockStatus = new TransferStatus(64, chunks, 252L);
    
    // Adds chunk 3 to a status that already has chunk 1; the base keeps its own array, and the
    // result counts 2 x 64 - 4 = 124 bytes.
    TransferStatus status = new TransferStatus(mockStatus, 3);
    Assert.assertEquals(Arrays.asList(status.getChunksCompleted()), Arrays.asList(new boolean[] {false, true, false, true}));
    Assert.assertEquals(status.getChunkSize(), 64);
    // Compared within a tolerance because the percentage comes from a double division.
    Assert.assertTrue(Math.abs(status.getPercentageCompleted() - 124D / 252D) < 0.0001,
        "expected: " + (124D / 252D) + " but was: " + status.getPercentageCompleted());
    Assert.assertEquals(status.getTotalBytes(), 252L);
    Assert.assertEquals(status.getTransferredBytes(), 124L);
  }

}
