// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a chat with one peer address.
package org.linphone.core;

public class LinphoneChatRoom {
	final LinphoneCore core;
	final String peer;

	LinphoneChatRoom(LinphoneCore core, String peer) {
		this.core = core;
		this.peer = peer;
	}

	public void sendMessage(String text) {
		core.sendMessage(peer, text);
	}
}
