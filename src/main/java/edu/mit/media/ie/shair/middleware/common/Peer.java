package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.io.Serializable;

/**
 * This class represents an object for a peer.
 * A peer created without an id gets the id "UNKNOWN".
 * 
 */
public final class Peer implements Serializable {

  /**
   * This is the serialVersionUID for this class. Make sure to update it for
   * subsequent versions if the definition of Peer changes.
   */
  private static final long serialVersionUID = 8033581028408522767L;
  /**
   * This is a globally unique identifier for this peer.
   */
  private final String peerId;

  public Peer(String id) {
    peerId = Preconditions.checkNotNull(id);
  }

  /**
   * Guice uses this no-argument constructor; every peer made this way shares the id "UNKNOWN" and
   * is equal to all others like it.
   */
  @Inject
  public Peer() {
    this.peerId = "UNKNOWN";
  }

  /**
   * Returns the id that identifies this peer.
   */
  public String getPeerId() {
    return peerId;
  }

  @Override
  public int hashCode() {
    return peerId.hashCode();
  }

  /**
   * Two peers are considered equal if their id is equal.
   */
  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (this == obj) {
      // Same object
      result = true;
    } else {
      // Try compare objects
      if (obj == null || getClass() != obj.getClass()) {
        result = false;
      } else {
        Peer other = (Peer) obj;
        result = peerId.equals(other.peerId);
      }
    }
    return result;
    
  }

  /**
   * Returns a unique, user-readable identifier for this peer.
   */
  public String toString() {
    return "[Peer " + peerId + "]";
  }
}
