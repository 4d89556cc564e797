/*
 * Drives RemoteResourceAvailabilityPlugin over a virtual network. A second peer sends availability
 * and unavailability notices to the local peer, and the tests then inspect the RemoteResources
 * instance the plugin was given. The setup links the two virtual networks in both directions and
 * attaches the base class bus to the local network. The assertions directly after each send assume
 * the message has been handled by the time sendToOne returns.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.EmptyTag;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessorImpl;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class RemoteResourceAvailabilityPluginTest extends AbstractShAirPluginTest {

    public ContentId cid;
    public ContentHeader header;
    public RemoteResources remoteContent;
    public VirtualNetworkDriver net2;
    public Map<String, Serializable> props = new HashMap<String, Serializable>();
    public Peer peer2;
    public String data = "DATA";

    @Override
    @BeforeMethod
    public void beforeMethod() throws Exception {
        super.beforeMethod();
        // A fresh instance for each test method, so no recorded header carries over from an
        // earlier test.
        this.remoteContent = new RemoteResources();
        peer2 = new Peer("peer2");
        net2 = new VirtualNetworkDriver(peer2);
        net2.start();
        // The content belongs to peer2, the peer that advertises it.
        cid = new ContentId("content", peer2);

        header = new ContentHeaderImpl(
                cid,
                new EmptyTag(), 3L, 104L, "ABCAAA",
                String.class, new TransferStatus(128, 104L));

        net.addNearbyNetwork(net2);
        net2.addNearbyNetwork(net);

        // The plugin gets its own content manager on empty virtual storage, so an advertised
        // header takes the store-and-share path because no local copy exists.
        new RemoteResourceAvailabilityPlugin(bus, peer, remoteContent, new ContentManagerPlugin(new StorageAccessorImpl(new VirtualStorageDriver())));
        net.addEventBus(bus);
    }

    @Test
    public void messageReceivedPeerContentAvailableMessage() {

        // Test for 0 remote content
        Assert.assertTrue(remoteContent.getPeers().isEmpty());

        ResourceAvailableMessage message = new ResourceAvailableMessage(header);

        // The assertions below compare with equals, so the recorded header only has to match the
        // sent one, not be the same object.
        net2.sendToOne(peer, message);

        Assert.assertNotNull(remoteContent.getContentHeader(peer2, cid));
        Assert.assertEquals(remoteContent.getContentHeader(peer2, cid), header);
    }

    @Test
    public void lostPeerEvent() {
        // Reuses the availability test to record peer2's header first.
        messageReceivedPeerContentAvailableMessage();
        Assert.assertNotNull(remoteContent.getContentHeader(peer2, cid));
        Assert.assertEquals(remoteContent.getContentHeader(peer2, cid), header);

        // The final assertion expects this disconnect to reach the plugin as a lost-peer event
        // that removes peer2.
        net.removeNearbyNetwork(net2);
        net2.removeNearbyNetwork(net);

        Assert.assertTrue(remoteContent.getPeers().isEmpty());
    }


    @Test
    public void messageReceivedPeerContentUnavailableMessage() {
        messageReceivedPeerContentAvailableMessage();

        Assert.assertNotNull(remoteContent.getContentHeader(peer2, cid));
        Assert.assertEquals(remoteContent.getContentHeader(peer2, cid), header);

        ResourceUnavailableMessage message = new ResourceUnavailableMessage(header);

        net2.sendToOne(peer, message);

        // peer2 advertised only this header, so removing it leaves peer2's inner map empty, and
        // removeContent drops peer2.
        Assert.assertTrue(remoteContent.getPeers().isEmpty());
    }
}
