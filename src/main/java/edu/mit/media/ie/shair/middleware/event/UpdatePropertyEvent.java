/*
 * Carries one property's name and its new value on the event bus. Both are set once, and the value
 * is an Object that the receiver must cast.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Event for a property whose value has been updated.
 */
public class UpdatePropertyEvent extends Event {

	private final String propertyName;
	private final Object propertyValue;

	public UpdatePropertyEvent(String propertyName, Object propertyValue) {
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getPropertyValue() {
		return propertyValue;
	}
}
