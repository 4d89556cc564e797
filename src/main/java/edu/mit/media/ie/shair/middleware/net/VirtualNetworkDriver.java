package edu.mit.media.ie.shair.middleware.net;

import com.google.common.base.Preconditions;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualNetworkDriver extends AbstractEventExchanger implements NetworkDriver {
    private static final String NETWORK_NOT_STARTED_ERROR = "Network not started!";
    private volatile boolean started = false;
    /**
     * Copy-on-write, so the send loops iterate a snapshot and never throw if a link is added or
     * removed while a message is being delivered.
     */
    private final List<VirtualNetworkDriver> nearbyNetworks = new CopyOnWriteArrayList<VirtualNetworkDriver>();
    private final Peer peer;

    public VirtualNetworkDriver(Peer peer) {
        this.peer = Preconditions.checkNotNull(peer);
    }

    /*
     * (non-Javadoc)
     *
     * @see edu.mit.media.ie.shair.middleware.common.Startable#start()
     */
    @Override
    public void start() {
        // Idempotent: a second start() sends no second NetworkStartedEvent. The check-then-set is
        // not atomic, so two concurrent callers could both fire the event.
        if (!started) {
            started = true;
            sendEvent(new NetworkStartedEvent());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see edu.mit.media.ie.shair.middleware.common.Startable#stop()
     */
    @Override
    public void stop() {
        // Unlike the storage driver, stop() on a stopped network is a silent no-op. The nearby
        // links are kept, so they are active again after a restart.
        if (started) {
            started = false;
            sendEvent(new NetworkStoppedEvent());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see edu.mit.media.ie.shair.middleware.common.Startable#isStarted()
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /*
     * (non-Javadoc)
     *
     * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#getPeers()
     */
    @Override
    public List<Peer> getPeers() {
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        // Returns a fresh list on each call, so callers may change it without touching the
        // driver's state.
        final List<Peer> peers = new ArrayList<Peer>();
        for (final VirtualNetworkDriver net : nearbyNetworks) {
            peers.add(net.getLocalPeer());
        }
        return peers;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * edu.mit.media.ie.shair.middleware.net.NetworkDriver#sendToAll(edu.mit.
     * media.ie.shair.middleware.common.RawMessage)
     */
    @Override
    public void sendToAll(RawMessage message) {
        Preconditions.checkNotNull(message);
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        // The sent event lists every linked peer, even one whose driver is stopped and so will
        // drop the message.
        sendEvent(new MessageSentEvent(getPeers(), message));

        // Notify the listeners of the nearby peers that this message has been
        // received
        for (final VirtualNetworkDriver net : nearbyNetworks) {
            // Delivery is synchronous: each receiver's listeners run on the sender's thread before
            // this loop moves on.
            net.notifyReceivedToListeners(getLocalPeer(), message);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * edu.mit.media.ie.shair.middleware.net.NetworkDriver#sendToOne(edu.mit.
     * media.ie.shair.middleware.common.Peer,
     * edu.mit.media.ie.shair.middleware.common.RawMessage)
     */
    @Override
    public void sendToOne(Peer destination, RawMessage message) {
        Preconditions.checkNotNull(destination);
        Preconditions.checkNotNull(message);
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        // The sent event is fired even when no nearby network owns the destination. An unknown
        // peer is silently ignored.
        sendEvent(new MessageSentEvent(destination, message));

        // Notify the listener of the target peer that this message has been
        // received
        for (final VirtualNetworkDriver net : nearbyNetworks) {
            // Matches the first network whose peer equals the destination. Any other network with
            // an equal peer receives nothing.
            if (net.getLocalPeer().equals(destination)) {
                net.notifyReceivedToListeners(getLocalPeer(), message);
                break;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * edu.mit.media.ie.shair.middleware.net.NetworkDriver#sendToMany(java.util
     * .Collection, edu.mit.media.ie.shair.middleware.common.RawMessage)
     */
    @Override
    public void sendToMany(Collection<Peer> destinations, RawMessage message) {
        Preconditions.checkNotNull(destinations);
        Preconditions.checkNotNull(message);
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        // The sent event carries the caller's destination collection as given, including peers
        // that are not linked.
        sendEvent(new MessageSentEvent(destinations, message));

        // Notify the listeners of the target peers that this message has been
        // received
        for (final VirtualNetworkDriver net : nearbyNetworks) {
            // Peers in destinations that are not linked are skipped without error. A duplicate
            // peer in destinations still yields one delivery per network.
            if (destinations.contains(net.getLocalPeer())) {
                net.notifyReceivedToListeners(getLocalPeer(), message);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#getLocalPeer()
     */
    @Override
    public Peer getLocalPeer() {
        return peer;
    }

    /**
     * Use this method to notify the listeners that a message from a peer has
     * been received. Nothing is notified while the network is not started.
     *
     * @param source the peer that sent the message
     * @param message the received message
     */
    public void notifyReceivedToListeners(Peer source, RawMessage message) {
        // A stopped receiver drops the message, with no error reported back to the sender.
        if (started) {
            sendEvent(new MessageReceivedEvent(source, message));
        }
    }

    /**
     * Add a new VirtualNetworkDriver that is considered nearby to this Virtual
     * network. This implies that this VirtualNetworkDriver can communicate with
     * peers in that network. If the other network is not nearby, then the
     * communication is not possible.
     *
     * @param net A VirtualNetworkDriver nearby.
     */
    public void addNearbyNetwork(VirtualNetworkDriver net) {
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        // Duplicates are ignored, so NewPeerEvent fires at most once per linked network. The null
        // check runs before contains.
        if (!nearbyNetworks.contains(Preconditions.checkNotNull(net))) {
            nearbyNetworks.add(net);
            sendEvent(new NewPeerEvent(net.getLocalPeer()));
        }
    }

    /**
     * Remove an existing nearby VirtualNetworkDriver from this Virtual network.
     * This implies that this VirtualNetworkDriver can no more communicate with
     * peers in that network and the lost peer is notified to the listeners.
     *
     * @param net A VirtualNetworkDriver already existing in the nearby networks.
     */
    public void removeNearbyNetwork(VirtualNetworkDriver net) {
        if (!started) {
            throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
        }
        if (nearbyNetworks.contains(Preconditions.checkNotNull(net))) {
            // LostPeerEvent fires only if the network was actually linked. Removing an unknown
            // network does nothing.
            nearbyNetworks.remove(net);
            sendEvent(new LostPeerEvent(net.getLocalPeer()));
        }
    }

}
