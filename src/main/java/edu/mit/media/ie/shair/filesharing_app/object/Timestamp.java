package edu.mit.media.ie.shair.filesharing_app.object;

import java.io.Serializable;
import java.util.Objects;

/**
 * The time at which a peer received a content, kept in the content header's properties.
 */
public class Timestamp implements Serializable {

	private static final long serialVersionUID = -2987713517208317423L;

	public String id;
	public long time;

	public Timestamp(String id, long time) {
		this.id = id;
		this.time = time;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, time);
	}

	/**
	 * One peer's receipts at two different times are two entries; only an identical id and time
	 * count as the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Timestamp)) {
			return false;
		}
		Timestamp other = (Timestamp) obj;
		return Objects.equals(id, other.id) && time == other.time;
	}
}
