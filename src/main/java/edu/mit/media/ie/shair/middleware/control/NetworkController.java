package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Collection;

/**
 * The high-level interface to manage the network functionality.
 * And send messages to different peers.
 */

@ImplementedBy(NetworkBridge.class)
public interface NetworkController extends Controller {

    /**
     * Check if the local {@link ShAir} network is started.
     * @return
     */
    public boolean isStarted();

    /**
     * Get a list of all available peers discovered in all the network managers.
     * @return
     */
    public Collection<Peer> getPeers();

    /**
     * Send a {@link RawMessage} to all available peers in all network managers.
     * 
     * @param messageObject
     */
    public void sendToAll(RawMessage messageObject);
    
    /**
     * Send a {@link RawMessage} to a single destination
     * @param destination
     * @param messageObject
     */
    public void sendToOne(Peer destination, RawMessage messageObject);

    /**
     * Send a {@link RawMessage} to a list of destinations.
     * @param destinations
     * @param messageObject
     */
    public void sendToMany(final Collection<Peer> destinations, RawMessage messageObject);
}
