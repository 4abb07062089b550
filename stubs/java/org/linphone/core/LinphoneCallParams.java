// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): the options a call is placed with.
package org.linphone.core;

public class LinphoneCallParams {
	boolean lowBandwidth, video;

	LinphoneCallParams() {
	}

	public void enableLowBandwidth(boolean enable) {
		lowBandwidth = enable;
	}

	public void setVideoEnabled(boolean enable) {
		video = enable;
	}
}
