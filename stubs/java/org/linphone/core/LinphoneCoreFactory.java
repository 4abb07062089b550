// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): makes cores, addresses and credentials.
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
	private static final LinphoneCoreFactory instance = new LinphoneCoreFactory();
	static volatile String debugTag;

	private LinphoneCoreFactory() {
	}

	public static LinphoneCoreFactory instance() {
		return instance;
	}

	public void setDebugMode(boolean enable, String tag) {
		debugTag = enable ? tag : null;
	}

	/**
	 * The core made here has no network or media of its own, unlike the library's core.
	 */
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, Context context) throws LinphoneCoreException {
		if (listener == null) throw new LinphoneCoreException("no listener");
		return new LinphoneCore(listener, context);
	}

	public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
		LinphoneAddress a = LinphoneAddress.parse(address);
		if (a == null) throw new LinphoneCoreException("Cannot create address from " + address);
		return a;
	}

	public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
	}
}
