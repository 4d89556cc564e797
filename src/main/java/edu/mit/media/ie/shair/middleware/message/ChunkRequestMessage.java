/*
 * Raw message wrapping one chunk request, whose hashing mixes that request into RawMessage's hash.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

public class ChunkRequestMessage extends RawMessage {

	private static final long serialVersionUID = -1021745762794682740L;
	private final ChunkRequest request;

	public ChunkRequestMessage(ChunkRequest chunkRequest) {
		this.request = chunkRequest;
	}

	public ChunkRequest getChunkRequest() {
		return request;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from RawMessage's hash and folds in the request with the usual multiplier 31; a
		// null request contributes 0.
		int result = super.hashCode();
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (!(obj instanceof ChunkRequestMessage)) {
			// An object of any other type is judged by RawMessage's equals instead.
			return super.equals(obj);
		}
		else {
			ChunkRequestMessage other = (ChunkRequestMessage) obj;
			// Between two chunk request messages, equality is decided by the wrapped requests
			// alone.
			if (!request.equals(other.request)) {
				return false;
			}
			return true;
		}
	}

}
