/*
 * Tests how ChunkRequestsUpdaterPlugin prunes pending requests when a peer is lost, when a
 * resource-unavailable message arrives, and when the network stops. Before each test, fresh
 * collections hold one pending request per peer: pA for chunk 0 of c1 and pB for chunk 1 of c2.
 * The same two requests are also in the wanted set. Headers and request messages are built once
 * per class and shared across tests. The handlers are called directly rather than posted on the
 * bus.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.EmptyTag;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ChunkRequestUpdaterPluginTest extends AbstractShAirPluginTest {
	private Peer pA;
	private Peer pB;
	private ContentId c1;
	private ContentId c2;
	private ContentHeader h1;
	private ContentHeader h2;
	ChunkRequestsUpdaterPlugin updater;
	private ChunkRequestMessage r1_0;
	private ChunkRequestMessage r2_1;
	private RequestedChunkRequests requestedChunkRequests;
	private ChunkRequests chunkRequests;

	@BeforeClass
	@Override
	public void beforeClass() throws Exception {
		super.beforeClass();

		pA = new Peer("pA");
		pB = new Peer("pB");
		c1 = new ContentId("c1", peer);
		c2 = new ContentId("c2", peer);
		// Headers h1 and h2 differ only in their content id and their name string.
		h1 = new ContentHeaderImpl(c1, new EmptyTag(), 0, 2L, "c1",
				String.class, new TransferStatus(1, 2L));
		h2 = new ContentHeaderImpl(c2, new EmptyTag(), 0, 2L, "c2",
				String.class, new TransferStatus(1, 2L));
		// The requests use the name strings as checksums; the handlers tested here match on peers
		// and content ids only.
		r1_0 = new ChunkRequestMessage(new ChunkRequest(c1, 0, "c1"));
		r2_1 = new ChunkRequestMessage(new ChunkRequest(c2, 1, "c2"));

	}

	@BeforeMethod
	@Override
	public void beforeMethod() throws Exception {
		super.beforeMethod();

		// A new set of collections and a new plugin are created for each test, so removals made in
		// one test do not carry into the next.
		requestedChunkRequests = new RequestedChunkRequests();
		chunkRequests = new ChunkRequests();
		updater = new ChunkRequestsUpdaterPlugin(bus, peer,
				requestedChunkRequests, chunkRequests);

		requestedChunkRequests.put(pA, r1_0.getChunkRequest());
		requestedChunkRequests.put(pB, r2_1.getChunkRequest());
		chunkRequests.add(r1_0.getChunkRequest());
		chunkRequests.add(r2_1.getChunkRequest());
	}

	@Test
	public void lostPeerEvent() {
		Assert.assertTrue(requestedChunkRequests.containsKey(pA));
		Assert.assertTrue(requestedChunkRequests.containsKey(pB));

		// Losing pB removes only its pending request, and losing pA afterwards leaves neither peer
		// with entries.
		updater.lostPeerEvent(new LostPeerEvent(pB));

		Assert.assertTrue(requestedChunkRequests.containsKey(pA));
		Assert.assertFalse(requestedChunkRequests.containsKey(pB));

		updater.lostPeerEvent(new LostPeerEvent(pA));

		Assert.assertFalse(requestedChunkRequests.containsKey(pA));
		Assert.assertFalse(requestedChunkRequests.containsKey(pB));
	}

	@Test
	public void contentUnavailableMessageReceived() throws Exception {
		// pA has nothing pending for c2, so this message changes nothing. Then c1 clears pA, c1
		// sent from pB changes nothing, and c2 clears pB.
		updater.messageReceived(pA, new ResourceUnavailableMessage(h2));

		Assert.assertTrue(requestedChunkRequests.containsKey(pA));
		Assert.assertTrue(requestedChunkRequests.containsKey(pB));

		updater.messageReceived(pA, new ResourceUnavailableMessage(h1));

		Assert.assertFalse(requestedChunkRequests.containsKey(pA));
		Assert.assertTrue(requestedChunkRequests.containsKey(pB));

		updater.messageReceived(pB, new ResourceUnavailableMessage(h1));

		Assert.assertFalse(requestedChunkRequests.containsKey(pA));
		Assert.assertTrue(requestedChunkRequests.containsKey(pB));

		updater.messageReceived(pB, new ResourceUnavailableMessage(h2));

		Assert.assertFalse(requestedChunkRequests.containsKey(pA));
		Assert.assertFalse(requestedChunkRequests.containsKey(pB));
	}

	@Test
	public void networkStoppedEvent() {
		Assert.assertFalse(requestedChunkRequests.isEmpty());
		// Every pending request is dropped, whichever peer it belongs to.
		updater.networkStoppedEvent(new NetworkStoppedEvent());
		Assert.assertTrue(requestedChunkRequests.isEmpty());
	}

}
