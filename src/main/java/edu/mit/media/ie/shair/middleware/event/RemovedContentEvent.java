/*
 * Marks content as removed; the header is held and exposed by ContentEvent.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class RemovedContentEvent extends ContentEvent {

	public RemovedContentEvent(ContentHeader contentHeader) {
		super(contentHeader);
	}
}
