// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a text message between two SIP addresses.
package org.linphone.core;

public class LinphoneChatMessage {
	final String text;
	final LinphoneAddress from;

	LinphoneChatMessage(String text, LinphoneAddress from) {
		this.text = text;
		this.from = from;
	}

	@Override
	public String toString() {
		return from.asStringUriOnly() + ": " + text;
	}
}
