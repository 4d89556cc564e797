/*
 * Raw message wrapping one chunk; hashing and equality between chunk response messages follow that
 * chunk.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

public class ChunkResponseMessage extends RawMessage {

	private static final long serialVersionUID = -1021745762794682740L;
	private Chunk chunk;

	public ChunkResponseMessage(Chunk chunk) {
		this.chunk = chunk;
	}

	public Chunk getChunk() {
		return chunk;
	}

	@Override
	public int hashCode() {
		// The hash is the chunk's own hash, so messages with equal chunks hash alike, as equals
		// below requires.
		return chunk.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
	
		if (!(obj instanceof ChunkResponseMessage)) {
			// An object of any other type is judged by RawMessage's equals.
			return super.equals(obj);
		}
		
		ChunkResponseMessage other = (ChunkResponseMessage) obj;
		return chunk.equals(other.chunk);
	}
}
