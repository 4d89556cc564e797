package edu.mit.media.ie.shair.middleware;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.net.AsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.netstorage.VirtualNetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;

import java.util.concurrent.Executors;

/**
 * The ShAir core: builds the plugins of a {@link ConfigurationModule}
 * and gives access to its controllers and client events.
 * 
 *
 */
public class ShAir {
	
	private final Injector injector; 
	private final EventBus clientBus;
	
	protected ShAir(ConfigurationModule module){
		// Creating the injector runs the module's configure, so every binding used below exists
		// before any plugin is built.
		this.injector = Preconditions.checkNotNull(Guice.createInjector(module));
		this.clientBus = injector.getInstance(Key.get(EventBus.class,Control.class));
		EventBus localBus = injector.getInstance(EventBus.class);
		
		// each plugin is built by the injector and connected to the local bus
		for(Class<? extends EventExchanger> pluginClass: module.getPlugins()){
			// Singleton scope depends on each plugin's own binding; without it, a controller
			// asking for the same class later could get a different instance.
			EventExchanger plugin = injector.getInstance(pluginClass);
			plugin.addEventBus(localBus);
		}
		
	}
	
	/**
	 * Gets the requested controller.
	 * 
	 * @param controller The type of controller to be instantiated
	 * @return the controller if it exists
	 */
	public <T extends Controller> T getController(Class<T> controller){
		return injector.getInstance(controller);
	}
	
	/**
	 * This method will register as a listener all {@link Subscribe} methods contained
	 * in object. It performs all registrations in a synchronous way. 
	 * 
	 * @param object an object containing subscribed methods to events
	 */
	public void addEventListener(Object object) {
		// With the synchronous bus, events reach this listener on the posting thread before post
		// returns.
		clientBus.register(object);
	}
	
	/**
	 * Removes all {@link Subscribe} methods in object from the list of 
	 * listeners.
	 * 
	 * @param object an object containing subscribed methods from previous calls to 
	 * {@link #addEventListener(Object)}
	 */
	public void removeEventListener(Object object){
		clientBus.unregister(object);
	}
	
	public Injector getInjector(){
		return this.injector;
	}
	
	public static ShAir create(NetworkDriver network, StorageDriver storage){
		// The caller's driver is wrapped, so the injector and the plugins see the asynchronous
		// wrapper and not the original object.
		network = new AsynchronousNetworkDriver(network);
		NetworkStorageDriver netStorage = new VirtualNetworkStorageDriver();
		// The network storage created here is started before the module is built; in the overload
		// that takes one, starting it is the caller's job.
		netStorage.start();
		// This overload and the next always use asynchronous buses.
		return create(new DefaultConfigurationModule(network, storage, netStorage, Executors.newSingleThreadScheduledExecutor(), true));
	}
	
	public static ShAir create(NetworkDriver network, StorageDriver storage, NetworkStorageDriver networkStorage){
		network = new AsynchronousNetworkDriver(network);
		return create(new DefaultConfigurationModule(network, storage, networkStorage, Executors.newSingleThreadScheduledExecutor(), true));
	}
	
	public static ShAir create(DefaultConfigurationModule module) {
		return new ShAir(module); 
	}
	
}
