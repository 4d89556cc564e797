package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * This is the base class for all messages exchanged between peers.
 * It only contains the Id.
 * 
 */
public class RawMessage implements Serializable {

  private static final long serialVersionUID = -1708895461037516470L;
  private final MessageId messageId = new MessageId();

  public MessageId getMessageId() {
    return messageId;
  }

  @Override
  public int hashCode() {
    // Hash depends only on the message id; subclass fields are ignored.
    return 31 + ((messageId == null) ? 0 : messageId.hashCode());
  }

  /**
   * Equality comparison for raw messages is done only by comparing the messageId
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof RawMessage)) {
      return super.equals(obj);
    } else {
     
      RawMessage other = (RawMessage) obj;
      return messageId.equals(other.messageId);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Reflection lists only the runtime class's own declared fields, so inherited fields such as
    // the message id are left out; unreadable fields are skipped silently.
    sb.append("[" + this.getClass().getSimpleName());
    for (Field field : this.getClass().getDeclaredFields()) {
      field.setAccessible(true);
      Object value;
      try {
        value = field.get(this);
        sb.append(" " + field.getName() + "=" + value);
      } catch (IllegalArgumentException | IllegalAccessException e) {
        // Ignore field
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
