/*
 * Selects content by its creator: a filter built for one peer matches exactly the headers whose
 * content id names that peer as creator. Equality and hash code depend only on that peer, so two
 * filters for the same peer count as one subscription in a hash-based store such as
 * SubscriptionManagerImpl's multimap.
 */
package edu.mit.media.ie.shair.middleware.content;

import com.google.common.base.Preconditions;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;

public class DummyContentFilter implements ContentFilter{

	private static final long serialVersionUID = -3309506821726610907L;
	
	private final Peer contentCreator;

	public DummyContentFilter(Peer contentCreator) {
		this.contentCreator = contentCreator;
	}
	
	@Override
	public boolean match(ContentHeader content) {
		Preconditions.checkNotNull(content);
		return content.getContentId().getCreator().equals(contentCreator);
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((contentCreator == null) ? 0 : contentCreator.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DummyContentFilter other = (DummyContentFilter) obj;
		if (contentCreator == null) {
			if (other.contentCreator != null)
				return false;
		} else if (!contentCreator.equals(other.contentCreator))
			return false;
		return true;
	}

}
