package edu.mit.media.ie.shair.middleware.common;

/**
 * The tag of a content header that holds no properties yet.
 * Merging it gives the other tag, and every empty tag equals every other.
 */
public class EmptyTag implements Tag {
  private static final long serialVersionUID = 3914226415043185307L;

  @Override
  public Tag merge(Tag tag) {
    return tag;
  }

  /**
   * A constant hash is required because every EmptyTag equals every other.
   */
  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof EmptyTag;
  }
}
