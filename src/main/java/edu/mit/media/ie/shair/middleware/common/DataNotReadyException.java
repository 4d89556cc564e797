package edu.mit.media.ie.shair.middleware.common;

/**
 * Exception thrown when a content cannot be read because it hasn't been received yet or
 * its chunks has failed its checksum test.
 */
public class DataNotReadyException extends Exception {

  private static final long serialVersionUID = -3107198115703452838L;
  private final TransferStatus status;

  /**
   * The status is stored as given and may be null.
   */
  public DataNotReadyException(TransferStatus status) {
    this.status = status;
  }
  
  public TransferStatus getTransferStatus() {
    return status;
  }
}
