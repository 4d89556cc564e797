/*
 * Tests RemoteNickNameAssociationPlugin with two in-memory VirtualNetworkDriver instances: the
 * inherited driver net for the local peer and net2 for a second peer. Tests link the drivers both
 * ways with addNearbyNetwork. They then check that a received name lands in the nickname manager
 * nm, that a linked peer is sent the local nickname, and that changing the local nickname is
 * broadcast. The second peer's traffic is observed through a mocked DummyNetworkListener attached
 * to its own EventBus.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.message.NickNameAssociationMessage;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.sharing.DummyNetworkListener;
import edu.mit.media.ie.shair.middleware.sharing.NetworkEventBusListener;

import org.mockito.ArgumentMatcher;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class RemoteNickNameAssociationPluginTest extends AbstractShAirPluginTest {

    private VirtualNetworkDriver net2;
    private Peer peer2;

    @Override
    @BeforeMethod
    public void beforeMethod() throws Exception {
        super.beforeMethod();
        peer2 = new Peer("peer2");
        net2 = new VirtualNetworkDriver(peer2);
        // net2 is started so it can send and receive during the tests.
        net2.start();
        net.addEventBus(bus);
        // The driver, the nickname manager and the plugin share bus, so network and
        // UpdateNickNameEvent events reach the plugin.
        nm.addEventBus(bus);
        // The plugin is not kept in a field. Tests observe it only through its effects on net, bus
        // and nm.
        new RemoteNickNameAssociationPlugin(bus, peer, net, nm);
    }

    @Test
    public void messageReceived() {
        net.addNearbyNetwork(net2);
        net2.addNearbyNetwork(net);
        // The assertions follow with no waiting, so the test expects delivery and the nickname
        // update to finish within this call.
        net2.sendToOne(peer, new NickNameAssociationMessage("nickname"));
        Assert.assertNotNull(nm.getNickName(peer2));
        Assert.assertEquals(nm.getNickName(peer2), "nickname");
    }

    @Test
    public void newPeerEvent() {
        // Set before the drivers are linked, so the message sent to the new peer carries "nick"
        // rather than the peer id fallback.
        nm.setNickName(peer, "nick");
        DummyNetworkListener l2 = Mockito.mock(DummyNetworkListener.class);
        EventBus bus2 = new EventBus();
        net2.addEventBus(bus2);
        NetworkEventBusListener.create(bus2, l2);
        net.addNearbyNetwork(net2);
        net2.addNearbyNetwork(net);
        // Expects exactly one notification on the second peer from the local peer whose payload is
        // a NickNameAssociationMessage with the name "nick".
        Mockito.verify(l2).notifyReceived(Matchers.eq(peer),
                Matchers.argThat(new ArgumentMatcher<NickNameAssociationMessage>() {

                    @Override
                    public boolean matches(Object argument) {
                        // The matcher rejects other message types first, so the cast below cannot
                        // fail.
                        if (!(argument instanceof NickNameAssociationMessage))
                            return false;
                        NickNameAssociationMessage message = (NickNameAssociationMessage) argument;
                        return message.getNickName().equals("nick");
                    }
                }));
    }

    @Test
    public void updatedNickNameEvent() {
        DummyNetworkListener l2 = Mockito.mock(DummyNetworkListener.class);
        EventBus bus2 = new EventBus();
        net2.addEventBus(bus2);
        NetworkEventBusListener.create(bus2, l2);
        net.addNearbyNetwork(net2);
        net2.addNearbyNetwork(net);
        // Set after linking, so the broadcast triggered for the local peer reaches net2.
        nm.setNickName(peer, "nicky");
        Mockito.verify(l2).notifyReceived(Matchers.eq(peer),
                Matchers.argThat(new ArgumentMatcher<NickNameAssociationMessage>() {

                    @Override
                    public boolean matches(Object argument) {
                        if (!(argument instanceof NickNameAssociationMessage))
                            return false;
                        NickNameAssociationMessage message = (NickNameAssociationMessage) argument;
                        return message.getNickName().equals("nicky");
                    }
                }));
    }
}
