// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a VoIP core with no network. The cores of this
// process make one SIP service: a core registers its default account when the network is reachable and a credential
// for the identity's user was added (else RegistrationFailed); calls and chat messages go between registered cores by
// their user@domain, and a call to an address no core has registered fails with "Not Found". Every state change is
// reported to the listener from iterate(), in the order of the real library: OutgoingInit, OutgoingProgress,
// OutgoingRinging (caller) / IncomingReceived (callee), Connected, StreamsRunning, CallEnd, CallReleased.
package org.linphone.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LinphoneCore {
	public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationFailed }
	public enum GlobalState { GlobalOn }
	public enum AuthMethod {}
	public enum LogCollectionUploadState {}
	public enum RemoteProvisioningState {}
	public enum EcCalibratorStatus {}
	public enum FirewallPolicy { NoFirewall }
	public enum AdaptiveRateAlgorithm { Simple }

	public static class Transports {
		public int udp, tcp, tls;
	}

	/** Registered cores by identity user@domain: the registrar of the in-process SIP service. */
	private static final Map<String, LinphoneCore> registrar = new HashMap<String, LinphoneCore>();

	private final LinphoneCoreListener listener;
	private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();
	private final List<LinphoneProxyConfig> proxies = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final Map<String, LinphoneChatRoom> rooms = new HashMap<String, LinphoneChatRoom>();
	private final LpConfig config = new LpConfig();
	private final PayloadType[] audioCodecs = {
			new PayloadType("opus", 48000, true, 32), new PayloadType("speex", 16000, true, 28),
			new PayloadType("speex", 8000, true, 15), new PayloadType("mpeg4-generic", 16000, false, 64),
			new PayloadType("PCMU", 8000, false, 64), new PayloadType("PCMA", 8000, false, 64),
			new PayloadType("G722", 8000, false, 64)};
	private LinphoneProxyConfig defaultProxy;
	private Object context;
	/**
	 * The speaker flag is only recorded and nothing reads it, whereas the library moves call audio
	 * to the loudspeaker.
	 */
	private boolean reachable, speaker;

	LinphoneCore(LinphoneCoreListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		config.set("sip", "sip_port", 5060);
		config.set("sip", "sip_tcp_port", 5060);
		config.set("sip", "sip_tls_port", 5061);
		later(new Runnable() { public void run() {
			LinphoneCore.this.listener.globalState(LinphoneCore.this, GlobalState.GlobalOn, "Ready");
		}});
	}

	private void later(Runnable r) {
		pending.add(r);
	}

	private static void log(String s) {
		String tag = LinphoneCoreFactory.debugTag;
		if (tag != null) Log.d(tag, s);
	}

	/** Runs the state changes queued since the last call and tells the listener about each. */
	public void iterate() {
		for (int n = pending.size(); n > 0; n--) {
			Runnable r = pending.poll();
			if (r == null) break;
			r.run();
		}
	}

	// ---- accounts and registration

	public LinphoneProxyConfig createProxyConfig() {
		return new LinphoneProxyConfig();
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
		if (proxies.contains(cfg)) return;
		proxies.add(cfg);
		if (reachable) register(cfg);
	}

	public synchronized void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : proxies) unregister(cfg);
		proxies.clear();
		defaultProxy = null;
	}

	public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxy = cfg;
	}

	public synchronized LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public LpConfig getConfig() {
		return config;
	}

	public synchronized void clearAuthInfos() {
		authInfos.clear();
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	private void register(final LinphoneProxyConfig cfg) {
		if (!cfg.register) return;
		later(new Runnable() { public void run() {
			fireRegistration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
		}});
		// The library's answer comes from the proxy server over the network. Here it is simulated:
		// the task re-queues itself until a second has passed. Since iterate() runs only the tasks
		// queued when it began, each re-queue waits for the next iterate().
		final long answerAt = System.currentTimeMillis() + 1000; // the registrar's answer takes a network round trip
		later(new Runnable() { public void run() {
			if (System.currentTimeMillis() < answerAt) { later(this); return; }
			LinphoneAddress id = LinphoneAddress.parse(cfg.identity);
			boolean ok = false;
			String message;
			synchronized (LinphoneCore.this) {
				if (!proxies.contains(cfg) || !reachable) return;
				if (id == null || id.user == null || LinphoneAddress.parse(cfg.proxy) == null) {
					message = "Bad identity or proxy";
				} else {
					// No request leaves the process. fits() checks each credential against the
					// identity's user and host, whereas the library sends the credentials to the
					// registrar and lets it judge them.
					for (LinphoneAuthInfo a : authInfos) ok |= a.fits(id.user, id.host);
					message = ok ? "Registration successful" : "Unauthorized";
				}
				if (ok) synchronized (registrar) { registrar.put(id.key(), LinphoneCore.this); }
			}
			// The identity's host is passed as both realm and domain, whereas the library passes
			// the realm from the server's challenge.
			if (!ok && id != null && id.user != null) listener.authInfoRequested(LinphoneCore.this, id.host, id.user, id.host);
			fireRegistration(cfg, ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed, message);
		}});
	}

	private void unregister(LinphoneProxyConfig cfg) {
		LinphoneAddress id = LinphoneAddress.parse(cfg.identity);
		if (id == null) return;
		synchronized (registrar) {
			if (registrar.get(id.key()) == this) registrar.remove(id.key());
		}
	}

	private void fireRegistration(LinphoneProxyConfig cfg, RegistrationState state, String message) {
		cfg.state = state;
		log("registration " + cfg.identity + ": " + state + " (" + message + ")");
		listener.registrationState(this, cfg, state, message);
	}

	// ---- network and setup

	public void enableIpv6(boolean enable) {
		// This setter and most below only write a config entry, and the stub reads config back
		// only for the signalling ports. The library applies such settings to its network, sound,
		// video and TLS handling.
		config.set("sip", "use_ipv6", enable ? 1 : 0);
	}

	public void enableKeepAlive(boolean enable) {
		config.set("sip", "keepalive", enable ? 1 : 0);
	}

	public synchronized void setNetworkReachable(final boolean isReachable) {
		if (reachable == isReachable) return;
		reachable = isReachable;
		for (LinphoneProxyConfig cfg : proxies) {
			if (isReachable) register(cfg);
			else unregister(cfg);
		}
		later(new Runnable() { public void run() {
			listener.networkReachableChanged(LinphoneCore.this, isReachable);
		}});
	}

	public synchronized boolean isNetworkReachable() {
		return reachable;
	}

	public Transports getSignalingTransportPorts() {
		Transports t = new Transports();
		t.udp = config.getInt("sip", "sip_port", 5060);
		t.tcp = config.getInt("sip", "sip_tcp_port", 5060);
		t.tls = config.getInt("sip", "sip_tls_port", 5061);
		return t;
	}

	public void setSignalingTransportPorts(Transports t) {
		config.set("sip", "sip_port", t.udp);
		config.set("sip", "sip_tcp_port", t.tcp);
		config.set("sip", "sip_tls_port", t.tls);
	}

	public void setFirewallPolicy(FirewallPolicy policy) {
		config.set("net", "firewall_policy", policy);
	}

	/**
	 * The context is only stored, and nothing in this stub reads it.
	 */
	public synchronized void setContext(Object context) {
		this.context = context;
	}

	public void setRing(String path) {
		config.set("sound", "local_ring", path);
	}

	public void setRootCA(String path) {
		config.set("sip", "root_ca", path);
	}

	public void setPlayFile(String path) {
		config.set("sound", "play_file", path);
	}

	public void enableChat() {
		config.set("misc", "chat_enabled", 1);
	}

	public void setChatDatabasePath(String path) {
		config.set("misc", "chat_database_path", path);
	}

	public void enableVideo(boolean capture, boolean display) {
		config.set("video", "capture", capture ? 1 : 0);
		config.set("video", "display", display ? 1 : 0);
	}

	public void setPlaybackGain(float gainDb) {
		config.set("sound", "playback_gain_db", gainDb);
	}

	public void setCpuCount(int count) {
		config.set("misc", "cpu_count", count);
	}

	public void setUserAgent(String name, String version) {
		config.set("sip", "user_agent", name + "/" + version);
	}

	public void enableAdaptiveRateControl(boolean enable) {
		config.set("net", "adaptive_rate_control", enable ? 1 : 0);
	}

	public void setAdaptiveRateAlgorithm(AdaptiveRateAlgorithm algorithm) {
		config.set("net", "adaptive_rate_algorithm", algorithm);
	}

	/**
	 * A fixed list of seven codecs, whereas the library lists the codecs its build supports.
	 */
	public PayloadType[] getAudioCodecs() {
		return audioCodecs.clone();
	}

	public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
		if (!java.util.Arrays.asList(audioCodecs).contains(pt)) throw new LinphoneCoreException("Unknown payload type " + pt);
		pt.enabled = enable;
	}

	public boolean payloadTypeIsVbr(PayloadType pt) {
		return pt.vbr;
	}

	public void setPayloadTypeBitrate(PayloadType pt, int kbits) {
		pt.bitrate = kbits;
	}

	public synchronized void enableSpeaker(boolean enable) {
		speaker = enable;
	}

	// ---- calls

	/** A call that is placed or running; a ringing incoming call is not current until accepted. */
	public synchronized LinphoneCall getCurrentCall() {
		for (LinphoneCall c : calls) {
			if (!c.ended && (!c.incoming || c.answered)) return c;
		}
		return null;
	}

	public boolean isIncall() {
		return getCurrentCall() != null;
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}

	/** A full address, or a user name completed with the domain of the default account. */
	public synchronized LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		String s = url == null ? "" : url.trim();
		if (s.indexOf('@') < 0 && !s.startsWith("sip:") && defaultProxy != null) {
			LinphoneAddress id = LinphoneAddress.parse(defaultProxy.identity);
			if (id != null) s = s + "@" + id.host;
		}
		LinphoneAddress a = LinphoneAddress.parse(s);
		if (a == null) throw new LinphoneCoreException("Cannot interpret " + url);
		return a;
	}

	public LinphoneCallParams createCallParams(LinphoneCall call) {
		LinphoneCallParams p = new LinphoneCallParams();
		if (call != null) {
			p.lowBandwidth = call.params.lowBandwidth;
			p.video = call.params.video;
		}
		return p;
	}

	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
		final LinphoneAddress from = defaultProxy == null ? null : LinphoneAddress.parse(defaultProxy.identity);
		if (from == null) throw new LinphoneCoreException("No account to call from");
		if (!reachable) throw new LinphoneCoreException("Network is unreachable");
		final LinphoneCall call = new LinphoneCall(this, false, to, params);
		call.state = LinphoneCall.State.OutgoingInit;
		calls.add(call);
		fireLater(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		later(new Runnable() { public void run() {
			if (call.ended) return;
			fire(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
			LinphoneCore callee;
			synchronized (registrar) { callee = registrar.get(call.remote.key()); }
			if (callee == null) {
				fail(call, "Not Found");
				return;
			}
			callee.incoming(call, from);
		}});
		return call;
	}

	private synchronized void incoming(LinphoneCall caller, LinphoneAddress from) {
		LinphoneCall call = new LinphoneCall(this, true, from, createCallParams(caller));
		call.peer = caller;
		caller.peer = call;
		calls.add(call);
		fireLater(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		caller.core.fireLater(caller, LinphoneCall.State.OutgoingRinging, "Remote ringing");
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (call == null || call.core != this || !call.incoming || call.answered || call.ended) {
			throw new LinphoneCoreException("Call cannot be accepted");
		}
		call.answered = true;
		for (LinphoneCall c : new LinphoneCall[]{call, call.peer}) {
			c.core.fireLater(c, LinphoneCall.State.Connected, "Connected");
			c.core.fireLater(c, LinphoneCall.State.StreamsRunning, "Streams running");
		}
	}

	public void terminateCall(LinphoneCall call) {
		if (call == null || call.core != this || !end(call, "Call terminated")) return;
		if (call.peer != null) call.peer.core.end(call.peer, call.incoming && !call.answered ? "Call declined." : "Call terminated");
	}

	private synchronized boolean end(LinphoneCall call, String message) {
		if (call.ended) return false;
		call.ended = true;
		fireLater(call, LinphoneCall.State.CallEnd, message);
		fireLater(call, LinphoneCall.State.CallReleased, "Call released");
		return true;
	}

	private void fail(LinphoneCall call, String reason) {
		call.ended = true;
		fire(call, LinphoneCall.State.Error, reason);
		fire(call, LinphoneCall.State.CallReleased, "Call released");
	}

	void fireLater(final LinphoneCall call, final LinphoneCall.State state, final String message) {
		later(new Runnable() { public void run() {
			fire(call, state, message);
		}});
	}

	private void fire(LinphoneCall call, LinphoneCall.State state, String message) {
		synchronized (this) {
			call.state = state;
			if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) calls.remove(call);
		}
		log("call " + call.remote.asStringUriOnly() + ": " + state + " (" + message + ")");
		listener.callState(this, call, state, message);
	}

	// ---- chat

	public synchronized LinphoneChatRoom getOrCreateChatRoom(String to) {
		LinphoneChatRoom room = rooms.get(to);
		if (room == null) rooms.put(to, room = new LinphoneChatRoom(this, to));
		return room;
	}

	/** Delivered to the core registered at the peer address; dropped when none is. */
	void sendMessage(final String to, final String text) {
		final LinphoneAddress from;
		synchronized (this) {
			from = defaultProxy == null ? null : LinphoneAddress.parse(defaultProxy.identity);
		}
		later(new Runnable() { public void run() {
			LinphoneAddress peer = LinphoneAddress.parse(to);
			final LinphoneCore target;
			synchronized (registrar) { target = peer == null ? null : registrar.get(peer.key()); }
			if (from == null || target == null) {
				log("message to " + to + " not delivered");
				return;
			}
			target.later(new Runnable() { public void run() {
				target.listener.messageReceived(target, target.getOrCreateChatRoom(from.asStringUriOnly()), new LinphoneChatMessage(text, from));
			}});
		}});
	}
}
