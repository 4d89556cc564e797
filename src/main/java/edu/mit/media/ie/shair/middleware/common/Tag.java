/*
 * Declares a serializable value that can be combined with another tag.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;

public interface Tag extends Serializable {
  Tag merge(Tag tag);
}
