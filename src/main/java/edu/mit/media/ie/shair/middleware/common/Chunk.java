/*
 * Immutable piece of a content item holding the content id, the chunk's position, an optional
 * content checksum, a tag and the bytes. The bytes are copied on the way in and on the way out, so
 * callers cannot alter the stored array. Equality and hashing cover the bytes, chunk number,
 * checksum and id, but not the tag.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public final class Chunk implements Serializable {

	private static final long serialVersionUID = -5015158443049222953L;

	private final ContentId id;
	private final byte[] chunkBytes;
	private final String contentChecksum;
	private final int chunkNumber;
	private final Tag tag;

	public Chunk(ContentId id, byte[] chunkBytes, int chunkNumber, String contentChecksum, Tag tag) {
		// Null or zero-length bytes are rejected with IllegalArgumentException before any field is
		// set.
		if (chunkBytes == null || chunkBytes.length == 0)
			throw new IllegalArgumentException("chunkBytes must be a non-empty array of bytes");
		this.id = Preconditions.checkNotNull(id);
		this.chunkBytes = Preconditions.checkNotNull(chunkBytes).clone();
		this.contentChecksum = Preconditions.checkNotNull(contentChecksum);
		this.chunkNumber = chunkNumber;
		this.tag = tag;
	}

	/**
	 * Short form for chunks without a checksum: the checksum stays null and the tag is an
	 * EmptyTag.
	 */
	public Chunk(ContentId id, byte[] chunkBytes, int chunkNumber) {
		if (chunkBytes == null || chunkBytes.length == 0)
			throw new IllegalArgumentException("chunkBytes must be a non-empty array of bytes");
		this.id = Preconditions.checkNotNull(id);
		this.chunkBytes = Preconditions.checkNotNull(chunkBytes).clone();
		this.contentChecksum = null;
		this.chunkNumber = chunkNumber;
		this.tag = new EmptyTag();
	}

	public byte[] getData() {
		return chunkBytes.clone();
	}

	public ContentId getContentId() {
		return id;
	}

	public int getChunkNumber() {
		return chunkNumber;
	}

	public String getChecksum() {
		return contentChecksum;
	}

	public Tag getTag() {
		return tag;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(chunkBytes);

		result = prime * result + chunkNumber;
		result = prime * result + ((contentChecksum == null) ? 0 : contentChecksum.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Anything that is not a Chunk falls back to Object.equals, which is false here because
		// identity was already tested.
		if (!(obj instanceof Chunk))
			return super.equals(obj);

		Chunk other = (Chunk) obj;
		if (!Arrays.equals(chunkBytes, other.chunkBytes))
			return false;

		if (chunkNumber != other.chunkNumber)
			return false;
		// Objects.equals lets two null checksums match.
		if (!Objects.equals(contentChecksum, other.contentChecksum))
			return false;
		if (!id.equals(other.id))
			return false;

		return true;
	}

}
