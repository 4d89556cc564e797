/*
 * Marks content as updated; the header is held and exposed by ContentEvent.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class UpdatedContentEvent extends ContentEvent {

	public UpdatedContentEvent(ContentHeader contentHeader) {
		super(contentHeader);
	}

}
