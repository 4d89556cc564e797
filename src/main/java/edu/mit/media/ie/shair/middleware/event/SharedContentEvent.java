/*
 * Marks content as shared; the header is held and exposed by ContentEvent.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class SharedContentEvent extends ContentEvent {

	public SharedContentEvent(ContentHeader contentHeader) {
		super(contentHeader);
	}

}
