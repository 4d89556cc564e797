/*
 * Immutable ContentHeader: mergeTag and updateTransferStatus return new headers instead of
 * changing this one. Equality is checked against any ContentHeader through its getters. The
 * deprecated property methods wrap values in a SetMultiMapTag and merge it into the tag. They read
 * values back only when the tag is a SetMultiMapTag and give empty results otherwise.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ContentHeaderImpl implements ContentHeader {

	private static final long serialVersionUID = 3409239046867366766L;

	private final ContentId contentId;
	private final Tag tag;
	private final long creationTimestamp;
	private final long contentSize;
	private final String checksum;
	private final Class<? extends Object> contentType;
	private final TransferStatus transferStatus;

	public ContentHeaderImpl(ContentId contentId, Tag tag, long creationTimestamp, long contentSize, String checksum,
			Class<? extends Object> contentType, TransferStatus transferStatus) {
		this.contentId = Preconditions.checkNotNull(contentId);
		this.tag = Preconditions.checkNotNull(tag);
		this.creationTimestamp = Preconditions.checkNotNull(creationTimestamp);
		this.contentSize = Preconditions.checkNotNull(contentSize);
		// The checksum may be null.
		this.checksum = checksum;
		this.contentType = Preconditions.checkNotNull(contentType);
		this.transferStatus = Preconditions.checkNotNull(transferStatus);
	}

	@Override
	public ContentId getContentId() {
		return contentId;
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public boolean isBeingTransferred() {
		return !transferStatus.isCompleted();
	}

	@Override
	public TransferStatus getTransferStatus() {
		return transferStatus;
	}

	@Override
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	@Override
	public String getCheckSum() {
		return checksum;
	}

	@Override
	public long getContentSize() {
		return contentSize;
	}

	@Override
	public Class<? extends Object> getContentType() {
		return contentType;
	}

	@Override
	public int hashCode() {
		// Only the checksum is hashed; that is consistent with equals, which also compares the
		// checksum. A null checksum hashes to 0.
		return (checksum == null) ? 0 : checksum.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Non-ContentHeader objects fall back to Object.equals, which is false here since identity
		// was already tested.
		if (!(obj instanceof ContentHeader))
			return super.equals(obj);
		ContentHeader other = (ContentHeader) obj;
		// Objects.equal lets two null checksums match. The content type is not compared, so
		// headers that differ only in type are equal.
		if (!Objects.equal(checksum, other.getCheckSum()))
			return false;
		if (!contentId.equals(other.getContentId()))
			return false;
		if (contentSize != other.getContentSize())
			return false;
		if (creationTimestamp != other.getCreationTimestamp())
			return false;
		if (!tag.equals(other.getTag()))
			return false;
		if (!transferStatus.equals(other.getTransferStatus()))
			return false;
		return true;
	}

	@Override
	public boolean isSerializable() {
		// True when the content type is Serializable or a subtype: String.class gives true,
		// Object.class gives false.
		return Serializable.class.isAssignableFrom(contentType);
	}

	@Override
	public boolean isInputStream() {
		// Same test for streams: a FileInputStream type counts, a Reader type does not.
		return InputStream.class.isAssignableFrom(contentType);
	}

	@Override
	public String toString() {
		String result = "[header";
		result += " " + contentId;
		result += " tag=" + tag;
		result += " ts=" + creationTimestamp;
		result += " size=" + contentSize;
		result += " cs=" + checksum;
		result += " type=" + contentType.getSimpleName();
		result += " status=" + transferStatus;
		return result;
	}

	@Override
	public ContentHeader mergeTag(Tag newTag) {
		Preconditions.checkNotNull(newTag);
		Tag merged = tag.merge(newTag);
		// If merging adds nothing, the same instance comes back, so an identity check tells
		// callers whether the tag changed.
		if (!tag.equals(merged)) {
			return new ContentHeaderImpl(contentId, tag.merge(newTag), creationTimestamp, contentSize, checksum, contentType, transferStatus);
		} else {
			return this;
		}
	}

	@Override
	public ContentHeader updateTransferStatus(TransferStatus status) {
		// Always builds a new header, even when the status is unchanged.
		return new ContentHeaderImpl(contentId, tag, creationTimestamp, contentSize, checksum, contentType, status);
	}

	@Deprecated
	@Override
	public ContentHeader addProperties(SetMultimap<String, Serializable> properties) {
		// Wraps the multimap as a tag and merges it, so how repeated names combine is decided by
		// Tag.merge.
		return mergeTag(new SetMultiMapTag(properties));
	}

	@Deprecated
	@Override
	public ContentHeader addPropertyValue(String propertyName, Serializable propertyValue) {
		Preconditions.checkNotNull(propertyName);
		Preconditions.checkNotNull(propertyValue);
		// Builds a one-entry multimap, for example "author" mapped to {"x"}, and merges it the
		// same way addProperties does.
		SetMultimap<String, Serializable> properties = HashMultimap.create();
		properties.put(propertyName, propertyValue);
		return mergeTag(new SetMultiMapTag(properties));
	}

	@Deprecated
	@Override
	public Set<Serializable> getPropertySet(String name) {
		Preconditions.checkNotNull(name);
		Set<Serializable> set;

		// Any other tag type reads as having no properties, and a fresh empty set is returned.
		if (!(tag instanceof SetMultiMapTag)) {
			set = new HashSet<Serializable>();
		} else {
			SetMultiMapTag setTag = (SetMultiMapTag) tag;
			// Guava's get returns a live view of the tag's multimap for that name, which is empty
			// if the name is absent.
			set = setTag.getMultiMap().get(name);
		}

		return set;

	}

	@Deprecated
	@Override
	public SetMultimap<String, Serializable> getProperties() {
		SetMultimap<String, Serializable> multimap;

		if (!(tag instanceof SetMultiMapTag)) {
			multimap = HashMultimap.create();
		} else {
			SetMultiMapTag setTag = (SetMultiMapTag) tag;
			multimap = setTag.getMultiMap();
		}

		return multimap;
	}

	@Deprecated
	@Override
	public Serializable getProperty(String name) {
		// When a name has several values, the set has no defined order, so any one of them may be
		// returned. When it has none, the result is null.
		Set<Serializable> propertySet = getPropertySet(name);
		Iterator<Serializable> iterator = propertySet.iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}

}
