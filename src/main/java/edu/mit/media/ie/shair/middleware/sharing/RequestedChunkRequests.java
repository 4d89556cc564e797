/*
 * Records outstanding chunk requests per peer as a set multimap that forwards every call to a
 * HashMultimap. Each forwarding method is synchronized on the wrapper, so single calls from
 * different threads are serialized. The keySet, keys, values, get, entries and asMap methods
 * return views of the underlying multimap; these views reflect later puts and removals, and
 * changes made through them reach the stored requests.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the outstanding chunk requests.
 */
@Singleton
public class RequestedChunkRequests implements SetMultimap<Peer, ChunkRequest> {

    /**
     * Each peer maps to a set of requests, so an identical peer and request pair is stored only
     * once.
     */
    private SetMultimap<Peer, ChunkRequest> requests;

    @Inject
    public RequestedChunkRequests() {
        this.requests = HashMultimap.create();
    }

    @Override
    public synchronized int size() {
        return requests.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return requests.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return requests.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        return requests.containsValue(value);
    }

    @Override
    public synchronized boolean containsEntry(Object key, Object value) {
        return requests.containsEntry(key, value);
    }

    @Override
    public synchronized boolean put(Peer key, ChunkRequest value) {
        // Returns false when this peer already has an equal request, leaving the size unchanged.
        return requests.put(key, value);
    }

    @Override
    public synchronized boolean remove(Object key, Object value) {
        // Returns true only if the pair was present.
        return requests.remove(key, value);
    }

    @Override
    public synchronized boolean putAll(Peer key, Iterable<? extends ChunkRequest> values) {
        return requests.putAll(key, values);
    }

    @Override
    public synchronized boolean putAll(Multimap<? extends Peer, ? extends ChunkRequest> multimap) {
        return requests.putAll(multimap);
    }

    @Override
    public synchronized void clear() {
        requests.clear();
    }

    @Override
    public synchronized Set<Peer> keySet() {
        return requests.keySet();
    }

    @Override
    public synchronized Multiset<Peer> keys() {
        return requests.keys();
    }

    @Override
    public synchronized Collection<ChunkRequest> values() {
        return requests.values();
    }

    @Override
    public synchronized Set<ChunkRequest> get(Peer key) {
        // For a peer with no requests, this returns an empty view; adding to that view adds
        // entries to the multimap.
        return requests.get(key);
    }

    @Override
    public synchronized Set<ChunkRequest> removeAll(Object key) {
        // Returns the removed requests, or an empty set for an unknown peer.
        return requests.removeAll(key);
    }

    @Override
    public synchronized Set<ChunkRequest> replaceValues(Peer key, Iterable<? extends ChunkRequest> values) {
        return requests.replaceValues(key, values);
    }

    @Override
    public synchronized Set<Map.Entry<Peer, ChunkRequest>> entries() {
        return requests.entries();
    }

    @Override
    public synchronized Map<Peer, Collection<ChunkRequest>> asMap() {
        // The map view's collections are the multimap's own value sets.
        return requests.asMap();
    }
}
