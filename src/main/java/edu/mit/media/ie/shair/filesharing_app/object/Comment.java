/*
 * Holds one comment as a serializable record of author id, author name, time and text. Equality
 * and hashing cover all four fields, so two identical comments compare equal and hash alike, and a
 * set of them keeps only one copy.
 */
package edu.mit.media.ie.shair.filesharing_app.object;

import java.io.Serializable;
import java.util.Objects;

/**
 * A comment on a content, kept in the content header's properties.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 4861390357452735627L;

	public String id;
	public String name;
	public long time;
	public String comment;

	public Comment(String id, String name, long time, String comment) {
		this.id = id;
		this.name = name;
		this.time = time;
		this.comment = comment;
	}

	/**
	 * Copies the four fields. The strings are shared rather than copied, which does no harm
	 * because strings cannot change.
	 */
	public Comment(Comment other) {
		this(other.id, other.name, other.time, other.comment);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, time, comment);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Comment)) {
			return false;
		}
		Comment other = (Comment) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& time == other.time && Objects.equals(comment, other.comment);
	}
}
