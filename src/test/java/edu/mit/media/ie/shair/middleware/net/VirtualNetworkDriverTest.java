package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.ArrayList;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Each test gets fresh drivers, buses and listeners from setUp, so no events or links carry over
 * between tests.
 */
public class VirtualNetworkDriverTest {

    private EventBus e1;
    private EventBus e2;
    private EventBus e3;
    private DummyNetworkEventBusListener l1;
    private DummyNetworkEventBusListener l2;
    private DummyNetworkEventBusListener l3;
    private VirtualNetworkDriver n1;
    private VirtualNetworkDriver n2;
    private VirtualNetworkDriver n3;
    private Peer p1;
    private Peer p2;
    private Peer p3;

    @BeforeMethod
    public void setUp() {
        // Prepare the peers
        p1 = new Peer("p1");
        p2 = new Peer("p2");
        p3 = new Peer("p3");

        // Prepare the networks
        n1 = new VirtualNetworkDriver(p1);
        n2 = new VirtualNetworkDriver(p2);
        n3 = new VirtualNetworkDriver(p3);

        // Prepare the event buses
        e1 = new EventBus();
        e2 = new EventBus();
        e3 = new EventBus();

        // Prepare the dummy listeners
        l1 = new DummyNetworkEventBusListener(e1);
        l2 = new DummyNetworkEventBusListener(e2);
        l3 = new DummyNetworkEventBusListener(e3);

        // Register the event buses
        n1.addEventBus(e1);
        n2.addEventBus(e2);
        n3.addEventBus(e3);
    }

    @Test
    public void sendToOne() {
        // Start the networks
        n1.start();
        n2.start();
        n3.start();

        // Create a message to send to peer 2 in network 1
        final RawMessage m = new RawMessage();

        // Send the message to peer 2 in network 1
        n1.sendToOne(p2, m);

        // The message should be sent, however no listener should be notified
        // since the networks are not connected yet
        Assert.assertFalse(l2.lastEventIsReceived(p1, m) || l3.lastEventIsReceived(p1, m),
                "Message was sent to a disconnected peer");

        // Add peer 2 from network 2 to network 1
        n1.addNearbyNetwork(n2);
        // The reverse link is not needed for n1 to send. It keeps the topology symmetric as it
        // would be on a real network.
        n2.addNearbyNetwork(n1);

        // Add peer 3 from network 3 to network 1
        n1.addNearbyNetwork(n3);
        n3.addNearbyNetwork(n1);

        // Send this message to peer 2 in network 1
        n1.sendToOne(p2, m);

        // The message should be sent, and the receiver should be notified
        Assert.assertTrue(l2.lastEventIsReceived(p1, m), "Message receiving failed");
        Assert.assertFalse(l2.lastEventIsReceived(p1, new RawMessage()), "Another message counted as received");

        // The other peer should not have received the message
        Assert.assertFalse(l3.lastEventIsReceived(p1, m), "Message was sent to the wrong peer");
    }

    @Test
    public void sendToMany() {
        // Start the networks
        n1.start();
        // n3 is never started or linked in this test, so l3 must never see a received event.
        n2.start();

        // Add peer 2 from network 2 to network 1
        n1.addNearbyNetwork(n2);
        n2.addNearbyNetwork(n1);

        // Create messages to send to peer 2 or peer 2 and 3 in network 1
        final RawMessage m1 = new RawMessage();
        final RawMessage m2 = new RawMessage();

        // Create the list of destination for the first message
        final List<Peer> destinations = new ArrayList<Peer>();

        // Add peer 2 to the list
        destinations.add(p2);

        // Send a message to peer 2 in network 1
        n1.sendToMany(destinations, m1);

        // The message should be sent, and the receiver should be notified
        Assert.assertTrue(l2.lastEventIsReceived(p1, m1), "Message receiving failed");

        // The other peer should not have received the message
        Assert.assertFalse(l3.lastEventIsReceived(p1, m1), "Message was sent to the wrong peer");

        // Add peer 3 to the list
        destinations.add(p3);

        // Send a message to peers 2 and 3
        n1.sendToMany(destinations, m2);

        // The message should be sent, however peer 3 is not connected to
        // this network and should therefore receive no message
        Assert.assertTrue(l2.lastEventIsReceived(p1, m2), "Message receiving failed");
        // p3 is in the destination list but n3 is not linked to n1, so sendToMany must skip it
        // silently.
        Assert.assertFalse(l3.lastEventIsReceived(p1, m2));
    }

    @Test
    public void sendToAll() {
        // Start the networks
        n1.start();
        n2.start();

        // Add peer 2 from network 2 to network 1
        n1.addNearbyNetwork(n2);
        n2.addNearbyNetwork(n1);

        // Create a message to send to peer 2 in network 1
        final RawMessage m = new RawMessage();

        // Send the message to all the peers of network 1
        n1.sendToAll(m);

        // The message should be sent, and since the only other connected peer
        // is peer 2, only that receiver should be notified
        Assert.assertTrue(l2.lastEventIsReceived(p1, m), "Message receiving failed");
        // n3 is not linked, so sendToAll reaches only n2.
        Assert.assertFalse(l3.lastEventIsReceived(p1, m));
    }

    @Test
    public void addNearbyNetwork() {
        // Start the networks
        n1.start();
        n2.start();

        // Add peer 2 from network 2 to network 1
        n1.addNearbyNetwork(n2);

        // The new peer should have been notified to peers in network 1
        Assert.assertTrue(l1.lastEventIsNewPeer(p2), "New peer added not notified");

        n2.addNearbyNetwork(n1);

        Assert.assertTrue(l2.lastEventIsNewPeer(p1), "New peer added not notified");

        // Remove peer 2 from network 1
        n1.removeNearbyNetwork(n2);

        // The removal of the nearby network should have been notified to peers
        // in network 1
        Assert.assertTrue(l1.lastEventIsLostPeer(p2), "Existing peer removed not notified");

        // Remove peer 1 from network 2
        n2.removeNearbyNetwork(n1);

        Assert.assertTrue(l2.lastEventIsLostPeer(p1), "Existing peer removed not notified");
    }

    @Test
    public void start() {
        // Drivers are built stopped. Every operation except start, stop and isStarted throws until
        // start() is called.
        Assert.assertFalse(n1.isStarted(), "Initial network status must not be started");

        n1.start();

        Assert.assertTrue(n1.isStarted(), "Initial network status after start must be started");

        Assert.assertTrue(l1.lastEventIsNetworkIsStarted(), "Network started event not received");

        n1.stop();

        Assert.assertFalse(n1.isStarted(), "Network status after stop must be stopped");

        Assert.assertTrue(l1.lastEventIsNetworkIsStopped(), "Network stopped event not received");
    }

}
