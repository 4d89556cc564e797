/*
 * Marks content as unshared; the header is held and exposed by ContentEvent.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class UnsharedContentEvent extends ContentEvent {

	public UnsharedContentEvent(ContentHeader contentHeader) {
		super(contentHeader);
	}

}
