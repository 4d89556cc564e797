/*
 * Raw message announcing a nick name; the name is required to be non-null and drives both hashing
 * and equality.
 */
package edu.mit.media.ie.shair.middleware.message;

import static com.google.common.base.Preconditions.checkNotNull;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

/**
 * This class represents a nick name association message.
 */
public class NickNameAssociationMessage extends RawMessage {
	private static final long serialVersionUID = 7689516948477375143L;
	private final String nickName;

	public NickNameAssociationMessage(String nickName) {
		// Rejecting null here is what lets hashCode and equals dereference nickName without
		// further checks.
		this.nickName = checkNotNull(nickName);
	}

	public String getNickName() {
		return nickName;
	}
	
	@Override
	public int hashCode() {
		return nickName.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof NickNameAssociationMessage)) {
			// An object of any other type falls back to RawMessage's equality.
			return super.equals(obj);
		}

		NickNameAssociationMessage other = (NickNameAssociationMessage) obj;
		// Two such messages match exactly when their names are equal strings, so the comparison is
		// case-sensitive.
		return other.nickName.equals(nickName);
	}
}
