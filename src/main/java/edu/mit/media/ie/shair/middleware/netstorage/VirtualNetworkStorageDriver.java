/*
 * Simulates remote file storage by mapping each registered peer to a VirtualStorageDriver and
 * forwarding list, get, put and delete calls to that peer's driver. Callers must call start first:
 * stop, getStoragePeers, the file operations and peer registration all throw IllegalStateException
 * while inactive. Every public method is synchronized on the instance, so the active flag and the
 * peer map are read and changed under one lock. Peers join and leave through addStoragePeer and
 * removeStoragePeer, which fire new and lost storage peer events, while start and stop fire
 * started and stopped events.
 */
package edu.mit.media.ie.shair.middleware.netstorage;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class simulate the virtual network storage where each peer may register
 * local files. Those new files are supposed to be available from all other
 * peers. This is achieved using
 * {@link #addStoragePeer(Peer, VirtualStorageDriver)}. Also, the peer may leave
 * the network and another peers might no more access its files, such as
 * {@link #removeStoragePeer(Peer)}.
 *
 * The whole state of the storage is managed by the caller of
 * {@link #addStoragePeer(Peer, VirtualStorageDriver)} and
 * {@link #removeStoragePeer(Peer)} while the file transferring is managed by
 * {@link #listFiles(Peer)}, {@link #getFile(Peer, String)},
 * {@link #putFile(Peer, String, InputStream)} and {@link #deleteFile(Peer, String)}.
 */
public class VirtualNetworkStorageDriver extends AbstractEventExchanger implements NetworkStorageDriver {

    private static final String NETWORK_STORAGE_NOT_STARTED_ERROR = "Network storage not started!";

    private static final String RESOURCE_NOT_FOUND_ERROR = "Resource not found!";

    private final Logger logger = LoggerFactory.getLogger(VirtualNetworkStorageDriver.class);

    /**
     * Not volatile; it is only read and written inside synchronized methods.
     */
    private boolean active = false;

    /**
     * Lookups rely on Peer's equals and hashCode; the map is emptied on stop, so a restarted
     * driver has no storage peers.
     */
    private Map<Peer, VirtualStorageDriver> storagePeerMap = new HashMap<Peer, VirtualStorageDriver>();

    @Override
    public synchronized void start() {
        // A second start is a no-op and fires no second started event.
        if (!active) {
            active = true;
            notifyNetworkStorageIsStarted();
        }
    }

    @Override
    public synchronized void stop() {
        // Unlike start, stop is not idempotent: stopping an inactive driver throws.
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        active = false;
        // Peers dropped by this clear get no lost storage peer event; only the stopped event is
        // fired.
        storagePeerMap.clear();
        notifyNetworkStorageIsStopped();
    }

    @Override
    public synchronized boolean isStarted() {
        return active;
    }

    @Override
    public synchronized Collection<Peer> getStoragePeers() {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        // Returns a copy of the keys, so later add or remove calls do not change a list the caller
        // already holds.
        return new ArrayList<Peer>(storagePeerMap.keySet());
    }

    @Override
    public synchronized Collection<String> listFiles(Peer peer) throws IOException {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        // An unregistered peer is an IOException, whereas an inactive driver is an
        // IllegalStateException.
        if (!storagePeerMap.containsKey(peer)) {
            throw new IOException(RESOURCE_NOT_FOUND_ERROR);
        }

        return storagePeerMap.get(peer).getFiles();
    }

    @Override
    public synchronized InputStream getFile(Peer peer, String filename) throws IOException {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        // A missing peer and a missing file produce the same IOException, so callers cannot tell
        // the two apart.
        if (!storagePeerMap.containsKey(peer) || !storagePeerMap.get(peer).haveFile(filename)) {
            throw new IOException(RESOURCE_NOT_FOUND_ERROR);
        }

        // The lock is released once the stream is returned, so reading it happens outside the
        // lock.
        return storagePeerMap.get(peer).getInputStreamFromFile(filename);
    }

    @Override
    public synchronized void putFile(Peer peer, String filename, InputStream stream) throws IOException {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        if (!storagePeerMap.containsKey(peer)) {
            throw new IOException(RESOURCE_NOT_FOUND_ERROR);
        }

        logger.debug("[Storage peer " + peer + "] Adding file " + filename);
        // Only the peer is checked here; what happens when the file name already exists is left to
        // the peer's storage driver.
        storagePeerMap.get(peer).writeNewRawFileFromStream(filename, stream);
    }

    @Override
    public synchronized void deleteFile(Peer peer, String filename) throws IOException {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        if (!storagePeerMap.containsKey(peer)) {
            throw new IOException(RESOURCE_NOT_FOUND_ERROR);
        }

        logger.debug("[Storage peer " + peer + "] Removing file " + filename);
        // Whether the file exists is not checked here; that case is left to the peer's storage
        // driver.
        storagePeerMap.get(peer).deleteFile(filename);
    }

    public synchronized void addStoragePeer(Peer peer, VirtualStorageDriver storage) {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        // A peer already present keeps its first storage; adding it again with another storage is
        // ignored and fires no event.
        if (!storagePeerMap.containsKey(peer)) {
            storagePeerMap.put(peer, storage);
            notifyNewStoragePeer(peer);
        }
    }

    public synchronized void removeStoragePeer(Peer peer) {
        if (!active) {
            throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
        }

        // The lost event fires only when a registered peer is actually removed, so removing an
        // unknown peer is silent.
        if (storagePeerMap.containsKey(peer)) {
            storagePeerMap.remove(peer);
            notifyLostStoragePeer(peer);
        }
    }

    /**
     * Callers are synchronized, so these helpers call sendEvent while the instance lock is still
     * held.
     */
    private void notifyNewStoragePeer(Peer peer) {
        sendEvent(new NewStoragePeerEvent(peer));
    }

    private void notifyLostStoragePeer(Peer peer) {
        sendEvent(new LostStoragePeerEvent(peer));
    }

    private void notifyNetworkStorageIsStarted() {
        sendEvent(new NetworkStorageStartedEvent());
    }

    private void notifyNetworkStorageIsStopped() {
        sendEvent(new NetworkStorageStoppedEvent());
    }
}
