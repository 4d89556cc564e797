/*
 * Base for components that exchange events over any number of Guava event buses. Attaching a bus
 * registers this object's @Subscribe methods with it, and sendEvent posts one event to every
 * attached bus. Because the buses are held in a set, a repeated add registers only once. All
 * methods synchronize on this object.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AbstractEventExchanger implements EventExchanger {

	private Set<EventBus> buses = new HashSet<EventBus>();

	@Override
	public synchronized void addEventBus(EventBus bus) {
		if (buses.add(bus))
			bus.register(this);
	}

	@Override
	public synchronized void removeEventBus(EventBus bus) {
		if (buses.remove(bus))
			bus.unregister(this);
	}

	@Override
	public synchronized Collection<EventBus> getEventBuses() {
		return ImmutableList.copyOf(buses);
	}

	@Override
	public synchronized void sendEvent(Event event) {
		for (EventBus bus : buses)
			bus.post(event);
	}

}
