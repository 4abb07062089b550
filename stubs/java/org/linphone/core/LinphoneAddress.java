// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a SIP address, sip:user@host[:port][;transport=tls].
package org.linphone.core;

public class LinphoneAddress {
	/**
	 * Only UDP and TLS exist here, so parse() reads ";transport=tcp" as UDP; the library's enum
	 * also has a TCP transport.
	 */
	public enum TransportType { LinphoneTransportUdp, LinphoneTransportTls }

	final String user, host;
	private int port;
	private TransportType transport = TransportType.LinphoneTransportUdp;
	private String displayName;

	LinphoneAddress(String user, String host) {
		this.user = user;
		this.host = host;
	}

	/** Reads "sip:user@host:port;transport=tls" (scheme, user, port and parameters optional); null without a host. */
	static LinphoneAddress parse(String uri) {
		if (uri == null) return null;
		String s = uri.trim().replace("<", "").replace(">", "");
		if (s.startsWith("sip:")) s = s.substring(4);
		else if (s.startsWith("sips:")) s = s.substring(5);
		String params = "";
		int semi = s.indexOf(';');
		if (semi >= 0) {
			params = s.substring(semi).toLowerCase();
			s = s.substring(0, semi);
		}
		int at = s.lastIndexOf('@');
		String user = at >= 0 ? s.substring(0, at) : null, host = s.substring(at + 1);
		int port = 0, colon = host.indexOf(':');
		if (colon >= 0) {
			try {
				port = Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			host = host.substring(0, colon);
		}
		if (host.length() == 0 || (user != null && user.length() == 0)) return null;
		LinphoneAddress a = new LinphoneAddress(user, host);
		a.port = port;
		if (params.contains("transport=tls")) a.transport = TransportType.LinphoneTransportTls;
		return a;
	}

	/** user@host, the key under which a registered core is found. */
	String key() {
		return (user == null ? "" : user + "@") + host.toLowerCase();
	}

	public void setTransport(TransportType transport) {
		this.transport = transport;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String asStringUriOnly() {
		return "sip:" + key() + (port > 0 ? ":" + port : "") + (transport == TransportType.LinphoneTransportTls ? ";transport=tls" : "");
	}

	@Override
	public String toString() {
		return (displayName == null || displayName.length() == 0 ? "" : "\"" + displayName + "\" ") + "<" + asStringUriOnly() + ">";
	}
}
