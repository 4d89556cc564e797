package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifier of a message exchanged between peers.
 *
 * It contains the Id of a message, also plus the timestamp of when it was created. This id can
 * be used to identify duplicate messages.
 * 
 */
public final class MessageId implements Serializable {

  private static final long serialVersionUID = 8884884718837117906L;
  /**
   * Identity is a hash of a random UUID plus creation time, so two separately created ids
   * practically never match, while a deserialized copy equals its original.
   */
  private final int id = UUID.randomUUID().hashCode();
  private final long timestamp = System.currentTimeMillis();
  
 /**
  * Package-private, so only classes in this package create new ids.
  */
 MessageId() {
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof MessageId)) {
      return super.equals(obj);
    } else {
      MessageId other = (MessageId) obj;
      return id == other.id && timestamp == other.timestamp;
    }
  }

  @Override
  public String toString() {
    return "[MessageId " + id + "/" + timestamp + "]";
  }
}
