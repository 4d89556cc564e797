/*
 * Checks end to end that the advertising plugin sends the right availability messages to a second
 * virtual peer. Each test attaches a mocked listener to the second peer's network through its own
 * EventBus, stores content, links the two virtual networks both ways, then drives sharing,
 * unsharing, deletion or updates. Mockito verification with custom matchers then checks which
 * messages that peer got from the local peer. The setup runs before every test, so each test
 * starts from fresh drivers and plugins.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessorImpl;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.mockito.ArgumentMatcher;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ResourceAdvertisingPluginTest extends AbstractShAirPluginTest {
	
	private ContentId cid;
	private VirtualNetworkDriver net2;
	private Peer peer2;
	private RemoteResources rc;
	/**
	 * Payload stored under cid in every test; its value plays no part in what is checked.
	 */
	private String data = "DATA";
	
	@Override
	@BeforeMethod
	public void beforeMethod() throws Exception {
		// Runs first because the lines below use net, dm, bus and peer.
		super.beforeMethod();
		rc = new RemoteResources();
		peer2 = new Peer("peer2");
		net2 = new VirtualNetworkDriver(peer2);
		// The second driver is started before any test links it to net.
		net2.start();
		// The content id names peer2, but it is stored and shared through the local content
		// manager dm.
		cid = new ContentId("content", peer2);
		
		// add necessary network functionality
		net.addEventBus(bus);
		dm.addEventBus(bus);
		
		// add desired plugins
		new ResourceAdvertisingPlugin(bus, peer, net, dm);
		// Both plugins are built against the same bus and their references are not kept; the
		// availability plugin gets its own separate content manager.
		new RemoteResourceAvailabilityPlugin(bus, peer, rc, new ContentManagerPlugin(new StorageAccessorImpl(new VirtualStorageDriver())));
		
	}
	
	@Test
	public void newPeerEventUnsharedContent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		// Routes whatever net2 receives on bus2 to the mock l2, which the verify calls then
		// inspect.
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		// Linking in both directions is what makes each side see the other as a new peer.
		net.addNearbyNetwork(net2);
		
		// The content was stored but never shared, so the new-peer message must not carry exactly
		// this header.
		verify(l2, never()).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
	}
	
	@Test
	public void newPeerEventSharedContent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		dm.shareContent(cid);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		verify(l2).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
	}
	
	@Test
	public void sharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		// Before sharing, linking the peers alone must not advertise the stored content.
		verify(l2, never()).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
		
		dm.shareContent(cid);
		
		// Sharing after the peers are linked must send exactly one matching availability message.
		verify(l2).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
	}
	
	@Test
	public void unsharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		dm.shareContent(cid);
		// Unsharing right after sharing must still produce an unavailability message for this
		// header.
		dm.unshareContent(cid);
				
		verify(l2).notifyReceived(eq(peer), argThat(matchUnavailableContent(header)));
	}
	
	@Test
	public void removedSharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		dm.shareContent(cid);
		dm.deleteContent(cid);
				
		verify(l2).notifyReceived(eq(peer), argThat(matchUnavailableContent(header)));
	}
	
	/**
	 * TestNG skips this test because enabled is false; it expects no unavailability message when
	 * content that was never shared is deleted.
	 */
	@Test(enabled = false)
	public void removedUnsharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		dm.deleteContent(cid);
				
		verify(l2, never()).notifyReceived(eq(peer), argThat(matchUnavailableContent(header)));
	}
	
	@Test
	public void updatedUnsharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		// The listener is attached only after linking and sharing, so messages sent during those
		// steps are not recorded. This leaves only what follows the re-store below.
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		// Storing the same header again is the update under test.
		dm.storeContentHeader(header);
				
		verify(l2, never()).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
	}
	
	@Test
	public void updatedSharedContentEvent() throws IOException {
		DummyNetworkListener l2 = mock(DummyNetworkListener.class);
		
		ContentHeader header = dm.storeContent(cid, data);
		
		net2.addNearbyNetwork(net);
		net.addNearbyNetwork(net2);
		
		dm.shareContent(cid);
		
		EventBus bus2 = new EventBus();
		net2.addEventBus(bus2);
		NetworkEventBusListener.create(bus2, l2);
		
		dm.storeContentHeader(header);
				
		// Shared content that is updated must be advertised again, and l2 must see exactly one
		// matching message.
		verify(l2).notifyReceived(eq(peer), argThat(matchAvailableContent(header)));
	}
	
	/**
	 * Builds a matcher that accepts only messages whose headers equal a set holding just this one
	 * header.
	 */
	private static ArgumentMatcher<ResourceAvailableMessage> matchAvailableContent(ContentHeader header) {
		return new ContentAvailableMatcher(header);
	}
	
	private static ArgumentMatcher<ResourceUnavailableMessage> matchUnavailableContent(ContentHeader header) {
		return new ContentUnavailableMatcher(header);
	}
	
	private static class ContentAvailableMatcher extends ArgumentMatcher<ResourceAvailableMessage> {

		private Set<ContentHeader> headers;
		
		public ContentAvailableMatcher(ContentHeader header) {
			headers = new HashSet<ContentHeader>();
			headers.add(header);
		}
		
		@Override
		public boolean matches(Object argument) {
			if (!(argument instanceof ResourceAvailableMessage)) return false;
			ResourceAvailableMessage message = (ResourceAvailableMessage) argument;
			// A message carrying this header together with any other header does not match, so
			// never() checks only for this exact single-header message.
			return message.getContentHeaders().equals(headers);
		}
		
	}
	
	private static class ContentUnavailableMatcher extends ArgumentMatcher<ResourceUnavailableMessage> {

		private Set<ContentHeader> headers;
		
		public ContentUnavailableMatcher(ContentHeader header) {
			headers = new HashSet<ContentHeader>();
			headers.add(header);
		}
		
		@Override
		public boolean matches(Object argument) {
			if (!(argument instanceof ResourceUnavailableMessage)) return false;
			ResourceUnavailableMessage message = (ResourceUnavailableMessage) argument;
			return message.getContentHeaders().equals(headers);
		}
		
	}
	
}
