/*
 * Exposes the local peer and its properties to clients and relays property and nickname updates to
 * them. The constructor hands one local event bus to the property and nickname plugins and
 * subscribes this object on it. The two @Subscribe handlers then repost each UpdatePropertyEvent
 * and UpdateNickNameEvent onto the client bus unchanged. Property reads and writes go straight to
 * the property plugin.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;
import edu.mit.media.ie.shair.middleware.social.NickNameManagerPlugin;

import java.io.IOException;
import java.io.Serializable;

/**
 * This is the implementation of {@link MiddlewareController}.
 */
@Singleton
class MiddlewareBridge implements MiddlewareController {
    private final Peer peer;
    private final PropertyManagerPlugin propertyManager;
    private final EventBus clientBus;

    @Inject
    public MiddlewareBridge(final Peer peer,
                        final PropertyManagerPlugin propertyManager,
                        final NickNameManagerPlugin nickNameManager,
                        @Control EventBus clientBus,
                        EventBus localBus) {
        this.peer = Preconditions.checkNotNull(peer);
        this.propertyManager = Preconditions.checkNotNull(propertyManager);
        // The nickname plugin is not kept as a field; it is only checked here and wired to
        // localBus.
        Preconditions.checkNotNull(nickNameManager);
        // Registering here means the two @Subscribe methods below receive the events the plugins
        // post once they are given localBus on the next two lines.
        localBus.register(this);
        this.propertyManager.addEventBus(localBus);
        nickNameManager.addEventBus(localBus);
        this.clientBus = Preconditions.checkNotNull(clientBus);
    }

    @Override
    public Peer getLocalPeer() {
        return this.peer;
    }

    @Override
    public synchronized Serializable getProperty(String propertyName) {
        return propertyManager.getProperty(propertyName);
    }

    @Override
    public void setProperty(String propertyName, Serializable value) throws IOException {
        this.propertyManager.setProperty(propertyName, value);
    }

    @Subscribe
    public void notifyUpdateProperty(final UpdatePropertyEvent evt) {
        this.clientBus.post(evt);
    }

    @Subscribe
    public void notifyNicknameChange(final UpdateNickNameEvent evt) {
        this.clientBus.post(evt);
    }
}
