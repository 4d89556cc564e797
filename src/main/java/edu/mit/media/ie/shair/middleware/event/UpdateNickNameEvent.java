/*
 * Event carrying a peer and the nick name given with it; both fields are set only in the
 * constructor and are never reassigned afterwards.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/** 
 * This class represents updates to nick names for users
 *
 */
public class UpdateNickNameEvent extends Event {

	private Peer peer;
	private String nickName;
	
	public UpdateNickNameEvent(Peer peer, String nickName) {
		this.peer = peer;
		this.nickName = nickName;
	}
	
	public String getNickName() {
		return nickName;
	}

	public Peer getPeer() {
		return peer;
	}
}
