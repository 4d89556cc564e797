/*
 * Describes one content item without its data: id, tag, creation time, size, checksum, Java type
 * and transfer status. The changing operations return a ContentHeader rather than void, so
 * implementations can stay immutable and hand back new headers. The deprecated methods read and
 * add name-to-value properties.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.SetMultimap;

import java.io.Serializable;
import java.util.Set;

public interface ContentHeader extends Serializable {

	ContentId getContentId();

	Tag getTag();

	TransferStatus getTransferStatus();

	long getCreationTimestamp();

	long getContentSize();

	String getCheckSum();

	Class<? extends Object> getContentType();

	boolean isSerializable();

	boolean isInputStream();

	boolean isBeingTransferred();

	ContentHeader mergeTag(Tag newTag);

	ContentHeader updateTransferStatus(TransferStatus status);

	@Deprecated
	ContentHeader addProperties(SetMultimap<String, Serializable> properties);

	@Deprecated
	ContentHeader addPropertyValue(String propertyName, Serializable propertyValue);

	@Deprecated
	SetMultimap<String, Serializable> getProperties();

	@Deprecated
	Set<Serializable> getPropertySet(String name);

	@Deprecated
	Serializable getProperty(String name);

}
