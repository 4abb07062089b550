/*
 * Wraps a LinphoneCore handed in by an Activity, configuring it in the constructor (root
 * certificate, codecs, transports, user agent) and then driving it from a timer thread that calls
 * iterate() every 20 ms. The constructor also publishes the object as the static instance returned
 * by getInstance(), and destroy() cancels the timer and clears both the core and that instance.
 * Call methods place, accept and end calls through the core. Wake lock and audio focus helpers
 * pair an acquire or request with a release that only takes effect once the core reports zero
 * calls.
 */
package com.leaf.app.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.leaf.app.util.F;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.AdaptiveRateAlgorithm;
import org.linphone.core.LinphoneCore.FirewallPolicy;
import org.linphone.core.LinphoneCore.Transports;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

public class LinphoneManager {
	/**
	 * Read by the timer thread on every tick as well as by callers, and set to null by destroy().
	 */
	private LinphoneCore mLinphoneCore;
	private Timer mTimer;
	private Activity mContext;
	/**
	 * Holds the most recently constructed manager; getInstance() returns null after destroy().
	 */
	private static LinphoneManager mInstance;
	private PowerManager.WakeLock mIncallWakeLock;
	private PowerManager mPowerManager;
	private AudioManager mAudioManager;
	/**
	 * Records a granted focus request so requestAudioFocus and releaseAudioFocus do not repeat
	 * their system calls.
	 */
	private boolean mAudioFocused;

