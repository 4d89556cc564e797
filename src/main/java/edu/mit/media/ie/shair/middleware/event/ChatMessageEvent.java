/*
 * Immutable event pairing a chat text with the peer that sent it; neither constructor argument is
 * checked for null.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

public class ChatMessageEvent extends Event {

	private final Peer sender;
	private final String text;
	
	public ChatMessageEvent(Peer sender, String text) {
		this.sender = sender;
		this.text = text;
	}
	
	public Peer getSender() {
		return sender;
	}
	
	public String getText() {
		return text;
	}
	
}
