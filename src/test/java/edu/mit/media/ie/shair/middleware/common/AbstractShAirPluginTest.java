/*
 * Shared TestNG fixture for plugin tests. Each test class gets one peer and one single-thread
 * scheduler. Each test method gets a new event bus and a fresh in-memory storage accessor, shared
 * by new content, nickname and property plugins. A virtual network is started before each method
 * and stopped after it. The fixture subscribes itself to the bus and keeps the last event of any
 * type. It does not attach the plugins to the bus; subclasses do that as needed.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.net.VirtualNetworkDriver;
import edu.mit.media.ie.shair.middleware.social.NickNameManagerPlugin;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessorImpl;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;

public abstract class AbstractShAirPluginTest {

	public EventBus bus;
	public VirtualNetworkDriver net;
	public Peer peer;
	public ScheduledExecutorService executor;
	/**
	 * Volatile because events can be posted on executor threads, as the tick timer does, and are
	 * read on the test thread.
	 */
	public volatile Event lastEvent;
	public PropertyManagerPlugin pm;
	public ContentManagerPlugin dm;
	public NickNameManagerPlugin nm;

	@BeforeClass
	public void beforeClass() throws Exception {
		peer = new Peer("peer");

		executor = Executors.newSingleThreadScheduledExecutor();
	}

	@BeforeMethod
	public void beforeMethod() throws Exception {
		bus = new EventBus();
		bus.register(this);
		lastEvent = null;
		this.net = new VirtualNetworkDriver(peer);

		StorageDriver storage = new VirtualStorageDriver();
		StorageAccessorImpl storageAccessor = new StorageAccessorImpl(storage);

		dm = new ContentManagerPlugin(storageAccessor);
		nm = new NickNameManagerPlugin(storageAccessor);
		pm = new PropertyManagerPlugin(storageAccessor);

		net.start();
	}

	@AfterMethod
	public void afterMethod() {
		net.stop();
	}

	@AfterClass
	public void afterClass() throws Exception {
		bus.unregister(this);
		// Cancels tasks still waiting, such as self-rescheduling tick timers, and interrupts any
		// that are running.
		executor.shutdownNow();
	}

	@Subscribe
	public void genericEvent(Event event) {
		this.lastEvent = event;
	}

}