	public LinphoneManager(Activity context, LinphoneCore linphoneCore) {
		mContext = context;
		LinphoneCoreFactory.instance().setDebugMode(true, "kzdebug");
		mLinphoneCore = linphoneCore;
		initLinphoneCoreValues();
		setUserAgent();
		startIterate();

		// The instance is published before mAudioManager and mPowerManager are assigned, while the
		// iterate timer is already running.
		mInstance = this;

		mAudioManager = ((AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE));
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	public static LinphoneManager getInstance() {
		return mInstance;
	}

	/**
	 * Copies the root CA from the raw resource into the app files directory if it is absent. A
	 * failed copy is only printed, so the core still receives the path.
	 */
	private void initLinphoneCoreValues() {
		final String rootCaPath = mContext.getFilesDir().getAbsolutePath()
				+ "/rootca.pem";
		try {
			LinphoneUtils.copyIfNotExist(mContext, R.raw.rootca, rootCaPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mLinphoneCore.setContext(mContext);
		mLinphoneCore.setRing(null);
		mLinphoneCore.setRootCA(rootCaPath);
		mLinphoneCore.setPlayFile("");

		mLinphoneCore.enableChat();
		mLinphoneCore.setChatDatabasePath("");

		mLinphoneCore.enableVideo(false, false);

		mLinphoneCore.enableKeepAlive(true);
		mLinphoneCore.setPlaybackGain(3.8f);

		// 防火墙设置：不才用
		Transports tp = mLinphoneCore.getSignalingTransportPorts();
		// All three signaling transports are set to -1 and written back as one Transports object.
		tp.udp = -1;
		tp.tcp = -1;
		tp.tls = -1;
		mLinphoneCore.setSignalingTransportPorts(tp);
		mLinphoneCore.setFirewallPolicy(FirewallPolicy.NoFirewall);
		mLinphoneCore.enableAdaptiveRateControl(true);
		mLinphoneCore.setAdaptiveRateAlgorithm(AdaptiveRateAlgorithm.Simple);

		// 低于 Android 4.1 时禁用 mpeg4-generic
		for (PayloadType type : mLinphoneCore.getAudioCodecs()) {
			if (type.getMime().equals("mpeg4-generic")) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					try {
						mLinphoneCore.enablePayloadType(type, false);
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Second pass over the codecs: each variable-bitrate type gets a bitrate of 36, and
		// fixed-rate ones are left alone.
		for (PayloadType type : mLinphoneCore.getAudioCodecs()) {
			if (mLinphoneCore.payloadTypeIsVbr(type)) {
				mLinphoneCore.setPayloadTypeBitrate(type, 36);
			}
		}

		int cpuCount = Runtime.getRuntime().availableProcessors();
		mLinphoneCore.setCpuCount(cpuCount);
	}

	/**
	 * Errors from cancelling or marking the network unreachable are only printed; the finally
	 * block still clears the fields. After this, any method that touches mLinphoneCore throws
	 * NullPointerException.
	 */
	public void destroy() {
		try {
			mTimer.cancel();
			mLinphoneCore.setNetworkReachable(false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mLinphoneCore = null;
			mInstance = null;
		}
	}

	private void startIterate() {
		TimerTask lTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// Runtime exceptions are swallowed because an exception escaping a TimerTask
					// kills the Timer thread and stops all further iteration.
					mLinphoneCore.iterate();
				} catch (RuntimeException activityHasDied) {
				}
			}
		};

		mTimer = new Timer("Linphone scheduler");
		// Runs with no initial delay and then repeats at a fixed 20 ms delay, on the Timer's own
		// thread.
		mTimer.schedule(lTask, 0, 20);
	}

	private void setUserAgent() {
		mLinphoneCore.setUserAgent(
				mContext.getString(R.string.app_name) + "-Android", F.VERSIONNAME(mContext));
	}

	/**
	 * Returns null if a call is already active, the address cannot be parsed, the target equals
	 * the default proxy identity, the network is unreachable (a toast is shown), or the invite
	 * fails.
	 */
	public LinphoneCall newOutgoingCall(String to, String displayName) {

		if(mLinphoneCore.isIncall()){
			return null;
		}
		LinphoneAddress lAddress;
		try {
			lAddress = mLinphoneCore.interpretUrl(to);
			LinphoneProxyConfig lpc = mLinphoneCore.getDefaultProxyConfig();
			// Exact string comparison of the bare URI with the identity, so only an identical
			// string blocks dialling yourself.
			if (lpc != null
					&& lAddress.asStringUriOnly().equals(lpc.getIdentity())) {
				return null;
			}
		} catch (LinphoneCoreException e) {
			return null;
		}

		lAddress.setDisplayName(displayName);

		boolean lowBandwidth = !LinphoneUtils
				.isHightBandwidthConnection(mContext.getApplicationContext());
		if(!mLinphoneCore.isNetworkReachable()) {
			LeafUtility.toast(mContext, R.string.failedtoconnect);
			return null;
		}
		try {
			// Starts from default call parameters, applies the bandwidth flag and always disables
			// video.
			LinphoneCallParams params = mLinphoneCore.createCallParams(null);
			params.enableLowBandwidth(lowBandwidth);
			params.setVideoEnabled(false);
			return mLinphoneCore.inviteAddressWithParams(lAddress, params);
		} catch (LinphoneCoreException e) {
			return null;
		}
	}

	public void terminateCurrentCall() {
		if(mLinphoneCore.isIncall()) {
			terminateCall(mLinphoneCore.getCurrentCall());
		}
	}

	public void terminateCall(LinphoneCall linphoneCall) {
		mLinphoneCore.terminateCall(linphoneCall);
	}

	/**
	 * Returns false only when the core throws; otherwise true.
	 */
	public boolean acceptCall(LinphoneCall linphoneCall) {
		try {
			mLinphoneCore.acceptCall(linphoneCall);
		} catch (LinphoneCoreException e) {
			F.log("Accept call failed");
			return false;
		}
		return true;
	}

	/**
	 * The wake lock is created lazily once. The isHeld check matters because wake locks are
	 * reference-counted by default, and a second acquire would need a second release.
	 */
	public void acquireWakelock() {
		if (mIncallWakeLock == null) {
			mIncallWakeLock = mPowerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "incall");
		}
		if (!mIncallWakeLock.isHeld()) {
			F.log("New call active : acquiring incall (CPU only) wake lock");
			mIncallWakeLock.acquire();
		} else {
			F.log("New call active while incall (CPU only) wake lock already active");
		}
	}

	/**
	 * Does nothing while the core still reports any call, so the lock stays held until the last
	 * call ends.
	 */
	public void releaseWakeLock() {
		if (mLinphoneCore.getCallsNb() == 0) {
			if (mIncallWakeLock != null && mIncallWakeLock.isHeld()) {
				mIncallWakeLock.release();
				F
						.log("Last call ended: releasing incall (CPU only) wake lock");
			} else {
				F
						.log("Last call ended: no incall (CPU only) wake lock were held");
			}
		}
	}

	public void setSpeakerphoneOn(boolean isOn) {
		F.log("Routing audio to " + (isOn ? "speaker" : "earpiece")
				+ ", disabling bluetooth audio route");
		mLinphoneCore.enableSpeaker(isOn);
	}

	public void requestAudioFocus() {
		if (!mAudioFocused) {
			int res = mAudioManager.requestAudioFocus(null,
					AudioManager.MODE_NORMAL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			F.log("Audio focus requested: "
					+ (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted"
					: "Denied"));
			// A denied request leaves the flag false, so the next call retries.
			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				mAudioFocused = true;
		}
	}

	public void releaseAudioFocus() {
		releaseAudioFocus(false);
	}

	/**
	 * forceRelease skips both the zero-calls check and the telephony-idle check. Without it, focus
	 * is abandoned when no calls remain, but routing is reset only if the phone's own call state
	 * is idle.
	 */
	public void releaseAudioFocus(boolean forceRelease) {
		if (forceRelease || mLinphoneCore.getCallsNb() == 0) {
			if (mAudioFocused) {
				int res = mAudioManager.abandonAudioFocus(null);
				F
						.log("Audio focus released a bit later: "
								+ (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted"
								: "Denied"));
				mAudioFocused = false;
			}
			if (mContext == null)
				return;
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (!forceRelease && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				return;

			F.log("All call terminated, routing back to earpiece");
			setSpeakerphoneOn(false);
			// Turns the speaker off both in the core and directly in AudioManager before restoring
			// MODE_NORMAL.
			mAudioManager.setSpeakerphoneOn(false);
			F.log("---AudioManager: back to MODE_NORMAL");
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	public void setAudioManagerInCallMode() {
		AudioManager audioManager = mAudioManager;
		// Below API 11 the mode is left unchanged; at API 11 or above, an existing
		// MODE_IN_COMMUNICATION returns early.
		if (Version.sdkAboveOrEqual(11))
		{
			if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION)
			{
				Log.w("---AudioManager: already in MODE_IN_COMMUNICATION, skipping...");
				return;
			}
			F.log("---AudioManager: set mode to MODE_IN_COMMUNICATION");
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
	}

	@SuppressLint("InlinedApi")
	public void hideNavigationBar() {
		if (Version.sdkAboveOrEqual(14)) {
			View decorView = mContext.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// Replaces the decor view's whole visibility flag set rather than adding to it;
			// showNavigationBar resets it the same way.
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@SuppressLint("InlinedApi")
	public void showNavigationBar() {
		if (Version.sdkAboveOrEqual(14)) {
			View decorView = mContext.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

}
