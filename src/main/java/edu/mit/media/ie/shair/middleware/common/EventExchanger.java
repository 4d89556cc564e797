package edu.mit.media.ie.shair.middleware.common;

import com.google.common.eventbus.EventBus;

import java.util.Collection;

/**
 * This interface returns the eventbus that is configured for some object (like a control
 * or middleware) so other first class objects can easily submit or receive events
 */
public interface EventExchanger {
  /**
   * @return the Guava eventbus to send Events to the controller or register to get notification 
   * of events published by the controller.
   */
  public Collection<EventBus> getEventBuses();
  
  /**
   * This method should add the passed eventBus to the middleware eventbus so Event detected in the
   * middleware are propagated and published on that bus
   * @param eventBus the Guava eventbus we want to exchange events
   */
  public void addEventBus(EventBus eventBus);
  
  /**
   * This method should remove the passed event bus from the receivers of the middleware event
   * bus.
   * @param eventBus he Guava eventbus we want to remove from the link
   */
  public void removeEventBus(EventBus eventBus);
  
  /**
   * Sends the passed event to all the local peers
   * @param event the event to send
   */
  public void sendEvent(Event event);
}
