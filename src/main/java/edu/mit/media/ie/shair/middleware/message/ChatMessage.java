package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

/**
 * This class represents a chat message sent from one peer to another.
 */
public class ChatMessage extends RawMessage {
	private static final long serialVersionUID = -4318325702469035851L;
	private final String text;

	/**
	 * The text is sent as given; the app puts the sender's name in it, as "Alice: hello".
	 */
	public ChatMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
