package edu.mit.media.ie.shair.middleware.common;

/**
 * This is a generic interface for Java beans that can be started and stopped.
 * 
 */
public interface Startable {
  /**
   * Reports whether start has run without a matching stop.
   */
  public boolean isStarted();
  
  /**
   * Starts this object. If it's already started just ignore/return without failing. 
   * Stop must be called when done to release any resource.
   */
  public void start();
  
  /**
   * Stops this object and releases what start acquired.
   */
  public void stop();

}
