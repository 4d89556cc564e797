/*
 * Supplies the Guice bindings and the plugin list that ShAir builds its core from. The constructor
 * takes the drivers, the executor and the bus mode. configure binds those instances, the local
 * peer and two event buses. getPlugins names the classes that the injector instantiates and
 * attaches to the unannotated bus. configure runs when the injector is created, so the constructor
 * must have set every field before then.
 */
package edu.mit.media.ie.shair.middleware;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;

import edu.mit.media.ie.shair.middleware.base.DeadEventsPlugin;
import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.base.TickPlugin;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.SmartNetworkSharingPlugin;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsReplierPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsSenderPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsUpdaterPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ReceiveChunkPlugin;
import edu.mit.media.ie.shair.middleware.sharing.RemoteResourceAvailabilityPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ResourceAdvertisingPlugin;
import edu.mit.media.ie.shair.middleware.sharing.StoragePeerSynchronizerPlugin;
import edu.mit.media.ie.shair.middleware.social.ChatPlugin;
import edu.mit.media.ie.shair.middleware.social.NickNameManagerPlugin;
import edu.mit.media.ie.shair.middleware.social.RemoteNickNameAssociationPlugin;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A default configuration module with the core plugins.
 * 
 *
 */
public class DefaultConfigurationModule extends AbstractModule implements ConfigurationModule {
	
	private NetworkDriver network;
	private StorageDriver storage;
	private ScheduledExecutorService executor;
	private NetworkStorageDriver networkStorage;
	/**
	 * Chooses in configure whether both buses deliver through their own single-thread executor or
	 * on the posting thread.
	 */
	private boolean asynchronousControllerBus;

	/**
	 * Create a configuration with a {@link NetworkDriver} and a 
	 * {@link StorageDriver}.
	 * 
	 * @param network The {@link NetworkDriver} to use by ShAir.
	 * @param storage The {@link StorageDriver} to use by ShAir.
	 * @param networkStorage The {@link NetworkStorageDriver} to use by ShAir.
	 * @param executor The {@link ScheduledExecutorService} to schedule tasks.
	 * @param asynchronousControllerBus flag to indicate whether the controller event
	 * bus should be asynchronous (true) or synchronous (false).
	 */
	public DefaultConfigurationModule(NetworkDriver network, StorageDriver storage, NetworkStorageDriver networkStorage, ScheduledExecutorService executor, boolean asynchronousControllerBus){
		// The three drivers and the executor must be non-null; checkNotNull throws
		// NullPointerException here instead of letting configure bind a null instance.
		this.network = Preconditions.checkNotNull(network);
		this.storage = Preconditions.checkNotNull(storage);
		this.executor = Preconditions.checkNotNull(executor);
		this.networkStorage = Preconditions.checkNotNull(networkStorage);
		this.asynchronousControllerBus = asynchronousControllerBus;
		
		// Sets up LogCat logging, but the setup acts only on its first call in the process, so an
		// earlier call with false keeps the console appender instead.
		LoggerConfiguration.configureLogger(true);
	}
	
	/* (non-Javadoc)
	 * @see com.google.inject.AbstractModule#configure()
	 */
	@Override
	protected void configure() {
		
		bind(ScheduledExecutorService.class).toInstance(executor);
		
		bind(NetworkDriver.class).toInstance(network);
		bind(StorageDriver.class).toInstance(storage);
		bind(NetworkStorageDriver.class).toInstance(networkStorage);
		// The local peer is read from the network driver only once, while configure runs during
		// injector creation, and every Peer injection gets that same object.
		bind(Peer.class).toInstance(network.getLocalPeer());
		
		// Plugins are attached to the unannotated bus, while ShAir uses the Control-annotated bus
		// for client listeners. In asynchronous mode each bus gets its own single-thread executor,
		// so subscribers run off the posting thread.
		if(asynchronousControllerBus){
			bind(EventBus.class).toInstance(new AsyncEventBus(Executors.newSingleThreadExecutor()));
			bind(EventBus.class).annotatedWith(Control.class).toInstance(new AsyncEventBus(Executors.newSingleThreadExecutor()));
		}else{
			bind(EventBus.class).toInstance(new EventBus());
			bind(EventBus.class).annotatedWith(Control.class).toInstance(new EventBus());
		}
	}

	@Override
	public Set<Class<? extends EventExchanger>> getPlugins() {
		// A new set is built on each call. Because it is a HashSet, its iteration order, and so
		// the order in which ShAir creates plugins, does not follow the order of the add calls.
		Set<Class<? extends EventExchanger>> plugins = new HashSet<Class<? extends EventExchanger>>();
		
		plugins.add(DeadEventsPlugin.class);
		plugins.add(TickPlugin.class);
		
		plugins.add(ChunkRequestsReplierPlugin.class);
		
		plugins.add(ReceiveChunkPlugin.class);
		plugins.add(ResourceAdvertisingPlugin.class);
		plugins.add(RemoteResourceAvailabilityPlugin.class);
		
		plugins.add(ChunkRequestsSenderPlugin.class);
		plugins.add(ChunkRequestsUpdaterPlugin.class);
		
		plugins.add(StoragePeerSynchronizerPlugin.class);
		plugins.add(RemoteNickNameAssociationPlugin.class);
		
		plugins.add(ContentManagerPlugin.class);
		plugins.add(NickNameManagerPlugin.class);
		plugins.add(PropertyManagerPlugin.class);
		plugins.add(ChatPlugin.class);
		
		plugins.add(SmartNetworkSharingPlugin.class);
		
		// drivers are a plug too
		plugins.add(NetworkDriver.class);
		// Both driver classes resolve to the instances bound in configure, so ShAir attaches the
		// same driver objects passed to the constructor to the local bus.
		plugins.add(NetworkStorageDriver.class);
		
		return plugins;
	}

}
