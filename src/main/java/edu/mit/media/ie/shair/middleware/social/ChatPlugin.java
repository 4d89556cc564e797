/*
 * Bridges chat between peers in both directions. Incoming ChatMessage objects from the inherited
 * receiver plumbing are posted as ChatMessageEvent with the sender and the text. sendChatMessage
 * wraps a string in a ChatMessage and hands it to the network driver for a single peer.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.message.ChatMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;

@Singleton
public class ChatPlugin extends AbstractMessageReceiverPlugin<ChatMessage> {

    private NetworkDriver network;

    /**
     * Default constructor.
     * @param bus The event bus
     * @param localPeer The local peer
     * @param network The network
     */
    @Inject
    public ChatPlugin(final EventBus bus, final Peer localPeer, final NetworkDriver network) {
        super(bus, localPeer);
        this.network = network;
    }

    @Override
    public void messageReceived(Peer from, ChatMessage message) throws IOException {
        this.sendEvent(new ChatMessageEvent(from, message.getText()));
    }

    public void sendChatMessage(Peer peer, String message) {
        // While the driver is not started the message is dropped silently, with no exception,
        // queueing or return value to tell the caller.
        if (this.network.isStarted())
            this.network.sendToOne(peer, new ChatMessage(message));
    }
}
