/*
 * Exercises the chunk request sender plugin with three in-process peers. Each peer is a separate
 * ShAir core built over virtual network and storage drivers. Every test starts from fresh cores,
 * stores and shares content, then links peers by adding each virtual network to the other's nearby
 * list. The two populate tests drive the sender by hand with sendChunkRequest and
 * findPossibleChunkRequests, checking each peer's pending ChunkRequests, per-peer
 * RequestedChunkRequests and RemoteResources headers after every step. The seeking tests instead
 * post TickEvents on the cores' event buses until every pending and requested set drains, then
 * check that all peers hold the same shared content.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.DefaultConfigurationModule;
import edu.mit.media.ie.shair.middleware.ShAir;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Every per-peer array is indexed by peer number, so index i of each array belongs to the core
 * built for peers[i].
 */
public class ChunkRequestSenderPluginTest {

	/**
	 * All arrays are sized by this. The three-node test and the chain and triangle topologies
	 * address peers 0, 1 and 2 directly.
	 */
	private static final int NUM_PEERS = 3;
	
	/**
	 * Built once in beforeClass and reused unchanged by every test; content i is always owned by
	 * peer i.
	 */
	private Peer[] peers = new Peer[NUM_PEERS];
	private ContentId[] contentIds = new ContentId[NUM_PEERS];
	private String[] dataStrings = new String[NUM_PEERS];
	
	/**
	 * Rebuilt before every test method, so no network links, stored content or pending requests
	 * carry over from one test to the next.
	 */
	private VirtualNetworkDriver[] nets = new VirtualNetworkDriver[NUM_PEERS];
	private ContentManagerPlugin[] contentManagers = new ContentManagerPlugin[NUM_PEERS];
	/**
	 * As the tests use them, requests holds the chunks a peer still needs, and requestedRequests
	 * marks, per remote peer, chunks already asked of it. A chunk put into requestedRequests stays
	 * in requests but is left out of findPossibleChunkRequests.
	 */
	private ChunkRequests[] requests = new ChunkRequests[NUM_PEERS];
	private RequestedChunkRequests[] requestedRequests = new RequestedChunkRequests[NUM_PEERS];
	private RemoteResources[] remoteResources = new RemoteResources[NUM_PEERS];
	private ChunkRequestsSenderPlugin[] sender = new ChunkRequestsSenderPlugin[NUM_PEERS];
	private ShAir[] cores = new ShAir[NUM_PEERS];
	private int[] ticks = new int[NUM_PEERS];
	
	
	/**
	 * Runs once per class; it builds only immutable inputs (peer ids, content ids owned by those
	 * peers, and large data strings) that every test reads.
	 */
	@BeforeClass
	public void beforeClass() {
		int size = 1441792;
		for (int i = 0; i < NUM_PEERS; i++) {
			peers[i] = new Peer("p" + i);
			contentIds[i] = new ContentId("c" + i, peers[i]);
			StringBuilder sb = new StringBuilder();
			// Runs size-1 times, appending the decimal text of i%10+j-i on each pass. The
			// resulting string is long enough to span several chunks, which the populate tests
			// need because they address chunks 0 and 1 separately and expect more after them.
			for (int j = 1; j < size; j++) {
				sb.append("" + (i%10+j-i));
			} 
			dataStrings[i] = sb.toString();
		}
	}

	/**
	 * Builds a fresh core per peer before each test. The ScheduledExecutorService is a Mockito
	 * mock, so anything the core schedules on it never runs. Time advances only when a test posts
	 * TickEvents itself, which keeps the hand-driven populate tests step by step.
	 */
	@BeforeMethod
	private void beforeMethod() {
		for (int i = 0; i < NUM_PEERS; i++) {
			ticks[i] = 0;
			
			nets[i] = new VirtualNetworkDriver(peers[i]);
			// Both virtual drivers are started before the core is created from them.
			nets[i].start();
			VirtualStorageDriver storage = new VirtualStorageDriver();
			VirtualNetworkStorageDriver netstorage = new VirtualNetworkStorageDriver();
			netstorage.start();
			cores[i] = ShAir.create(new DefaultConfigurationModule(nets[i], storage, netstorage, Mockito.mock(ScheduledExecutorService.class), false));
			// Each component is fetched through that peer's injector, so the assertions observe
			// the state of that peer's core.
			contentManagers[i] = cores[i].getInjector().getInstance(ContentManagerPlugin.class);
			requests[i] = cores[i].getInjector().getInstance(ChunkRequests.class);
			requestedRequests[i] = cores[i].getInjector().getInstance(RequestedChunkRequests.class);
			remoteResources[i] = cores[i].getInjector().getInstance(RemoteResources.class);
			sender[i] = cores[i].getInjector().getInstance(ChunkRequestsSenderPlugin.class);
		}
	}
	
