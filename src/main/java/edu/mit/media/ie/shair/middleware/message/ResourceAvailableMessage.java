/*
 * Raw message listing content headers that are available, held as a set so duplicates collapse;
 * hashing and equality follow the set's contents.
 */
package edu.mit.media.ie.shair.middleware.message;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableSet;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ResourceAvailableMessage extends RawMessage {

	private static final long serialVersionUID = 3452011514017444464L;
	private final Set<ContentHeader> contentHeaders;

	public ResourceAvailableMessage(Collection<ContentHeader> contentHeaders) {
		// copyOf takes an immutable copy, so later changes to the caller's collection do not show
		// here; a null element throws NullPointerException.
		this.contentHeaders = ImmutableSet.copyOf(contentHeaders);
	}

	public ResourceAvailableMessage(ContentHeader contentHeader) {
		// The single-header form stores a one-element HashSet, with the header null-checked first.
		this.contentHeaders = new HashSet<ContentHeader>();
		this.contentHeaders.add(checkNotNull(contentHeader));
	}

	public Set<ContentHeader> getContentHeaders() {
		return contentHeaders;
	}
	
	@Override
	public int hashCode() {
		return contentHeaders.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof ResourceAvailableMessage)) {
			return super.equals(obj);
		}
	
		ResourceAvailableMessage other = (ResourceAvailableMessage) obj;
		// Set equality ignores order and set implementation, so a message built from one header
		// equals one built from a collection holding just that header.
		return other.contentHeaders.equals(contentHeaders);
	}
}
