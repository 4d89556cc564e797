/*
 * Keeps an in-memory map from peers to nicknames. The map is loaded from a serialized object in
 * storage at construction and rewritten whole after every change. setNickName and getNickName run
 * under a fair reentrant lock, which callers can also take through lock and unlock to group
 * several calls. Change notifications are queued while the lock is held and posted as
 * UpdateNickNameEvent only by the outermost unlock. getNickName falls back to the peer id for
 * peers without a stored name.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.jgrapht.util.TypeUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage the names of other devices that have interacted with us.
 */
@Singleton
public class NickNameManagerPlugin extends AbstractEventExchanger {

    private static final String NICKNAME_FILE = "shair-nickname";

    private final Logger logger = LoggerFactory.getLogger(NickNameManagerPlugin.class);

    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order. Reentrancy lets a
     * caller holding it via lock() still call setNickName and getNickName.
     */
    private ReentrantLock localLock = new ReentrantLock(true);

    /**
     * Holds notifications queued by setNickName. unlock swaps in a fresh list before running them,
     * so notifications queued by listeners land in the new list.
     */
    private CopyOnWriteArrayList<Runnable> pendingNotifications = new CopyOnWriteArrayList<>();
    private StorageAccessor storage;
    /**
     * Replaced by loadNickNames during construction, so the HashMap created just before it only
     * matters if loading assigns nothing else.
     */
    private Map<Peer, String> nickNames;

    /**
     * Constructor for this class.
     * The initial list is loaded from the local storage.
     * @param storage The storage used to store the list of nicknames.
     */
    @Inject
    public NickNameManagerPlugin(StorageAccessor storage) {
        this.storage = Preconditions.checkNotNull(storage);
        nickNames = new HashMap<>();

        loadNickNames();
        for (Map.Entry<Peer, String> entry : nickNames.entrySet()) {
            logger.debug("Found nickname: " + entry.getKey().getPeerId() + "=" + entry.getValue());
        }
    }

    private void loadNickNames() {
        try {
            // A missing or unreadable file surfaces as IOException and leaves an empty map. That
            // is what happens on first start.
            nickNames = TypeUtil.uncheckedCast(storage.readObject(NICKNAME_FILE), null);
        } catch (IOException e) {
            nickNames = new HashMap<>();
        }
    }

    private void saveNickNames() throws IOException {
        // writeObject needs a Serializable, which Map is not. The cast succeeds when the map was
        // created here or deserialized as a HashMap.
        storage.writeObject(NICKNAME_FILE, (HashMap) nickNames);
    }

    public void setNickName(Peer peer, String nickName) {
        lock();
        try {
            logger.debug("Setting nickname for " + Preconditions.checkNotNull(peer) + " as " + Preconditions.checkNotNull(nickName));
            Preconditions.checkNotNull(peer);
            Preconditions.checkNotNull(nickName);
            String previousName = nickNames.get(peer);
            // Setting the same name again returns early, so it causes no disk write and no
            // UpdateNickNameEvent.
            if (previousName != null && previousName.equals(nickName))
                return;
            nickNames.put(peer, nickName);
            try {
                saveNickNames();
            } catch (IOException e) {
                // A failed save is only logged. The in-memory map keeps the new name and the
                // notification is still queued, so memory and disk can differ until the next
                // successful save.
                logger.warn("Unable to save nickname files");
            }

            // The update is notified only once the lock is fully released, so that
            // listeners can obtain the lock themselves
            pendingNotifications.add(new NotifyNicknameChange(peer, nickName));

        } finally {
            unlock();
        }
    }

    public String getNickName(Peer peer) {
        Preconditions.checkNotNull(peer);
        String nickName;
        lock();
        try {
            nickName = nickNames.get(peer);
            if (nickName != null) {
                return nickName;
            }
            // Unknown peers get their peer id as the name. This value is not stored in the map.
            nickName = peer.getPeerId();
        } finally {
            unlock();
        }
        return nickName;
    }

    public void lock() {
        localLock.lock();
    }

    /**
     * Must be called exactly once per lock() by the same thread. Notifications run only when this
     * call releases the last hold.
     */
    public void unlock() {
        List<Runnable> notifications = null;
        // A hold count of 1 means this is the outermost unlock. For example, lock() then
        // setNickName gives a count of 2 inside setNickName, so its unlock leaves the queue alone
        // and the caller's final unlock runs it.
        if (localLock.getHoldCount() == 1) {
            notifications = pendingNotifications;
            pendingNotifications = new CopyOnWriteArrayList<>();
        }
        localLock.unlock();
        // Listeners run after the lock is released and on the unlocking thread. A listener may
        // therefore call setNickName without deadlocking, and its own notification is flushed by
        // that nested call's unlock.
        if (notifications != null)
            for (Runnable r : notifications)
                r.run();
    }

    /**
     * Captures a peer and name at queue time and posts them later through the outer instance's
     * sendEvent.
     */
    private final class NotifyNicknameChange implements Runnable {

        private final Peer peer;
        private final String newName;

        private NotifyNicknameChange(Peer peer, String newName) {
            this.peer = peer;
            this.newName = newName;
        }

        @Override
        public void run() {
            sendEvent(new UpdateNickNameEvent(peer, this.newName));
        }
    }
}
