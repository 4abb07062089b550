// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): an account (identity, proxy, registration).
package org.linphone.core;

public class LinphoneProxyConfig {
	String proxy, route, identity, realm;
	int expires = 3600;
	boolean register, qualityReporting;
	LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	LinphoneProxyConfig() {
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public String getProxy() {
		return proxy;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public void enableQualityReporting(boolean enable) {
		qualityReporting = enable;
	}

	/**
	 * Only stored: the stub never refreshes a registration, whereas the library re-registers
	 * before it expires.
	 */
	public void setExpires(int seconds) {
		expires = seconds;
	}

	public void enableRegister(boolean enable) {
		register = enable;
	}
}
