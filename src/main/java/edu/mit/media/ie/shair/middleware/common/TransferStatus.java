package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a status of a content transfer. It is immutable.
 */
public final class TransferStatus implements Serializable {
  private static final long serialVersionUID = 465416098199658264L;
  private final int chunkSize;
  private final boolean[] chunksCompleted;
  private final double percentageCompleted;
  private final long transferredBytes;
  private final long totalBytes;

  public TransferStatus(int chunkSize, boolean[] chunksCompleted, long totalBytes) {
    super();
    this.chunkSize = chunkSize;
    // Cloned so the caller cannot change the status afterwards. An empty array makes the
    // transferred-bytes calculation throw.
    this.chunksCompleted = chunksCompleted.clone();
    this.totalBytes = totalBytes;
    this.transferredBytes = calculateTransferredBytes();
    this.percentageCompleted = calculatePercentageCompleted();
  }
  
  public TransferStatus(int chunkSize, long totalBytes, boolean completed) {
    super();
    this.chunkSize = chunkSize;
    // Chunk count rounds up: 252 bytes at 64 per chunk gives 4 chunks, the last one 60 bytes long.
    this.chunksCompleted = new boolean[(int) Math.ceil((double) totalBytes / chunkSize)];
    this.totalBytes = totalBytes;
    if(!completed) {
      this.percentageCompleted = 0;
      this.transferredBytes = 0;
      Arrays.fill(chunksCompleted, false);
    } else {
      this.percentageCompleted = 1;
      this.transferredBytes = totalBytes;
      Arrays.fill(chunksCompleted, true);
    }
  }
  
  /**
   * Constructs an object representing a status where all chunks have not yet been received. This is useful to keep
   * track of the total content size.
   * @param chunkSize the size of a chunk
   * @param totalBytes the total size of the content
   */
  public TransferStatus(int chunkSize, long totalBytes) {
    super();
    this.chunkSize = chunkSize;
    this.chunksCompleted = new boolean[(int) Math.ceil((double) totalBytes / chunkSize)];
    this.percentageCompleted = 0;
    this.transferredBytes = 0;
    this.totalBytes = totalBytes;
  }
  
  /**
   * Constructs and object that contains an updated status using an existing one and the index of a completed chunk that was not in the original object.
   * No data integrity verification takes place. 
   * @param base the original transferStatus on top of which the chunk is added
   * @param chunkIndex the index of the completed chunk
   */
  public TransferStatus(TransferStatus base, int chunkIndex) {
    // Returns a new status; base is not changed, because the getter gives back a copy.
    super();
    Preconditions.checkNotNull(base);
    this.chunkSize = base.chunkSize;
    this.totalBytes = base.getTotalBytes();
    
    boolean[] newChunksCompleted = base.getChunksCompleted();
    // Setting a chunk that is already complete is allowed and leaves the totals the same.
    if(chunkIndex < 0 || chunkIndex >= newChunksCompleted.length) throw new IndexOutOfBoundsException();
    newChunksCompleted[chunkIndex] = true;
    this.chunksCompleted = newChunksCompleted;
    this.transferredBytes = calculateTransferredBytes();
    this.percentageCompleted = calculatePercentageCompleted();
  }

  private long calculateTransferredBytes() {
    int completedChunks = 0;
    for(boolean c : chunksCompleted) if(c) completedChunks++;
    // Multiplied in long to avoid int overflow.
    long newTransferredBytes = (long) chunkSize * completedChunks;
    // The last chunk may be shorter than chunkSize
    if(chunksCompleted[chunksCompleted.length - 1] == true) {
      // Subtracts the padding of the last chunk. Example: 4 chunks of 64 and 252 total gives
      // padding 256-252=4, so chunks 1 and 3 give 128-4=124.
      newTransferredBytes = 
          newTransferredBytes - 
          ((long) chunksCompleted.length * chunkSize - totalBytes);
    }
    return newTransferredBytes;
  }
  
  private double calculatePercentageCompleted() {
    // With totalBytes of 0, the 0/0 division gives NaN.
    return (double) transferredBytes / (double) totalBytes ;
  }
  
  public int getChunkSize() {
    return chunkSize;
  }

  public boolean[] getChunksCompleted() {
    return chunksCompleted.clone();
  }

  public double getPercentageCompleted() {
    return percentageCompleted;
  }

  public long getTransferredBytes() {
    return transferredBytes;
  }

  public long getTotalBytes() {
    return totalBytes;
  }
  
  public boolean isCompleted() {
    return transferredBytes == totalBytes;
  }

  public boolean haveChunk(int index) {
    // The index is not checked here, so an index outside the array throws
    // ArrayIndexOutOfBoundsException.
    return chunksCompleted[index];
  }

  @Override
  public int hashCode() {
    // Uses every field that equals compares, so equal statuses hash alike.
    return chunkSize + Arrays.hashCode(chunksCompleted) + (int) (percentageCompleted * Integer.MIN_VALUE)
        + (int) totalBytes + (int) transferredBytes;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof TransferStatus)) {
      return super.equals(obj);
    } else {
      TransferStatus other = (TransferStatus) obj;
      return chunkSize == other.chunkSize && 
          Arrays.equals(chunksCompleted, other.chunksCompleted) &&
          percentageCompleted == other.percentageCompleted &&
          totalBytes == other.totalBytes &&
          transferredBytes == other.transferredBytes;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[" + transferredBytes + "/" + totalBytes + " (" + percentageCompleted + ") chunksize=");
    sb.append(chunkSize + " chunks=");
    for(boolean b: chunksCompleted) {
      sb.append(b ? "1" : "0");
    }
    sb.append("]");
    return sb.toString();
  }
}
