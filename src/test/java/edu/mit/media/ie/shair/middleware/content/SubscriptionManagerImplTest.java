/*
 * Tests the subscription manager's listener registry, per-peer subscribe and unsubscribe
 * bookkeeping, and listener notifications. It uses three peers and three filters, and beforeTest
 * creates a fresh manager before each test so no state carries over. Duplicate calls are checked
 * against both the boolean results and the exact Mockito call counts.
 */
package edu.mit.media.ie.shair.middleware.content;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.Peer;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class SubscriptionManagerImplTest {
	
	private final Peer p1 = new Peer("p1");
	private final Peer p2 = new Peer("p2");
	/**
	 * p3 never subscribes to anything, so it serves as the peer with no subscriptions and as an
	 * unknown peer for unsubscribe.
	 */
	private final Peer p3 = new Peer("p3");
	
	private final ContentFilter f1 = new DummyContentFilter(p1);
	private final ContentFilter f2 = new DummyContentFilter(p2);
	/**
	 * f3 is never subscribed, so unsubscribing it must report false.
	 */
	private final ContentFilter f3 = new DummyContentFilter(p3);
	
	private SubscriptionManager sm;
	
	public SubscriptionManagerImplTest() {
		this.sm = new SubscriptionManagerImpl();
	}
	
	/**
	 * Runs before every test method, replacing the manager created in the constructor with an
	 * empty one.
	 */
	@BeforeMethod
	public void beforeTest() {
		this.sm = new SubscriptionManagerImpl();
	}
	
	@Test
	public void addRemoveSubscriptionListener() {
		SubscriptionListener l1 = mock(SubscriptionListener.class);
		SubscriptionListener l2 = mock(SubscriptionListener.class);
				
		assertEquals(sm.subscriptionListeners().size(), 0);
		sm.addSubscriptionListener(l1);
		assertEquals(sm.subscriptionListeners().size(), 1);
		sm.addSubscriptionListener(l2);
		// Adding l1 a second time must leave the count at 2, which shows that listeners are kept
		// without duplicates.
		sm.addSubscriptionListener(l1);
		assertEquals(sm.subscriptionListeners().size(), 2);
		sm.removeSubscriptionListener(l2);
		assertEquals(sm.subscriptionListeners().size(), 1);
		// Removing a listener that is already gone is a no-op that leaves the count at 1.
		sm.removeSubscriptionListener(l2);
		assertEquals(sm.subscriptionListeners().size(), 1);
		sm.removeSubscriptionListener(l1);
		assertEquals(sm.subscriptionListeners().size(), 0);
	}
	
	@Test
	public void subscribe() {			
		assertTrue(sm.subscribe(f1, p1));
		assertTrue(sm.subscribe(f1, p2));
		assertTrue(sm.subscribe(f2, p1));
		assertTrue(sm.subscribe(f2, p2));
		
		// Subscriptions are counted per peer: p1 and p2 each hold f1 and f2, so each has 2, and p3
		// has 0.
		assertEquals(sm.getSubscriptions(p1).size(), 2);
		assertEquals(sm.getSubscriptions(p2).size(), 2);
		assertEquals(sm.getSubscriptions(p3).size(), 0);
		
		// subscribe returns false when the same filter is already registered for that peer.
		assertFalse(sm.subscribe(f1, p1));
		assertFalse(sm.subscribe(f2, p1));
		assertFalse(sm.subscribe(f1, p2));
		assertFalse(sm.subscribe(f2, p2));
	}
	
	@Test
	public void unsubscribe() {	
		sm.subscribe(f1, p1);
		sm.subscribe(f1, p2);
		sm.subscribe(f2, p1);
		sm.subscribe(f2, p2);
		
		// An unknown peer or an unknown filter returns false and changes no counts.
		assertFalse(sm.unsubscribe(f1, p3));
		assertFalse(sm.unsubscribe(f3, p1));
		
		assertEquals(sm.getSubscriptions(p1).size(), 2);
		assertEquals(sm.getSubscriptions(p2).size(), 2);
		assertEquals(sm.getSubscriptions(p3).size(), 0);
		
		// Removing p1's two filters leaves p2's subscriptions untouched.
		assertTrue(sm.unsubscribe(f1, p1));
		assertTrue(sm.unsubscribe(f2, p1));
		
		assertEquals(sm.getSubscriptions(p1).size(), 0);
		assertEquals(sm.getSubscriptions(p2).size(), 2);
		assertEquals(sm.getSubscriptions(p3).size(), 0);
		
		// A second unsubscribe of the same pair returns false.
		assertFalse(sm.unsubscribe(f1, p1));
		assertFalse(sm.unsubscribe(f2, p1));
		assertTrue(sm.unsubscribe(f1, p2));
		assertTrue(sm.unsubscribe(f2, p2));

		assertEquals(sm.getSubscriptions(p1).size(), 0);
		assertEquals(sm.getSubscriptions(p2).size(), 0);
		assertEquals(sm.getSubscriptions(p3).size(), 0);
	}
	
	@Test
	public void testNotifyAddedSubscription() {
		SubscriptionListener l1 = mock(SubscriptionListener.class);
		SubscriptionListener l2 = mock(SubscriptionListener.class);
		sm.addSubscriptionListener(l1);
		sm.addSubscriptionListener(l2);
		
		sm.subscribe(f1, p1);
		// The repeated subscribe must not produce a second notification, so each listener is
		// called exactly once per (peer, filter) pair.
		sm.subscribe(f1, p1);
		verify(l1, times(1)).notifyAddedSubscription(p1, f1);
		verify(l1, times(0)).notifyAddedSubscription(p1, f2);
		verify(l1, times(0)).notifyAddedSubscription(p2, f1);
		verify(l1, times(0)).notifyAddedSubscription(p2, f2);
		
		sm.subscribe(f1, p2);
		verify(l1, times(1)).notifyAddedSubscription(p1, f1);
		verify(l1, times(0)).notifyAddedSubscription(p1, f2);
		verify(l1, times(1)).notifyAddedSubscription(p2, f1);
		verify(l1, times(0)).notifyAddedSubscription(p2, f2);
		
		sm.subscribe(f2, p1);
		verify(l1, times(1)).notifyAddedSubscription(p1, f1);
		verify(l1, times(1)).notifyAddedSubscription(p1, f2);
		verify(l1, times(1)).notifyAddedSubscription(p2, f1);
		verify(l1, times(0)).notifyAddedSubscription(p2, f2);
		
		// l2 receives the same notifications as l1, so every registered listener is notified.
		verify(l2, times(1)).notifyAddedSubscription(p1, f1);
		verify(l2, times(1)).notifyAddedSubscription(p1, f2);
		verify(l2, times(1)).notifyAddedSubscription(p2, f1);
		verify(l2, times(0)).notifyAddedSubscription(p2, f2);
	}
	
	@Test
	public void testNotifyRemovedSubscription() {
		SubscriptionListener l1 = mock(SubscriptionListener.class);
		SubscriptionListener l2 = mock(SubscriptionListener.class);
		sm.addSubscriptionListener(l1);
		sm.addSubscriptionListener(l2);
		
		sm.subscribe(f1, p1);
		sm.subscribe(f1, p1);
		sm.subscribe(f1, p2);
		sm.subscribe(f2, p1);
		
		// Unsubscribing a pair that was never added must notify no listener.
		sm.unsubscribe(f1, p3);
		verify(l1, times(0)).notifyRemovedSubscription(p1, f1);
		verify(l1, times(0)).notifyRemovedSubscription(p1, f2);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f1);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f2);
		
		sm.unsubscribe(f1, p1);
		// The duplicate unsubscribe keeps the removal notification count at one.
		sm.unsubscribe(f1, p1);
		verify(l1, times(1)).notifyRemovedSubscription(p1, f1);
		verify(l1, times(0)).notifyRemovedSubscription(p1, f2);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f1);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f2);
		
		sm.unsubscribe(f2, p1);
		verify(l1, times(1)).notifyRemovedSubscription(p1, f1);
		verify(l1, times(1)).notifyRemovedSubscription(p1, f2);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f1);
		verify(l1, times(0)).notifyRemovedSubscription(p2, f2);
		
		verify(l2, times(1)).notifyRemovedSubscription(p1, f1);
		verify(l2, times(1)).notifyRemovedSubscription(p1, f2);
		verify(l2, times(0)).notifyRemovedSubscription(p2, f1);
		verify(l2, times(0)).notifyRemovedSubscription(p2, f2);
	}
	
}
