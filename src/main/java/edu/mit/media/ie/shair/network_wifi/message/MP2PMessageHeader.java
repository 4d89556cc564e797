package edu.mit.media.ie.shair.network_wifi.message;

import java.io.Serializable;

/*
 * Contain meta data about the message, currently its message type.
 */
public class MP2PMessageHeader implements Serializable {

	/**
	 * Changing this breaks deserialization of headers already serialized.
	 */
	private static final long serialVersionUID = -4210806909289135687L;

	
	
	/**
	 * Message type for an ordinary payload-carrying message.
	 */
	public static final String MSGTYPE_DATA = "DATA";

	private String msgType;
	
	public MP2PMessageHeader(String msgType) {
		this.msgType = msgType;
	}
	
	public String getMsgType() {
		return msgType;
	}
	
}
