/*
 * Marks content as added; the header it carries is held and exposed by ContentEvent.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class AddedContentEvent extends ContentEvent {

	public AddedContentEvent(ContentHeader contentHeader) {
		super(contentHeader);
	}

}
