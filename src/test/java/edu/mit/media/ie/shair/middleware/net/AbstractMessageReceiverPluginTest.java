/*
 * Checks that a MessageReceivedEvent posted through the test network reaches an
 * AbstractMessageReceiverPlugin subclass with its sender and message unchanged. The subclass
 * stores what it receives in the outer test's fields, and the test compares those with what was
 * sent. bus, net and peer come from the base test class.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;

import edu.mit.media.ie.shair.middleware.common.AbstractShAirPluginTest;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;

import java.io.IOException;

import org.testng.Assert;
import org.testng.annotations.Test;

public class AbstractMessageReceiverPluginTest extends AbstractShAirPluginTest{
	
	private Peer lastSender = null;
	private RawMessage lastMessage = null;
	
	@Test
	public void messageReceivedTest() {
		@SuppressWarnings("unused")
		AbstractMessageReceiverPlugin<RawMessage> activator = new MessageReceiverLogic(bus); //the activator will auto-register with the bus
		net.addEventBus(bus);
		Peer otherPeer = new Peer("otherPeer");
		RawMessage otherMessage = new RawMessage();
		// The assertions follow directly, so they rely on the event being delivered before
		// sendEvent returns.
		net.sendEvent(new MessageReceivedEvent(otherPeer, otherMessage));
		Assert.assertNotNull(lastSender);
		Assert.assertNotNull(lastMessage);
		Assert.assertEquals(lastSender, otherPeer);
		Assert.assertEquals(lastMessage, otherMessage);
	}
	
	
	private class MessageReceiverLogic extends AbstractMessageReceiverPlugin<RawMessage> {

		public MessageReceiverLogic(EventBus bus) {
			super(bus, AbstractMessageReceiverPluginTest.this.peer);
		}
		
		@Override
		public void messageReceived(Peer from, RawMessage message) throws IOException{
			lastMessage = message;
			lastSender = from;
			
		}
		
	}
	

}