	/**
	 * Convergence check. It first drains all pending and requested chunk requests, allowing up to
	 * ten seconds of simulated ticks. It then builds the union of every header shared on any peer,
	 * and requires each peer to hold that content with the same checksum, fully transferred and
	 * itself shared.
	 */
	private void verifyAllNodesHaveTheSameSharedContentAtConvergence() throws Exception {
		// make sure all possible requests have ended
		waitAndVerifyAllNodesHaveEmptyChunkRequests(10 * 1000);
		// get all local headers
		Set<ContentHeader> contentHeaders = new HashSet<ContentHeader>();
		// Headers go into a HashSet, so content shared by several peers collapses to one entry
		// when its headers are equal. If they differ, each variant is checked, and all must match
		// the same checksum on every peer.
		for (ContentManagerPlugin contentManager : contentManagers) {
			for (ContentId c : contentManager.getContentIds()) {
				if (contentManager.isShared(c)) {
					contentHeaders.add(contentManager.retrieveContentHeader(c));
				}
			}
		}
		// now check if local shared are stored remotely
		for (int i = 0; i < NUM_PEERS; i++) {
			for (ContentHeader localHeader : contentHeaders) {
				Assert.assertTrue(contentManagers[i].contentExists(localHeader.getContentId()), localHeader.getContentId() + " does not exist in " + peers[i].getPeerId());
				ContentHeader remoteHeader = contentManagers[i].retrieveContentHeader(localHeader.getContentId());
				Assert.assertEquals(remoteHeader.getCheckSum(), localHeader.getCheckSum());
				// Existence alone is not enough: the receiving copy must also have left the
				// transferring state.
				Assert.assertFalse(remoteHeader.isBeingTransferred(), remoteHeader.toString());
				// Received content must end up shared on the receiver as well, not only stored.
				Assert.assertTrue(contentManagers[i].isShared(localHeader.getContentId()), localHeader.getContentId() + " not shared in " + peers[i].getPeerId());
			}
		}
	}
	
	/**
	 * Test population of Remote Resources
	 */
	@Test
	public void populateRemoteResourcesTestTwoNodes() throws Exception {
		// P0 has C0
		ContentHeader header0 = contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		// Only p0 and p1 take part; p2 stays unlinked. p0 stores and shares c0 before linking, so
		// headers are exchanged when the networks are connected.
		contentManagers[0].shareContent(contentIds[0]);
		// requests 0 - send
		// requests 1 - receive
		Assert.assertEquals(requests[0].size(), 0, "Initial ChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[0].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requests[1].size(), 0, "Initial ChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[1].size(), 0, "Initial RequestedChunkRequests size should be zero");
		
		// Links are added in both directions. The assertions right after show that linking alone
		// exchanges headers and fills p1's pending set, with no tick posted.
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);
		
