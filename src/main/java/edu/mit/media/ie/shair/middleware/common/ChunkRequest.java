/*
 * Names one chunk to fetch by its content id, its chunk index and the checksum it must match. The
 * constructor requires all three, and none can change afterwards. Two requests are equal, and hash
 * alike, exactly when all three fields match, so requests can serve as keys in maps and sets.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class ChunkRequest implements Serializable {

	private static final long serialVersionUID = -5333487083993128469L;

	private final ContentId contentId;
	private final int chunkIndex;
	private final String checksum;

	public ChunkRequest(ContentId contentId, int chunkIndex, String checksum) {
		this.contentId = Preconditions.checkNotNull(contentId);
		this.chunkIndex = Preconditions.checkNotNull(chunkIndex);
		this.checksum = Preconditions.checkNotNull(checksum);
	}

	public ContentId getContentId() {
		return contentId;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	public String getChecksum() {
		return checksum;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Objects built through the constructor never take the null branches, since it rejects a
		// null checksum or content id.
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		result = prime * result + chunkIndex;
		result = prime * result + ((contentId == null) ? 0 : contentId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ChunkRequest))
			return false;
		ChunkRequest other = (ChunkRequest) obj;
		if (chunkIndex != other.chunkIndex)
			return false;

		if (!contentId.equals(other.contentId))
			return false;
		if (!checksum.equals(other.checksum))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "[ChunkRequest" + " id=" + contentId + " chunkId=" + chunkIndex + " checkSum=" + checksum + "]";
	}

}
