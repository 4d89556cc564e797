package edu.mit.media.ie.shair.middleware.common;

/**
 * This is a generic interface for controller objects that interface some functionalities that have a stream
 * based implementation with a synchronous and asynchronous interface.
 * 
 */
public interface Controller {
  
}
