/*
 * Unit tests for RemoteResources that need no networking. Each test starts from three peers: p1
 * holds c1A, c1B and c3, p2 holds c2A, c2B and c3, and p3 holds only c3. Header h3 is recorded
 * under all three peers, so removing it from one peer leaves the other two unchanged. The tests
 * cover lookup by peer and id, per-peer header sets, the peer set, dropping a peer whose last
 * header is removed, whole-peer removal, and how immutable copies are kept apart from the
 * original.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.EmptyTag;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;

import java.util.HashSet;
import java.util.Set;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class RemoteResourceTest {

    private RemoteResources rc;
    private Peer p1, p2, p3;
    private Set<Peer> contributors;
    private ContentId c1A, c1B, c2A, c2B, c3;
    private ContentHeader h1A, h1B, h2A, h2B, h3;

    @BeforeMethod
    public void beforeMethod() {
        rc = new RemoteResources();
        p1 = new Peer("p1");
        p2 = new Peer("p2");
        p3 = new Peer("p3");
        contributors = new HashSet<Peer>();
        contributors.add(p1);
        contributors.add(p2);
        contributors.add(p3);
        c1A = new ContentId("c1A", p1);
        c1B = new ContentId("c1B", p1);
        c2A = new ContentId("c2A", p2);
        c2B = new ContentId("c2B", p2);
        c3 = new ContentId("c3", p3);

        // Create a few headers with names (for testing)
        h1A = new ContentHeaderImpl(c1A, new EmptyTag(), 0L, 100L, "ABCCBA", String.class, new TransferStatus(128, 100L));
        h1B = new ContentHeaderImpl(c1B, new EmptyTag(), 1L, 101L, "ABCABC", String.class, new TransferStatus(128, 101L));
        h2A = new ContentHeaderImpl(c2A, new EmptyTag(), 2L, 102L, "ABCBAC", String.class, new TransferStatus(128, 102L));
        h2B = new ContentHeaderImpl(c2B, new EmptyTag(), 3L, 103L, "ABCCAB", String.class, new TransferStatus(128, 103L));
        h3 = new ContentHeaderImpl(c3, new EmptyTag(), 3L, 104L, "ABCAAA", String.class, new TransferStatus(128, 104L));

        // Place the contents in the remote resource objects
        rc.putContent(p1, h1A);
        rc.putContent(p1, h1B);
        // Adding the same h3 object under several peers stores a separate entry in each peer's
        // inner map.
        rc.putContent(p1, h3);

        rc.putContent(p2, h2A);
        rc.putContent(p2, h2B);
        rc.putContent(p2, h3);

        // h3 is p3's only header, so removing it would also remove p3 from the peer set.
        rc.putContent(p3, h3);
    }

    @Test
    public void getContentHeader() {
        // Each lookup goes through the peer first, so asking p2 for c1A would return null even
        // though p1 holds that content.
        Assert.assertEquals(rc.getContentHeader(p1, c1A), h1A);
        Assert.assertEquals(rc.getContentHeader(p1, c1B), h1B);
        Assert.assertEquals(rc.getContentHeader(p1, c3), h3);

        Assert.assertEquals(rc.getContentHeader(p2, c2A), h2A);
        Assert.assertEquals(rc.getContentHeader(p2, c2B), h2B);
        Assert.assertEquals(rc.getContentHeader(p2, c3), h3);

        Assert.assertEquals(rc.getContentHeader(p3, c3), h3);
    }

    @Test
    public void getContentHeaders() {
        Set<ContentHeader> s1 = new HashSet<ContentHeader>();
        Set<ContentHeader> s2 = new HashSet<ContentHeader>();
        Set<ContentHeader> s3 = new HashSet<ContentHeader>();

        s1.add(h1A);
        s1.add(h1B);
        s1.add(h3);

        s2.add(h2A);
        s2.add(h2B);
        s2.add(h3);

        s3.add(h3);

        // Set equality ignores order, so these checks hold however the map iterates.
        Assert.assertEquals(rc.getContentHeaders(p1), s1);
        Assert.assertEquals(rc.getContentHeaders(p2), s2);
        Assert.assertEquals(rc.getContentHeaders(p3), s3);
    }

    @Test
    public void headerWithoutChecksumYet() {
        // as the content manager writes it while a file is still being stored
        ContentHeader storing = new ContentHeaderImpl(c1A, new EmptyTag(), 0L, 100L, null, String.class, new TransferStatus(128, 100L));
        Assert.assertFalse(storing.equals(h1A));
        // storing has the same content id as h1A, so it replaces h1A in p1's inner map rather than
        // being added next to it.
        rc.putContent(p1, storing);
        Assert.assertTrue(rc.getContentHeaders(p1).contains(storing));
    }

    @Test
    public void immutableCopyKeepsItsHeaders() {
        // The copy is taken before the changes below and must not reflect them.
        RemoteResources copy = rc.createImmutableCopy();
        rc.putContent(p1, h2A);
        rc.removeContent(p2, c2A);
        // After the original adds h2A under p1 and removes c2A from p2, the copy still shows null
        // for p1 and c2A and keeps h2A under p2.
        Assert.assertNull(copy.getContentHeader(p1, c2A));
        Assert.assertEquals(copy.getContentHeader(p2, c2A), h2A);
    }

    @Test
    public void getPeers() {
        Set<Peer> s = new HashSet<Peer>();
        s.add(p1);
        s.add(p2);
        s.add(p3);

        Assert.assertEquals(rc.getPeers(), s);
    }

    @Test
    public void removeContent() {
        // After this removal, p1 holds h1B and h3.
        rc.removeContent(p1, c1A);
        Set<ContentHeader> s1 = new HashSet<ContentHeader>();
        s1.add(h1B);
        s1.add(h3);
        Assert.assertEquals(rc.getContentHeaders(p1), s1);

        rc.removeContent(p1, c1B);
        s1.remove(h1B);
        Assert.assertEquals(rc.getContentHeaders(p1), s1);

        // This empties p1's inner map, so removeContent drops p1 entirely and
        // getContentHeaders(p1) falls back to an empty set.
        rc.removeContent(p1, c3);
        s1.remove(h3);
        Assert.assertEquals(rc.getContentHeaders(p1), s1);
        Assert.assertTrue(rc.getContentHeaders(p1).isEmpty());

        Set<Peer> s = new HashSet<Peer>();
        s.add(p2);
        s.add(p3);

        // Only p1 disappears; p2 and p3 still have headers.
        Assert.assertEquals(rc.getPeers(), s);
    }

    @Test
    public void removePeer() {
        // removePeer drops a peer with all its headers at once; h3 remains recorded under the
        // peers that are not removed.
        rc.removePeer(p3);

        Set<Peer> s = new HashSet<Peer>();
        s.add(p1);
        s.add(p2);

        Assert.assertEquals(rc.getPeers(), s);

        rc.removePeer(p2);
        s.remove(p2);
        Assert.assertEquals(rc.getPeers(), s);

        rc.removePeer(p1);
        s.remove(p1);
        Assert.assertEquals(rc.getPeers(), s);

        // Once all three peers are removed, the outer map is empty.
        Assert.assertTrue(rc.getPeers().isEmpty());
    }
}
