/*
 * Serves nickname lookups and changes and outgoing chat for clients by delegating to the nickname
 * and chat plugins. It also relays UpdateNickNameEvent and ChatMessageEvent from the local bus
 * onto the client bus. The nickname methods are synchronized on this object, so a read and a set
 * of a nickname through this class never interleave.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.social.ChatPlugin;
import edu.mit.media.ie.shair.middleware.social.NickNameManagerPlugin;

/**
 * This is the implementation of {@link SocialController}.
 */
@Singleton
class SocialBridge implements SocialController {
    private final Peer peer;
    private final NickNameManagerPlugin nickNameManager;
    private final ChatPlugin chat;
    private final EventBus clientBus;

    @Inject
    public SocialBridge(final Peer peer,
                        final NickNameManagerPlugin nickNameManager,
                        final ChatPlugin chat,
                        @Control EventBus clientBus,
                        EventBus localBus) {
        Preconditions.checkNotNull(localBus);
        this.peer = Preconditions.checkNotNull(peer);
        this.nickNameManager = Preconditions.checkNotNull(nickNameManager);
        this.chat = Preconditions.checkNotNull(chat);
        this.clientBus = Preconditions.checkNotNull(clientBus);
        localBus.register(this);
    }

    @Override
    public synchronized String getNickName() {
        // Reuses the per-peer lookup with the local peer; Java monitors are reentrant, so calling
        // the synchronized overload while holding the lock does not block.
        return getNickName(peer);
    }

    @Override
    public synchronized String getNickName(Peer peer) {
        // Here peer is the parameter, which shadows the field. For Peer("peer1") with no nickname
        // the plugin yields "peer1", so this method returns null. A nickname set to exactly the
        // peer id also comes back as null, so callers must handle null.
        String savedNickName = this.nickNameManager.getNickName(peer);
        // A nickname equal to the peer id means no nickname was set
        if (savedNickName.equals(peer.getPeerId())) {
            savedNickName = null;
        }

        return savedNickName;
    }

    @Override
    public synchronized void setNickName(String nickName) {
        this.nickNameManager.setNickName(this.peer, nickName);
    }

    @Override
    public void sendChatMessage(Peer peer, String message) {
        chat.sendChatMessage(peer, message);
    }

    @Subscribe
    public void notifyNicknameChange(final UpdateNickNameEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyChatMessage(final ChatMessageEvent evt) {
        this.clientBus.post(evt);
    }
}
