package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * The high-level interface to manage the social functionality,
 * nicknames, and chat.
 */

@ImplementedBy(SocialBridge.class)
public interface SocialController extends Controller {
	
    /**
     * Get the nickname from the local {@link ShAir} peer.
     * @return
     */
    public String getNickName();

    /**
     * Get the nickname from a given {@link Peer}
     * @param peer
     * @return
     */
	public String getNickName(Peer peer);

	/**
	 * Set the nickname of the local {@link ShAir} peer
	 * @param nickName
	 */
	public void setNickName(String nickName);

	/**
	 * Send a chat message to a {@link Peer}
	 * @param to
	 * @param message
	 */
	public void sendChatMessage(Peer to, String message);
}
