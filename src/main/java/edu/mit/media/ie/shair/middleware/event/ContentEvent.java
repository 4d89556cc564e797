package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Event is thrown when a piece of content is modified.
 *
 */
public class ContentEvent extends Event {

	private final ContentHeader contentHeader;
	
	/**
	 * The header is not null-checked, so subclasses can carry a null header.
	 */
	public ContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}
	
	

}
