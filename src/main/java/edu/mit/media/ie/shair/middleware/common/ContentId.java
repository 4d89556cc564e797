package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Object that represents a piece of content. Content is identified by an id produced by the Peer that
 * has created the content and it should be unique for that peer. It's never referenced to just by id,
 * but always with its creator Peer.
 * 
 * This class is immutable.
 */
public final class ContentId implements Serializable {
  private static final long serialVersionUID = 1204154267555635750L;

  /**
   * The Peer that created this content. Together with the local Id, uniquely identifies a content.
   */
  private final Peer creator;
  
  /**
   * A String that uniquely identifies the content by the creating peer
   */
  private final String contentId;

  public ContentId(String id, Peer creator) {
    // Both parts are required because equality and hashing use the pair; null for either throws
    // NullPointerException here.
    this.contentId = Preconditions.checkNotNull(id);
    this.creator = Preconditions.checkNotNull(creator);
  }
  
  public String getId() {
    return contentId;
  }

  public Peer getCreator() {
    return creator;
  }
  
  public String toString() {
    return "[" + contentId + " by " + creator + "]";
  }

  /**
   * Hash combines id then creator, so two ids equal under equals always hash alike; the null
   * branches cannot trigger after construction.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
    result = prime * result + ((creator == null) ? 0 : creator.hashCode());
    return result;
  }

  /**
   * Two content ids are equals if their creating peer and content id is the same.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof ContentId)) {
      return super.equals(obj);
    } else {
      ContentId other = (ContentId) obj;
      // The constructor rejects nulls, so this guard never returns false for a built instance.
      if(contentId == null || creator == null) return false;
      return contentId.equals(other.contentId) && creator.equals(other.creator);
    }
  }
  
  
}
