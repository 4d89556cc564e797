package edu.mit.media.ie.shair.middleware.common;

/**
 * This is the base class for all events exchanged on the event bus.
 */
public class Event {
}
