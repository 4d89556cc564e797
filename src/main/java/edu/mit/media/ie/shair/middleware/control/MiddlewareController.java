package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;
import java.io.Serializable;

/**
 * The high-level interface to manage the local profile (e.g. nickname or any property we can retrieve).
 */

@ImplementedBy(MiddlewareBridge.class)
public interface MiddlewareController extends Controller {
	/**
	 * Property name for the score of the local peer.
	 */
	public static final String SCORE_PROPERTY = "score";

    /**
     * Get the local {@link ShAir} peer
     * @return
     */
    public Peer getLocalPeer();

    /**
     * Get a property from the local {@link ShAir} peer.
     * @param name
     * @return
     */
    public Serializable getProperty(String name);

    /**
     * Set a value to a property for the local {@link ShAir} peer.
     * @param name
     * @param value
     * @throws IOException
     */
    public void setProperty(String name, Serializable value) throws IOException;
}
