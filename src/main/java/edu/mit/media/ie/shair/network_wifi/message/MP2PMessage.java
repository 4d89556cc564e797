/*
 * Serializable envelope that pairs a header with a RawMessage payload. The shorter constructors
 * leave whichever part they omit null, and the setters can fill it in later, so code that reads a
 * message must allow getHeader or getPayload to return null.
 */
package edu.mit.media.ie.shair.network_wifi.message;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.io.Serializable;

public class MP2PMessage implements Serializable {

	private static final long serialVersionUID = -5111161953519960869L;

	private MP2PMessageHeader header;
	private RawMessage payload;
	
	/**
	 * Starts with both parts null.
	 */
	public MP2PMessage() {
		this(null, null);
	}
	
	public MP2PMessage(MP2PMessageHeader header) {
		this(header, null);
	}

	public MP2PMessage(RawMessage payload) {
		this(null, payload);
	}
	
	public MP2PMessage(MP2PMessageHeader header, RawMessage payload) {
		this.header = header;
		this.payload = payload;
	}
	
	public void setHeader(MP2PMessageHeader header) {
		this.header = header;
	}

	public MP2PMessageHeader getHeader() {
		return header;
	}

	public void setPayload(RawMessage payload) {
		this.payload = payload;
	}

	public RawMessage getPayload() {
		return payload;
	}

}
