/*
 * Tests that the virtual network driver raises the right events on the test bus. A second driver
 * for peer2 is started before each test and stopped after it. The two drivers are linked or
 * unlinked as nearby networks, and each test checks lastEvent, the latest event held by the base
 * test class.
 */
package edu.mit.media.ie.shair.middleware.net;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests the events coming from the network: new and lost peers, network start and stop, and received messages.
 */
public class NetworkEventsPluginTest extends AbstractShAirPluginTest{

	private VirtualNetworkDriver net2;
	private Peer peer2;

	@Override
	@BeforeClass
	public void beforeClass() throws Exception {
		super.beforeClass();
		// Created once for the class, while net2 is rebuilt before each method.
		peer2 = new Peer("peer2");
	}

	@Override
	@BeforeMethod
	public void beforeMethod() throws Exception {
		super.beforeMethod();
		net.addEventBus(bus);
		net2 = new VirtualNetworkDriver(peer2);
		net2.start();
	}
	
	@Override
	@AfterMethod
	public void afterMethod() {
		super.afterMethod();
		net2.stop();
	}
	
	
	@Test
	public void newPeerTest() {
		// Links are added in both directions, and the test expects the last event to be a
		// NewPeerEvent for peer2.
		net.addNearbyNetwork(net2);
		net2.addNearbyNetwork(net);
		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof NewPeerEvent);
		NewPeerEvent e = (NewPeerEvent) lastEvent;
		Assert.assertEquals(e.getPeer(), peer2);
	}

	@Test
	public void lostPeerTest() {
		// Runs the new-peer steps first, so peer2 is known before it is removed.
		newPeerTest();
		net.removeNearbyNetwork(net2);
		net2.removeNearbyNetwork(net);
		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof LostPeerEvent);
		LostPeerEvent e = (LostPeerEvent) lastEvent;
		Assert.assertEquals(e.getPeer(), peer2);
	}

	@Test
	public void networkStoppedTest() {
		net.stop();
		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof NetworkStoppedEvent);
	}

	@Test
	public void networkStartedTest() {
		// Stops the network first so that start is a real change and raises NetworkStartedEvent.
		networkStoppedTest();
		net.start();
		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof NetworkStartedEvent);
	}
	
	@Test
	public void messageReceivedTest() {
		net.addNearbyNetwork(net2);
		net2.addNearbyNetwork(net);
		RawMessage message = new RawMessage();
		// peer is the local peer of net from the base class, so the message should arrive on net
		// with peer2 as the sender.
		net2.sendToOne(peer, message);
		Assert.assertNotNull(lastEvent);
		Assert.assertTrue(lastEvent instanceof MessageReceivedEvent);
		MessageReceivedEvent e = (MessageReceivedEvent) lastEvent;
		Assert.assertEquals(e.getSender(), peer2);
		Assert.assertEquals(e.getMessage(), message);
	}

}
