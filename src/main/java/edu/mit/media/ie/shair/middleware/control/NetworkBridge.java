/*
 * Forwards network calls from clients to a NetworkDriver and relays driver events back to them.
 * The status check, the peer lookup and the three send methods call the driver directly, with no
 * checks or buffering of their own. The constructor attaches the driver to a local event bus and
 * subscribes this object on it. The five @Subscribe handlers then repost message, new-peer,
 * lost-peer, started and stopped events onto the client bus unchanged.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.util.Collection;

/**
 * This an implementation of {@link NetworkController}.
 */
@Singleton
class NetworkBridge implements NetworkController {
    /**
     * Assigned once in the constructor after its null check; each delegating method below reads
     * it.
     */
    private NetworkDriver network;
    private final EventBus clientBus;

    @Inject
    public NetworkBridge(NetworkDriver network,
                         @Control EventBus clientBus,
                         EventBus localBus) {
        Preconditions.checkNotNull(network);
        // Driver events go on localBus, and this class reposts them on the client bus once that
        // is set.
        network.addEventBus(localBus);
        this.network = network;
        this.clientBus = Preconditions.checkNotNull(clientBus);
        localBus.register(this);
    }

    @Override
    public boolean isStarted() {
        return this.network.isStarted();
    }

    @Override
    public Collection<Peer> getPeers() {
        return this.network.getPeers();
    }

    @Override
    public void sendToAll(RawMessage messageObject) {
        this.network.sendToAll(messageObject);
    }
    
    @Override
    public void sendToOne(Peer destination, RawMessage messageObject) {
        this.network.sendToOne(destination, messageObject);
    }

    @Override
    public void sendToMany(final Collection<Peer> destinations, RawMessage messageObject) {
        // The caller's destinations collection is handed to the driver as it is, not copied here.
        this.network.sendToMany(destinations, messageObject);
    }

    /**
     * Each handler accepts one event type, so a driver event of any other type is not relayed by
     * this class.
     */
    @Subscribe
    public void notifyReceived(final MessageReceivedEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyNewPeer(final NewPeerEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyLostPeer(final LostPeerEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyNetworkIsStarted(final NetworkStartedEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyNetworkIsStopped(final NetworkStoppedEvent evt) {
        this.clientBus.post(evt);
    }    
}
