/*
 * Holds a sequence number, a text tag and an optional byte payload as a RawMessage; the test
 * screen sends image bytes in dat.
 */
package edu.mit.media.ie.shair.network_wifi;

import edu.mit.media.ie.shair.middleware.common.RawMessage;

public class MP2PNetworkTestMessage extends RawMessage {
	private static final long serialVersionUID = 6413149188687965383L;
	
	public int num;
	public String text;
	public byte[] dat;
	
	public MP2PNetworkTestMessage(int num, String text) {
		this.num = num;
		this.text = text;
	}
}
