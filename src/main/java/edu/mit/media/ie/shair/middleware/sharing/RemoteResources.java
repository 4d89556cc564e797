/*
 * Keeps, for each remote peer, the content headers it advertised, keyed by content id. All public
 * methods synchronize on the instance. Reads hand back immutable copies or single headers, so
 * later changes never show through them. A peer stays in the outer map only while it holds at
 * least one header: putContent adds a peer together with a header, removeContent drops a peer
 * whose inner map becomes empty, and removePeer drops a peer outright.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the list of peers and all of the content associated.
 *
 * All functions in this class are synchronized.
 */
@Singleton
public class RemoteResources {

    /**
     * Peer to (content id to header); in copies made by createImmutableCopy, both levels are
     * ImmutableMaps.
     */
    private Map<Peer, Map<ContentId, ContentHeader>> map;
    private final Logger logger;

    public RemoteResources() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.map = new HashMap<Peer, Map<ContentId, ContentHeader>>();
    }

    /**
     * The outer and the inner maps are copied immutably, so the copy does not change with the
     * original. A later mutating call on the copy will fail.
     */
    public synchronized RemoteResources createImmutableCopy() {
        RemoteResources copy = new RemoteResources();
        synchronized (copy) {
            // Writing copy.map while holding the copy's monitor makes the new map visible to later
            // synchronized calls on the copy.
            ImmutableMap.Builder<Peer, Map<ContentId, ContentHeader>> builder = ImmutableMap.builder();
            for (Map.Entry<Peer, Map<ContentId, ContentHeader>> entry : this.map.entrySet()) {
                // Each inner map is copied as well, so a later putContent on the original peer's
                // map does not reach the copy.
                builder.put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            copy.map = builder.build();
            return copy;
        }
    }

    public synchronized Set<Peer> getPeers() {
        return ImmutableSet.copyOf(map.keySet());
    }

    public synchronized ContentHeader getContentHeader(Peer peer, ContentId id) {
        Map<ContentId, ContentHeader> peerMap = map.get(Preconditions.checkNotNull(peer));
        // An unknown peer and an unknown id both yield null; a null peer throws
        // NullPointerException from checkNotNull.
        return peerMap == null ? null : peerMap.get(id);
    }

    public synchronized Set<ContentHeader> getContentHeaders(Peer peer) {
        Map<ContentId, ContentHeader> peerMap = map.get(Preconditions.checkNotNull(peer));
        // An unknown peer gives an empty set rather than null.
        return peerMap == null ? ImmutableSet.<ContentHeader>of() : ImmutableSet.copyOf(peerMap.values());
    }

    public synchronized void putContent(Peer peer, ContentHeader header) {
        Preconditions.checkNotNull(peer);
        Preconditions.checkNotNull(header);
        logger.debug("ADDED " + peer + " (" + header + ")");

        Map<ContentId, ContentHeader> peerMap = map.get(peer);
        if(peerMap == null) {
            peerMap = new HashMap<ContentId, ContentHeader>();
            map.put(peer, peerMap);
        }

        // A second header with the same content id from the same peer replaces the first.
        peerMap.put(header.getContentId(), header);
    }

    public synchronized void removePeer(Peer peer) {
        map.remove(Preconditions.checkNotNull(peer));
    }

    public synchronized void removeContent(Peer peer, ContentId contentId) {
        Preconditions.checkNotNull(peer);
        Preconditions.checkNotNull(contentId);

        Map<ContentId, ContentHeader> peerMap = map.get(peer);
        if(peerMap != null) {
            ContentHeader header = peerMap.remove(contentId);
            // The logged header is null when the peer never had this id.
            logger.debug("REMOVED " + peer + " (" + header + ")");
            // For example, removing the last of p1's three headers also removes p1 from getPeers.
            if(peerMap.isEmpty()) {
                map.remove(peer);
            }
        }
    }

}
