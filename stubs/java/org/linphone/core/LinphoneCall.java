// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): one call of a core; its far end is a call of
// another core in this process (see LinphoneCore).
package org.linphone.core;

public class LinphoneCall {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	final LinphoneCore core;
	final boolean incoming;
	final LinphoneAddress remote;
	final LinphoneCallParams params;
	LinphoneCall peer;
	State state = State.Idle;
	volatile boolean answered, ended;

	LinphoneCall(LinphoneCore core, boolean incoming, LinphoneAddress remote, LinphoneCallParams params) {
		this.core = core;
		this.incoming = incoming;
		this.remote = remote;
		this.params = params;
	}

	/** The call this one replaces in an attended transfer; the stand-in makes no transfers. */
	public LinphoneCall getReplacedCall() {
		return null;
	}

	public LinphoneAddress getRemoteAddress() {
		return remote;
	}
}
