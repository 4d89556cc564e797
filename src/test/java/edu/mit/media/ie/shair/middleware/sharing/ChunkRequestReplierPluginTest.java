/*
 * Checks that a chunk request sent over a virtual network from a second peer is answered by the
 * replier plugin. The second peer must receive a response holding the stored chunk 0. Fields used
 * but not declared here are inherited from the base test class. A second driver and bus are wired
 * as mutual neighbours of the inherited ones. A mocked listener on the second bus records what
 * arrives there.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;

import org.mockito.ArgumentMatcher;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.testng.annotations.Test;

public class ChunkRequestReplierPluginTest extends AbstractShAirPluginTest {

	@Test
	public void chunkRequestMessageReceivedTest() throws Exception {
		final ContentId cid = new ContentId("content", peer);
		final String data = "DATA";

		net.addEventBus(bus);
		EventBus bus2 = new EventBus();
		final Peer peer2 = new Peer("peer2");
		final VirtualNetworkDriver net2 = new VirtualNetworkDriver(peer2);
		net2.start();
		net2.addEventBus(bus2);
		// Each driver is added as nearby to the other, so messages can flow both ways.
		net.addNearbyNetwork(net2);
		net2.addNearbyNetwork(net);

		DummyNetworkListener l2 = Mockito.mock(DummyNetworkListener.class);
		NetworkEventBusListener.create(bus2, l2);

		new ChunkRequestsReplierPlugin(bus, peer, net, dm, pm);

		ContentHeader header = dm.storeContent(cid, data);
		ChunkRequestMessage chunkRequestMessage = new ChunkRequestMessage(
				new ChunkRequest(cid, 0, header.getCheckSum()));

		// The verify below runs immediately after this send, with no waiting.
		net2.sendToOne(peer, chunkRequestMessage);

		final Chunk expectedChunk = dm.retrieveChunk(cid, 0);
		Mockito.verify(l2).notifyReceived(Matchers.eq(peer),
				Matchers.argThat(new ArgumentMatcher<ChunkResponseMessage>() {
					@Override
					public boolean matches(Object argument) {
						if (!(argument instanceof ChunkResponseMessage)) {
							return false;
						}

						ChunkResponseMessage message = (ChunkResponseMessage) argument;
						return message.getChunk().equals(expectedChunk);
					}
				}));

	}
}
