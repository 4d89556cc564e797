/*
 * Serializable predicate that decides whether a content header matches.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;

public interface ContentFilter extends Serializable {

	boolean match(ContentHeader header);

}
