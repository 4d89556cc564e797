/*
 * Keeps nicknames in sync across peers through NickNameManagerPlugin. A NickNameAssociationMessage
 * from a peer is stored as that sender's nickname. A change to the local peer's nickname is
 * broadcast to all peers, and each newly seen peer is sent the local nickname. Storing a received
 * name also triggers UpdateNickNameEvent, but only events about the local peer go back out to the
 * network.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.message.NickNameAssociationMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;

public class RemoteNickNameAssociationPlugin extends AbstractMessageReceiverPlugin<NickNameAssociationMessage> {

    private NetworkDriver network;
    private NickNameManagerPlugin nickNameManager;

    /**
     * The default constructor of this class.
     * @param bus The event bus
     * @param localPeer The local peer
     * @param network The network driver
     * @param nickNameManager The nickname manager plugin
     */
    @Inject
    public RemoteNickNameAssociationPlugin(final EventBus bus, final Peer localPeer,
            final NetworkDriver network, final NickNameManagerPlugin nickNameManager) {
        super(bus, localPeer);
        this.network = network;
        this.nickNameManager = nickNameManager;
    }

    @Override
    public void messageReceived(Peer from, NickNameAssociationMessage message) throws IOException {
        // The sender identity comes from the transport, not from the message, so a peer can only
        // set its own name here.
        nickNameManager.setNickName(from, message.getNickName());
    }

    @Subscribe
    public void updatedNickNameEvent(UpdateNickNameEvent event) {
        this.logger().info("Received event: " + event);
        // Events about remote peers are ignored, so a name learned from another peer is not echoed
        // back to the network.
        if (event.getPeer().equals(this.getLocalPeer())) {
            if (network.isStarted())
                network.sendToAll(new NickNameAssociationMessage(event.getNickName()));
        }
    }

    @Subscribe
    public void newPeerEvent(NewPeerEvent event) {
        this.logger().info("Received event: " + event);
        // Unlike the broadcast, this send does not check network.isStarted(). If no local nickname
        // was set, the local peer id is sent.
        network.sendToOne(event.getPeer(), new NickNameAssociationMessage(
                nickNameManager.getNickName(this.getLocalPeer())));
    }
}
