package edu.mit.media.ie.shair.middleware;

import com.google.inject.Module;

import edu.mit.media.ie.shair.middleware.common.EventExchanger;

import java.util.Set;

/**
 * A Guice module defining the plugins to load and the bindings
 * used to build them.
 * 
 *
 */
public interface ConfigurationModule extends Module {
	/**
	 * Gets the list of plugins to register.
	 * 
	 * @return a set of plugins to be loaded and registered in the ShAir core
	 */
	public Set<Class<? extends EventExchanger>> getPlugins();
}
