// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): an audio codec of the core.
package org.linphone.core;

public class PayloadType {
	final String mime;
	final int rate;
	final boolean vbr;
	boolean enabled = true;
	int bitrate;

	PayloadType(String mime, int rate, boolean vbr, int bitrate) {
		this.mime = mime;
		this.rate = rate;
		this.vbr = vbr;
		this.bitrate = bitrate;
	}

	public String getMime() {
		return mime;
	}

	@Override
	public String toString() {
		return mime + "/" + rate;
	}
}
