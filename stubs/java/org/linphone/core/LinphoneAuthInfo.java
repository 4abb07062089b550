// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a credential the core answers a registrar with.
package org.linphone.core;

public class LinphoneAuthInfo {
	final String username, userid, passwd, ha1, realm, domain;

	LinphoneAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		this.username = username;
		this.userid = userid;
		this.passwd = passwd;
		this.ha1 = ha1;
		this.realm = realm;
		this.domain = domain;
	}

	/** Whether this credential can sign in user at domain: same user, a password or HA1, and no other realm/domain. */
	boolean fits(String user, String host) {
		return user != null && user.equals(username)
				&& ((passwd != null && passwd.length() > 0) || (ha1 != null && ha1.length() > 0))
				&& (realm == null || realm.equalsIgnoreCase(host)) && (domain == null || domain.equalsIgnoreCase(host));
	}
}