		// receive
		ContentHeader header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		// Each side records exactly one header from the other: p1 records p0's complete header and
		// p0 records p1's empty copy.
		Assert.assertEquals(remoteResources[0].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[0]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[0].getContentHeader(peers[1], contentIds[0]), header1);
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[0], contentIds[0]), header0);
		// receive 
		Assert.assertEquals((Double)header1.getTransferStatus().getPercentageCompleted(), (Double) 0.0);
		// p1's copy starts at zero percent, while the owner's own header is not in transfer.
		Assert.assertFalse(header0.isBeingTransferred());
		// requests 0 - receive the chunks
		// requests 1 - send
		Assert.assertEquals(requests[0].size(), 0, "ChunkRequests size should be zero");
		// The chunk count N is the length of the owner's chunksCompleted array, so the test
		// follows whatever chunk size the core uses. p1 holds one pending request per chunk and p0
		// holds none.
		Assert.assertEquals(requests[1].size(), header0.getTransferStatus().getChunksCompleted().length, "ChunkRequests size should be equal to the number of chunks");
		// none is locked
		for (int i = 0; i < header0.getTransferStatus().getChunksCompleted().length; i++ ) { 
			Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
		}
		Assert.assertEquals(requestedRequests[0].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[0].size(), 0, "Initial RequestedChunkRequests size should be zero");
		// SEARCH FOR POSSIBLE REQUESTS FROM P0
		// CHECK IN P0 REMOTE HEADERS FOR CHUNKS TO REQUEST
		// P0 send
		// P1 receive
		// P1 asks P0 for chunk 0
		sender[1].sendChunkRequest(peers[0], new ChunkRequest(contentIds[0], 0, header0.getCheckSum()));
		// sendChunkRequest completes within the call over the virtual network. The header re-read
		// right after already differs, chunk 0 is gone from p1's pending set, and later checks
		// find chunk 0 completed.
		header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		Assert.assertEquals(remoteResources[0].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[0]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[0], contentIds[0]), header0);
		Assert.assertEquals(remoteResources[0].getContentHeader(peers[1], contentIds[0]), header1);
		// requests 0 - receive the chunks
		// requests 1 - send
		Assert.assertEquals(requests[0].size(), 0, "ChunkRequests size should be zero");
		// With N chunks, p1 now has N-1 pending requests, chunks 1 to N-1.
		Assert.assertEquals(requests[1].size(), header0.getTransferStatus().getChunksCompleted().length - 1, "ChunkRequests size should be equal to the number of chunks minus one");
		for (int i = 1; i < header0.getTransferStatus().getChunksCompleted().length; i++ ) { 
			Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
		}
		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		// With no chunk marked as requested, every pending chunk is offered as possible: N-1 of
		// them, all still in p1's pending set.
		Assert.assertEquals(possibleRequests.size(), header0.getTransferStatus().getChunksCompleted().length - 1);
		Assert.assertTrue(requests[1].containsAll(possibleRequests));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		
		// change requests per peer to 1
		sender[1].setChunkRequestsPerPeer(1);
		// A limit of one request per peer, plus one hand-placed entry for chunk 1 toward p0, puts
		// p0 at its limit, so nothing more may be requested from it.
		requestedRequests[1].put(peers[0], new ChunkRequest(contentIds[0], 1, header0.getCheckSum()));
		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests1 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertTrue(possibleRequests1.isEmpty());
		
		// change requests per peer to 2
		sender[1].setChunkRequestsPerPeer(2);
		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests2 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		// With the limit raised to 2 there is room again, but chunk 1 is still marked as
		// requested, so it stays pending yet is excluded: N-2 possible. The result is not trimmed
		// to the one free slot; for example, 5 chunks give 3 possible requests.
		Assert.assertEquals(possibleRequests2.size(), header0.getTransferStatus().getChunksCompleted().length - 2);
		Assert.assertTrue(requests[1].containsAll(possibleRequests2));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// now contains the locked elements
		Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		// but possible not
		Assert.assertFalse(possibleRequests2.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		
		// send the second request to p0, the one that was "locked"
		sender[1].sendChunkRequest(peers[0], new ChunkRequest(contentIds[0], 1, header0.getCheckSum()));
		// Sending chunk 1 clears it from pending. The possible count stays N-2 because chunk 1 now
		// drops out as completed rather than as requested.
		header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		Set<ChunkRequest> possibleRequests3 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertEquals(possibleRequests3.size(), header0.getTransferStatus().getChunksCompleted().length - 2);
		Assert.assertTrue(requests[1].containsAll(possibleRequests3));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// no longer locked
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		// and not possible otherwuise.
		Assert.assertFalse(possibleRequests3.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		Assert.assertFalse(possibleRequests3.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));

		// Exactly chunks 0 and 1 are complete on p1; every later chunk is still missing.
		Assert.assertTrue(header1.getTransferStatus().getChunksCompleted()[0]);
		Assert.assertTrue(header1.getTransferStatus().getChunksCompleted()[1]);
		for (int i = 2; i < header1.getTransferStatus().getChunksCompleted().length; i++) {
			Assert.assertFalse(header1.getTransferStatus().getChunksCompleted()[i]);
		}
		
		
		// do the same for all them chunk requests, choosing them at random
		while(!requests[1].isEmpty()) {
			// Each pass picks a random possible request. The size check shows that, with nothing
			// marked as requested anymore, every pending chunk is offered. The loop ends only if
			// each send removes its chunk from pending.
			List<ChunkRequest> chunkRequests = sender[1].findPossibleChunkRequests(peers[0]);
			Assert.assertEquals(chunkRequests.size(), requests[1].size());
			Collections.shuffle(chunkRequests);
			ChunkRequest r = chunkRequests.get(0);
			sender[1].sendChunkRequest(peers[0], r);
			// The chunk is already complete in a freshly read header as soon as the send returns.
			Assert.assertTrue(contentManagers[1].retrieveContentHeader(contentIds[0]).getTransferStatus().getChunksCompleted()[r.getChunkIndex()]);
		}
		contentManagers[1].retrieveContentHeader(contentIds[0]);
		// header0 is p0's own header and is not in transfer.
		Assert.assertFalse(header0.isBeingTransferred());
		// The chunks arrived in random order, yet the reassembled content on p1 must equal the
		// original string, which checks chunk indexing and boundaries.
		Assert.assertEquals(contentManagers[1].retrieveContent(contentIds[0]), dataStrings[0]);
		Assert.assertTrue(requests[0].isEmpty());
		Assert.assertTrue(requests[1].isEmpty());
		Set<ChunkRequest> possibleRequests4 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		// With no pending chunks left, nothing is possible either.
		Assert.assertTrue(possibleRequests4.isEmpty());
		
	}

	/**
	 * Chain topology 0-1-2 with no direct link between p0 and p2, so p2 can learn of c0 and fetch
	 * its chunks only through p1.
	 */
	@Test
	public void populateRemoteResourcesTestThreeNodes() throws Exception {
		// P0 0 has C0
		ContentHeader header0 = contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[0].shareContent(contentIds[0]);
		// requests 0 - send
		// requests 1 - receive
		// requests 2 - receive
		Assert.assertEquals(requests[0].size(), 0, "Initial ChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[0].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requests[1].size(), 0, "Initial ChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[1].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requests[2].size(), 0, "Initial ChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[2].size(), 0, "Initial RequestedChunkRequests size should be zero");
		
		// connected 0 <-> 1 <-> 2
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);
		
		nets[2].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[2]);
		
		// receive
		ContentHeader header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		// p2 already holds a header for c0 at zero percent, received through p1 even though p1 has
		// no chunk yet.
		ContentHeader header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
		Assert.assertEquals(remoteResources[0].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[0]).size(), 1, "RemoteResources size should be one");
		// p1 records one header from each neighbour, while p0 and p2 each record only p1's.
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[2]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[2].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");
		
		Assert.assertEquals(remoteResources[0].getContentHeader(peers[1], contentIds[0]), header1);
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[0], contentIds[0]), header0);
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[2], contentIds[0]), header2);
		Assert.assertEquals(remoteResources[2].getContentHeader(peers[1], contentIds[0]), header1);

		// receive 
		Assert.assertFalse(header0.isBeingTransferred());
		Assert.assertEquals((Double)header1.getTransferStatus().getPercentageCompleted(), (Double) 0.0);
		Assert.assertEquals((Double)header2.getTransferStatus().getPercentageCompleted(), (Double) 0.0);
		// requests 0 - receive the chunks
		// requests 1 - send
		// requests 2 - send
		Assert.assertEquals(requests[0].size(), 0, "ChunkRequests size should be zero");
		// Both non-owners list all N chunks as pending, and nothing is marked as requested yet.
		Assert.assertEquals(requests[1].size(), header0.getTransferStatus().getChunksCompleted().length, "ChunkRequests size should be equal to the number of chunks");
		Assert.assertEquals(requests[2].size(), header0.getTransferStatus().getChunksCompleted().length, "ChunkRequests size should be equal to the number of chunks");
		// none is locked
		for (int i = 0; i < header0.getTransferStatus().getChunksCompleted().length; i++ ) { 
			Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
			Assert.assertTrue(requests[2].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
		}
		Assert.assertEquals(requestedRequests[0].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[1].size(), 0, "Initial RequestedChunkRequests size should be zero");
		Assert.assertEquals(requestedRequests[2].size(), 0, "Initial RequestedChunkRequests size should be zero");
		// SEARCH FOR POSSIBLE REQUESTS FROM P0
		// CHECK IN P0 REMOTE HEADERS FOR CHUNKS TO REQUEST
		// P0 send
		// P1 receive

		// P1 asks P0 for chunk 0
		sender[1].sendChunkRequest(peers[0], new ChunkRequest(contentIds[0], 0, header0.getCheckSum()));
		// After p1 fetches chunk 0 from p0, both receivers' headers are re-read. p2's pending set
		// stays at N because p2 has not requested anything.
		header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
		Assert.assertEquals(remoteResources[0].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[0]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[1].getContentHeaders(peers[2]).size(), 1, "RemoteResources size should be one");
		Assert.assertEquals(remoteResources[2].getContentHeaders(peers[1]).size(), 1, "RemoteResources size should be one");

		Assert.assertEquals(remoteResources[0].getContentHeader(peers[1], contentIds[0]), header1);
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[0], contentIds[0]), header0);
		Assert.assertEquals(remoteResources[1].getContentHeader(peers[2], contentIds[0]), header2);
		Assert.assertEquals(remoteResources[2].getContentHeader(peers[1], contentIds[0]), header1);

		// requests 0 - receive the chunks
		// requests 1 - send
		// requests 2 - send
		Assert.assertEquals(requests[0].size(), 0, "ChunkRequests size should be zero");
		Assert.assertEquals(requests[1].size(), header0.getTransferStatus().getChunksCompleted().length - 1, "ChunkRequests size should be equal to the number of chunks minus one");
		Assert.assertEquals(requests[2].size(), header0.getTransferStatus().getChunksCompleted().length, "ChunkRequests size should be equal to the number of chunks");

		// check what is or is not locked.
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// Pending sets are per peer: chunk 0 leaves p1's set but stays in p2's.
		Assert.assertTrue(requests[2].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));

		for (int i = 1; i < header0.getTransferStatus().getChunksCompleted().length; i++ ) { 
			Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
			Assert.assertTrue(requests[2].contains(new ChunkRequest(contentIds[0], i, header0.getCheckSum())));
		}

		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));

		Assert.assertEquals(possibleRequests.size(), header0.getTransferStatus().getChunksCompleted().length - 1);

		Assert.assertTrue(requests[1].containsAll(possibleRequests));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));

		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P1
		Set<ChunkRequest> possibleRequests1 = new HashSet<ChunkRequest>(sender[2].findPossibleChunkRequests(peers[1]));

		// only because it was locked from 1 
		Assert.assertEquals(possibleRequests1.size(), 1);

		// Candidates toward p1 are limited to chunks p1 already holds. p1 has only chunk 0, so
		// that is p2's single candidate, while chunks 1 to N-1 stay pending on p2. The check after
		// p1 gets chunk 1 confirms this, as both then appear.
		Assert.assertTrue(possibleRequests1.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));

		// change requests per pear to 1
		sender[1].setChunkRequestsPerPeer(1);
		// Same limit scenario as in the two-node test: one allowed request toward p0, already used
		// by the hand-placed chunk 1.
		requestedRequests[1].put(peers[0], new ChunkRequest(contentIds[0], 1, header0.getCheckSum()));

		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests2 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertTrue(possibleRequests2.isEmpty());

		// change requests per peer to 2
		sender[1].setChunkRequestsPerPeer(2);

		// SEARCH FOR MORE POSSIBLE REQUESTS FROM P0
		Set<ChunkRequest> possibleRequests3 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		// Limit 2 with chunk 1 still marked gives N-2 candidates, none of them chunk 0 or chunk 1.
		Assert.assertEquals(possibleRequests3.size(), header0.getTransferStatus().getChunksCompleted().length - 2);
		Assert.assertTrue(requests[1].containsAll(possibleRequests3));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// now contains the locked elements
		Assert.assertTrue(requests[1].contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		// but possible not
		Assert.assertFalse(possibleRequests3.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));

		// send the second request to p0, the one that was "locked"
		sender[1].sendChunkRequest(peers[0], new ChunkRequest(contentIds[0], 1, header0.getCheckSum()));
		// Re-read after p1 completes chunk 1, which clears it from p1's pending set without
		// changing p2's.
		header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
		Set<ChunkRequest> possibleRequests4 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertEquals(possibleRequests4.size(), header0.getTransferStatus().getChunksCompleted().length - 2);
		Assert.assertTrue(requests[1].containsAll(possibleRequests4));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// no longer locked
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		// and not possible for both.
		Assert.assertFalse(possibleRequests4.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		Assert.assertFalse(possibleRequests4.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));

		Set<ChunkRequest> possibleRequests5 = new HashSet<ChunkRequest>(sender[2].findPossibleChunkRequests(peers[1]));
		// p1 now holds chunks 0 and 1, so both become candidates for p2.
		Assert.assertEquals(possibleRequests5.size(), 2);
		Assert.assertTrue(possibleRequests5.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		Assert.assertTrue(possibleRequests5.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));


		Assert.assertTrue(header1.getTransferStatus().getChunksCompleted()[0]);
		Assert.assertTrue(header1.getTransferStatus().getChunksCompleted()[1]);
		for (int i = 2; i < header1.getTransferStatus().getChunksCompleted().length; i++) {
			Assert.assertFalse(header1.getTransferStatus().getChunksCompleted()[i]);
		}

		// p2 still has no chunk at all, because only p1 has sent requests so far.
		Assert.assertEquals((Double)header2.getTransferStatus().getPercentageCompleted(), (Double) 0.0);

		// P2 recieve chunk 1 from P1
		sender[2].sendChunkRequest(peers[1], new ChunkRequest(contentIds[0], 1, header0.getCheckSum()));
		// p2 fetches chunk 1 from p1, an intermediate peer rather than the owner. p1's own pending
		// and possible sets stay as they were.
		header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
		header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
		Set<ChunkRequest> possibleRequests6 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertEquals(possibleRequests6.size(), header0.getTransferStatus().getChunksCompleted().length - 2);
		Assert.assertTrue(requests[1].containsAll(possibleRequests6));
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		// no longer locked
		Assert.assertFalse(requests[1].contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));
		// and not possible for both.
		Assert.assertFalse(possibleRequests6.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));
		Assert.assertFalse(possibleRequests6.contains(new ChunkRequest(contentIds[0], 1, header0.getCheckSum())));

		Set<ChunkRequest> possibleRequests7 = new HashSet<ChunkRequest>(sender[2].findPossibleChunkRequests(peers[1]));
		// Chunk 1 is complete on p2, leaving chunk 0 as p2's only candidate toward p1.
		Assert.assertEquals(possibleRequests7.size(), 1);
		Assert.assertTrue(possibleRequests7.contains(new ChunkRequest(contentIds[0], 0, header0.getCheckSum())));

		// p2 holds only chunk 1, so chunks can complete out of index order.
		Assert.assertFalse(header2.getTransferStatus().getChunksCompleted()[0]);
		Assert.assertTrue(header2.getTransferStatus().getChunksCompleted()[1]);
		for (int i = 2; i < header2.getTransferStatus().getChunksCompleted().length; i++) {
			Assert.assertFalse(header2.getTransferStatus().getChunksCompleted()[i]);
		}

		// Drains p1's pending set from p0 in random order, re-reading both receivers' headers on
		// each pass.
		while(!requests[1].isEmpty()) {
			List<ChunkRequest> chunkRequests = sender[1].findPossibleChunkRequests(peers[0]);
			Assert.assertEquals(chunkRequests.size(), requests[1].size());
			Collections.shuffle(chunkRequests);
			ChunkRequest r = chunkRequests.get(0);
			sender[1].sendChunkRequest(peers[0], r);
			// check that headers are synchronized
			header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
			header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
			Assert.assertTrue(header1.getTransferStatus().getChunksCompleted()[r.getChunkIndex()]);
		}
		Assert.assertFalse(header0.isBeingTransferred());
		Assert.assertFalse(header1.isBeingTransferred());
		// p1 finishing does not advance p2: p2 receives chunks only when it sends requests itself,
		// so it is still transferring and its pending set is non-empty.
		Assert.assertTrue(header2.isBeingTransferred());

		Assert.assertEquals(contentManagers[1].retrieveContent(contentIds[0]), dataStrings[0]);
		Assert.assertTrue(requests[0].isEmpty());
		Assert.assertTrue(requests[1].isEmpty());
		Assert.assertFalse(requests[2].isEmpty());
		Set<ChunkRequest> possibleRequests8 = new HashSet<ChunkRequest>(sender[1].findPossibleChunkRequests(peers[0]));
		Assert.assertTrue(possibleRequests8.isEmpty());

		// p1 now holds every chunk, so each of p2's pending chunks is a candidate toward p1, as
		// the size check asserts.
		while(!requests[2].isEmpty()) {
			List<ChunkRequest> chunkRequests = sender[2].findPossibleChunkRequests(peers[1]);
			Assert.assertEquals(chunkRequests.size(), requests[2].size());
			Collections.shuffle(chunkRequests);
			ChunkRequest r = chunkRequests.get(0);
			sender[2].sendChunkRequest(peers[1], r);
			// check that headers are synchronized
			header1 = contentManagers[1].retrieveContentHeader(contentIds[0]);
			header2 = contentManagers[2].retrieveContentHeader(contentIds[0]);
			Assert.assertTrue(header2.getTransferStatus().getChunksCompleted()[r.getChunkIndex()]);
		}
		Assert.assertFalse(header0.isBeingTransferred());
		Assert.assertFalse(header1.isBeingTransferred());
		Assert.assertFalse(header2.isBeingTransferred());

		// p2 receives the full content without ever being linked to the owner.
		Assert.assertEquals(contentManagers[2].retrieveContent(contentIds[0]), dataStrings[0]);
		Assert.assertTrue(requests[0].isEmpty());
		Assert.assertTrue(requests[1].isEmpty());
		Assert.assertTrue(requests[2].isEmpty());
	}
	
	/**
	 * All remote resources are received
	 */
	@Test
	public void testSeekingPreSharedDisjoint() throws Exception {
		// Each peer stores and shares only its own content before the chain p0-p1-p2 is linked.
		// Convergence needs every peer to end with c0, c1 and c2, so c0 and c2 must pass through
		// p1.
		contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[1].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[2].storeContent(contentIds[2], dataStrings[2]);
		
		contentManagers[0].shareContent(contentIds[0]);
		contentManagers[1].shareContent(contentIds[1]);
		contentManagers[2].shareContent(contentIds[2]);
		
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);
		
		nets[1].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[1]);
		
		// I should be receiving the additional content
		verifyAllNodesHaveTheSameSharedContentAtConvergence();
	}
	
	/**
	 * All remote resources are received
	 */
	@Test
	public void testSeekingPostSharedDisjoint() throws Exception {
		// Same holdings, but the peers form a full triangle and share only after all links exist,
		// so headers must spread when sharing starts rather than when links form.
		contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[1].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[2].storeContent(contentIds[2], dataStrings[2]);
		
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);

		nets[1].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[1]);
		
		nets[0].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[0]);
		
		contentManagers[0].shareContent(contentIds[0]);
		contentManagers[1].shareContent(contentIds[1]);
		contentManagers[2].shareContent(contentIds[2]);
		
		// I should be receiving the additional content 
		verifyAllNodesHaveTheSameSharedContentAtConvergence();
	}
	
	/**
	 * All remote resources are received
	 */
	@Test
	public void testSeekingPreSharedMixed() throws Exception {
		// p0 holds all three contents, p1 holds c1 and p2 holds c2, so c1 and c2 are each shared
		// by two peers. The full triangle is linked after all sharing.
		contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[0].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[0].storeContent(contentIds[2], dataStrings[2]);

		contentManagers[1].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[2].storeContent(contentIds[2], dataStrings[2]);
		
		
		contentManagers[0].shareContent(contentIds[0]);
		contentManagers[0].shareContent(contentIds[1]);
		contentManagers[1].shareContent(contentIds[1]);
		contentManagers[2].shareContent(contentIds[2]);
		contentManagers[0].shareContent(contentIds[2]);
		
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);
		
		nets[1].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[1]);
		
		nets[0].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[0]);
		
		// I should be receiving the additional content
		verifyAllNodesHaveTheSameSharedContentAtConvergence();
	}


	/**
	 * All remote resources are received
	 */
	@Test
	public void testSeekingPostSharedMixed() throws Exception {
		// Same holdings with only the chain p0-p1-p2, linked before sharing. p2 can reach c1 on p1
		// directly, but c0 only through p1.
		contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[0].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[0].storeContent(contentIds[2], dataStrings[2]);
		
		contentManagers[1].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[2].storeContent(contentIds[2], dataStrings[2]);
		
		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);
		
		nets[1].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[1]);
		
		contentManagers[0].shareContent(contentIds[0]);
		contentManagers[0].shareContent(contentIds[1]);
		contentManagers[1].shareContent(contentIds[1]);
		contentManagers[2].shareContent(contentIds[2]);
		contentManagers[0].shareContent(contentIds[2]);
	
		
		// I should be receiving the additional content
		verifyAllNodesHaveTheSameSharedContentAtConvergence();
	}

	@Test
	public void testSeekingMixedShared() throws Exception {
		// Interleaves sharing with linking. c0 is shared before p0-p1 are linked, c1 on p0 between
		// the two link steps, and the remaining shares after p1-p2 are linked.
		contentManagers[0].storeContent(contentIds[0], dataStrings[0]);
		contentManagers[0].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[0].storeContent(contentIds[2], dataStrings[2]);
		
		contentManagers[1].storeContent(contentIds[1], dataStrings[1]);
		contentManagers[2].storeContent(contentIds[2], dataStrings[2]);
		
		contentManagers[0].shareContent(contentIds[0]);

		nets[0].addNearbyNetwork(nets[1]);
		nets[1].addNearbyNetwork(nets[0]);

		contentManagers[0].shareContent(contentIds[1]);
		
		nets[1].addNearbyNetwork(nets[2]);
		nets[2].addNearbyNetwork(nets[1]);
		
		contentManagers[2].shareContent(contentIds[2]);
		contentManagers[1].shareContent(contentIds[1]);
		contentManagers[0].shareContent(contentIds[2]);
		
		
		// I should be receiving the additional content
		verifyAllNodesHaveTheSameSharedContentAtConvergence();
	}
	
	
	/**
	 * Checks that a tick which throws still lets another thread take the content manager's lock.
	 */
	@Test
	public void testContentLockIsReleasedWhenATickFails() throws Exception {
		// A mocked driver whose getPeers throws makes generateAndSendChunkRequests fail partway
		// through.
		NetworkDriver failing = Mockito.mock(NetworkDriver.class);
		Mockito.when(failing.getPeers()).thenThrow(new IllegalStateException("no peers"));
		// The plugin is built directly on p0's components with a separate EventBus, not the
		// core's, so only the explicit call below runs it.
		ChunkRequestsSenderPlugin plugin = new ChunkRequestsSenderPlugin(new EventBus(), peers[0], failing,
				contentManagers[0], requestedRequests[0], remoteResources[0], requests[0]);
		try {
			plugin.generateAndSendChunkRequests();
			// Assert.fail throws AssertionError, which the IllegalStateException catch does not
			// swallow, so a call that returns normally fails the test.
			Assert.fail();
		} catch (IllegalStateException e) {
			// the tick fails
		}
		// The lock is taken from another thread. If the failed call had left it held by the test
		// thread, this thread would block in lock().
		Thread other = new Thread() {
			@Override
			public void run() {
				contentManagers[0].lock();
				contentManagers[0].unlock();
			}
		};
		// The thread is a daemon so one stuck in lock() cannot keep the JVM alive. The join waits
		// at most five seconds before the liveness check.
		other.setDaemon(true);
		other.start();
		other.join(5000);
		Assert.assertFalse(other.isAlive(), "the content lock is still held");
	}

	/**
	 * Checks if all nodes have empty chunk requests and empty requested chunk requests
	 */
	private boolean checkAllNodesHaveEmptyChunkRequests() {
		// Uses &= rather than returning early, so every collection is read, each under that
		// collection's monitor.
		boolean success = true;
		for (ChunkRequests r : requests) {
			synchronized(r) {
				success &= r.isEmpty();
			}
		}
		for (RequestedChunkRequests r : requestedRequests) {
			synchronized(r) {
				success &= r.isEmpty();
			}
		}
		return success;
		
	}
	
	/**
	 * Posts repeat ticks, each to a randomly chosen peer's EventBus, sleeping timeMs after each
	 * one. An interrupt only cuts that sleep short.
	 */
	private void runSystem(int timeMs, int repeat) {
		Random rnd = new Random();
		// Local counters, so per-peer tick numbering restarts at zero on every call.
		int[] ticks = new int[NUM_PEERS];
		for (int t = 0; t < repeat; t++ ) {
			int i = rnd.nextInt(NUM_PEERS);
			EventBus bus = cores[i].getInjector().getInstance(EventBus.class);
			bus.post(new TickEvent(ticks[i]++, 100));
			long delay = timeMs;
			try { Thread.sleep(delay); } catch (InterruptedException e) {}
		}
	}
	
	/**
	 * Simulates time only for maxWaitMs or until all nodes have empty chunk requests
	 * Finally asserts that that all nodes have empty chunk requests
	 */
	private void waitAndVerifyAllNodesHaveEmptyChunkRequests(int maxWaitMs) {
		// Posts one tick first, then polls for ceil(maxWaitMs/100) iterations; for example, 10000
		// ms gives 100. Each iteration runs 10 random ticks with 10 ms sleeps, about 100 ms, so
		// total sleep roughly matches maxWaitMs. Peers are drawn at random, so a given peer may
		// get fewer ticks than others.
		runSystem(100, 1);
		int pollingIterationsLeft = (int)Math.ceil(1.0 * maxWaitMs/100.0);
		// Stops early as soon as every pending and requested set is empty.
		while (pollingIterationsLeft > 0 && !checkAllNodesHaveEmptyChunkRequests()) {
			pollingIterationsLeft = pollingIterationsLeft - 1;
			runSystem(10, 10);
		}
		// Asserts per peer, under the same monitors as the check, so a failure names the peer and
		// its remaining count.
		for (int i = 0; i < requests.length; i++) {
			synchronized (requests[i]) {
				Assert.assertTrue(requests[i].isEmpty(), "Peer " + i + " does not have empty requests (" + requests[i].size() + ")");			
			}
		}
		for (int i = 0; i < requests.length; i++) {
			synchronized (requestedRequests[i]) {
				Assert.assertTrue(requestedRequests[i].isEmpty(), "Peer " + i + " does not have empty requested requests");
			}
		}
	}

	
}
