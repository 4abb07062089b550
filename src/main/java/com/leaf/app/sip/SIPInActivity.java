/*
 * Shows an incoming-call screen for the call id passed in the intent, and connects the call by
 * placing an outgoing SIP call back to the caller through manager. make_call_if_ready is the
 * single gate for that call: it needs the caller's ready signal, the user's answer, a completed
 * registration and a decoded caller SIP address, and it is retried from every event that sets one
 * of these. Incoming SIP calls that match the caller are accepted once the user has answered, and
 * all other incoming calls are terminated. Visitor mode adds allow and deny buttons, and the
 * choice is pushed, posted to the server and sent as a chat message. hangup_reason_and_quit runs
 * its teardown once, tells the other side and finishes the screen two seconds later.
 */
package com.leaf.app.sip;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.cctv.view.CctvView;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.object.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

public class SIPInActivity extends BaseSIPActivity {
	
	/** get instance current active activity (this) */
	private static SIPInActivity instance;
	public static SIPInActivity getInstance() { 
		return instance;
	}
	
	/**
	 * Sent as buttonpressed in the hangup report. It stays empty unless the answer or the
	 * pre-answer hangup button was used.
	 */
	protected String buttonPressed = ""; // hangup, answer 
	
	private boolean accepted = false;
	/**
	 * Can also be set from the intent's ready extra, from a sipcallback push handled earlier, or
	 * because the caller is the web app or executable.
	 */
	private boolean callerRespondedReady = false;  // when Caller respond "callback" message, then set this to TRUE. then we do manager.newOutgoingCall(). so if Caller doesnt respond, then won't even need to process the Incoming Call
	
	private boolean callWithWeb;
	private boolean callWithExe;
	
	private boolean isVideoMode;
	private boolean allowVisitorFunction = false;
	private boolean allowVisitorMustAgreeOrDeny = false;
	/**
	 * When true, choosing allow or deny ends the call straight away.
	 */
	private boolean hangupOnceAgreeOrDeny = false;
	/**
	 * Empty until a choice is made, then "allowentry" or "disallowentry", which is the action
	 * value sent over push, API and chat.
	 */
	private String allowVisitorButtonPressed = "";
	/**
	 * Id of a hangup button whose press was blocked because no choice had been made yet. It is
	 * clicked automatically once the server accepts the choice, then reset to 0.
	 */
	private int clickButtonResIdAfterAllowVisitorButtonPressed = 0;
	
	private String visitorName, visitorVehicleNumber;
	
	private int groupid;
	private CctvView cctvView;
	private String videoUrl, videoLocalUrl, videoCredential;
	private String videoType;
	
	private LinphoneChatRoom exeChatRoom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		log("oncreate sip call-in");
		
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		String name;
		// Any exception while reading the extras closes the screen before a layout is set.
		try {
		 	cid = getIntent().getStringExtra("cid");
		 	name = getIntent().getStringExtra("name");
			userid = getIntent().getIntExtra("userid", 0);
			guardid = getIntent().getIntExtra("guardid", 0);
			groupid = getIntent().getIntExtra("groupid", 0);
			isVideoMode = getIntent().getBooleanExtra("video", false);
			allowVisitorFunction = getIntent().getBooleanExtra("allowvisitor", false);
			allowVisitorMustAgreeOrDeny = getIntent().getBooleanExtra("allowvisitor_comp", false);
			hangupOnceAgreeOrDeny = getIntent().getBooleanExtra("hangup_once_allowvisitor", false);
		 
			videoUrl = getIntent().getStringExtra("videourl");
			videoLocalUrl = getIntent().getStringExtra("videolocalurl");
			videoCredential = getIntent().getStringExtra("videoc");
			videoType = getIntent().getStringExtra("videotype");
			
			callWithWeb = getIntent().getBooleanExtra("web", false);  // means calling by webapp
			callWithExe = getIntent().getBooleanExtra("exe", false);  // means calling by executable
			
			otherPartyXmppAddress = getIntent().getStringExtra("xmppaddress");
			otherPartySipAddress = getIntent().getStringExtra("sipaddress");
			
			// The SIP address arrives Base64-encoded. It is decoded as UTF-8 and prefixed with
			// "sip:", and if decoding fails the encoded value is kept and admins see it in a
			// toast.
			if (otherPartySipAddress != null && otherPartySipAddress.length() > 0) {
				try { otherPartySipAddress = "sip:" + new String(Base64.decode(otherPartySipAddress), "UTF-8"); } 
				catch (Exception e) {
					e.printStackTrace();
					if (F.isAdmin()) F.toastLong(ctx, otherPartySipAddress);
				}
			}
			
			// Only the value 1 counts as ready. A missing extra defaults to 0.
			callerRespondedReady = (getIntent().getIntExtra("ready", 0) == 1);
			
			if (allowVisitorFunction) {
				visitorName = getIntent().getStringExtra("v_name");
				visitorVehicleNumber = getIntent().getStringExtra("v_vehicleno");
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
			
		// A call id is required, and so is a non-null name. An empty name is allowed.
		if (cid == null || cid.length() == 0 || name == null) {
			finish();
			return;
		}
		
		// Removes the notification whose id is the hash code of "sipcall" followed by the cid.
		NotifyManager.cancel(ctx, ("sipcall"+cid).hashCode());
	
		// If a hangup push for this cid was already handled, the caller has gone, so the screen
		// closes without showing.
		if (PushManager.isPushHandled(ctx, "siphangup"+cid, false)) {
			log("cid "+cid+" alrd hungup earlier. finish()");
			finish();
			return;
		}
		
		if (!allowVisitorFunction)
			setContentView(R.layout.layout_sip_in);
		else {
			setContentView(R.layout.layout_sip_in_intercom);
			cctvView = (CctvView) findViewById(R.id.cctvView);
			__setText(R.id.calldirectiontv, R.string.incoming_visitor);
			findViewById(R.id.allowentrybtn).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { respondAllowVisitor(true); } });
			findViewById(R.id.disallowentrybtn).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { respondAllowVisitor(false); } });
			
			String strVVI;
			// With a name, the text is the name label, ": ", the name and a newline, then the
			// vehicle label and number if one exists, at 15sp. Without a name, only the generic
			// visitor string is shown.
			if (visitorName == null || visitorName.length() <= 0) {
				strVVI = getString(R.string.visitor);
			} else {
				strVVI = getString(R.string.name)+": "+visitorName+"\n";
				if (visitorVehicleNumber != null && visitorVehicleNumber.length() > 0) {
					strVVI += getString(R.string.vehicle)+": "+visitorVehicleNumber;
				}
				((TextView)findViewById(R.id.visitortv)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			__setText(R.id.visitortv, strVVI);
		}
	 	
	 	adaptUiToOrientation();
	 	
	 	updateStatus(R.string.connecting);
	 	
	 	log("SIPIn onCreate() cid = "+ cid +" ; userid = "+ userid +" ; guardid = "+ guardid);
	 	
	 	((TextView)findViewById(R.id.callingname)).setText(name);
	 	
	 	__delaySetupPage();
	}
	
	protected void setupPage() {
		super.setupPage();
		
		// Video is shown only in video mode with the intercom layout, because cctvView is null in
		// the plain layout.
		if (isVideoMode && cctvView != null) {
			
			findViewById(R.id.profilePhotoImageView).setVisibility(View.GONE);
			
			cctvView.setBackgroundColor(0xffffffff);
			cctvView.setVisibility(View.VISIBLE);	
			cctvView.initManually(ctx, videoType, videoUrl, videoLocalUrl, videoCredential);
			cctvView.start();
			
		} else {
			
			int profilePhotoDimen = LeafUI.convertDpToPx(ctx, 180); 
			
	    	MyImageView profilePhotoImageView = (MyImageView) findViewById(R.id.profilePhotoImageView);
	    	if (groupid > 0) {
	    		profilePhotoImageView.setupGroupPhoto(groupid);
	    	} else {
	    		profilePhotoImageView.runAsync = false;
		    	profilePhotoImageView.setupProfilePhoto(userid, profilePhotoDimen);
		    	profilePhotoImageView.runAsync = true;
		    	
		    	profilePhotoImageView.isShowingImage = false;
		    	String profilePhotoUrlInGrid = ctx.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid=" + userid;
		    	profilePhotoImageView.setupUrlPhoto_CacheOnly(profilePhotoUrlInGrid, R.drawable.no_profile_photo, "userb-", profilePhotoDimen, profilePhotoDimen);
	    	}
		}
		
		// When the intent carried no address, the server is asked for it, and its reply either
		// retries the call or quits.
		if (otherPartySipAddress == null || otherPartySipAddress.length() == 0) get_caller_sip_address();
		
		// A web or executable caller counts as ready immediately, so no callback message is
		// awaited and manual refresh is stopped.
		if (callWithWeb || callWithExe) {
			callerRespondedReady = true;
			
			stopManualRefresh = true;
		}
		
		findViewById(R.id.answerbtn).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			log("answer btn pressed");
			// Answering before registration still records acceptance. registrationState retries
			// make_call_if_ready when registration completes.
			if (!registered) {
				log("but still not logged in");
				F.toast(ctx, R.string.we_are_still_connecting);
			}
			accepted = true;
			buttonPressed = "answer";
			if (registered) updateStatus(R.string.linking_up_the_call);
			make_call_if_ready();
		} });
		
		findViewById(R.id.hangupbtn).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			log("hangup btn (before answer) pressed");
			buttonPressed = "hangup";
			// Only the pre-answer hangup sets buttonPressed. The after-answer button leaves it as
			// it was.
			hangup_action(R.id.hangupbtn);
		} });
		
		findViewById(R.id.hangupbtn2).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			log("hangup btn (after answer) pressed");
			hangup_action(R.id.hangupbtn2);
		} });
		
		startRinging();
		
		startManualRefresh();
	}
	
	/**
	 * The parameter is the button to re-click after a blocked hangup, and 0 means none. With a
	 * mandatory choice still unmade, the hangup is refused and the button id is remembered.
	 */
	private void hangup_action(int clickButtonResIdAfterAllowVisitorButtonPressed) {
		if (allowVisitorFunction && allowVisitorMustAgreeOrDeny && allowVisitorButtonPressed.length() == 0) {
			log("but havent select agree/deny user. force user to select.");
			this.clickButtonResIdAfterAllowVisitorButtonPressed = clickButtonResIdAfterAllowVisitorButtonPressed;
			F.toast(ctx, String.format(getString(R.string.please_select_x_or_y), getString(R.string.agree), getString(R.string.deny)));
			return;
		}
		manager.terminateCurrentCall();
		hangup_reason_and_quit(R.string.call_ended);
	}

	private void respondAllowVisitor(final boolean allow) {
		allowVisitorButtonPressed = allow ? "allowentry":"disallowentry"; 
		findViewById(R.id.allowentrybtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.disallowentrybtn).setVisibility(View.INVISIBLE);
		findViewById(R.id.allowentrybtn_img).setVisibility(View.INVISIBLE);
		findViewById(R.id.disallowentrybtn_img).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.visitor_action_tv).setVisibility(View.INVISIBLE);
		
		LeafUtility.toast(ctx, R.string.sending);
		
		// By this point allowVisitorButtonPressed is already set, so the mandatory-choice check in
		// hangup_action passes. The pushes and posts below still go out after the hangup.
		if (this.hangupOnceAgreeOrDeny) {
			hangup_action(0);
		}
		
		stopRinging();
		
		// Pushes the choice to the caller's XMPP address when one is known.
		if (otherPartyXmppAddress != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", cid);
				json.put("action", allowVisitorButtonPressed);
				
				PushManager.pushTo(ctx, otherPartyXmppAddress, json, true);
				
			} catch (JSONException e) { e.printStackTrace(); }
		}
		
		// On success, shows the result and clicks any remembered hangup button. On failure, shows
		// the buttons again so the user can choose again. Replies that arrive after the screen has
		// finished are ignored.
		String data = "theuserid=" + userid + "&cid=" + cid + "&action=" + allowVisitorButtonPressed;
		API.postAsync(ctx, "sip/respond.php", data, new API.APIResponseHandler() {
			public void processResponse(API.APIResponse response) {
				if (ctx == null || finished) return;
				
				if (response.ok()) {
					LeafUtility.toast(ctx, (allow) ? R.string.agreed : R.string.denied);
					findViewById(R.id.visitor_action_tv).setVisibility(View.VISIBLE);
					__setText(R.id.visitor_action_tv, (allow) ? R.string.agreed : R.string.denied);
					if (clickButtonResIdAfterAllowVisitorButtonPressed > 0) {
						View btn = findViewById(clickButtonResIdAfterAllowVisitorButtonPressed);
						if (btn != null) btn.performClick();
						clickButtonResIdAfterAllowVisitorButtonPressed = 0;
					}
				} else {
					response.toastError(ctx);
					findViewById(R.id.allowentrybtn).setVisibility(View.VISIBLE);
					findViewById(R.id.disallowentrybtn).setVisibility(View.VISIBLE);
					findViewById(R.id.allowentrybtn_img).setVisibility(View.VISIBLE);
					findViewById(R.id.disallowentrybtn_img).setVisibility(View.VISIBLE);
					findViewById(R.id.visitor_action_tv).setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Also sends the choice as a SIP chat message to the caller's address, tagged with the
		// signed-in user's id.
		if (otherPartySipAddress != null && otherPartySipAddress.length() > 0) {
			exeChatRoom = mLinphoneCore.getOrCreateChatRoom(otherPartySipAddress);

			try {
				JSONObject json = new JSONObject();
				json.put("cid", cid);
				json.put("userid", Settings.userid);
				json.put("msg", "sipresp");
				json.put("action", allowVisitorButtonPressed);
				exeChatRoom.sendMessage(json.toString());
				
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Posts the cid to sip/check.php and takes sipaddress from the reply, decoding it like the
	 * intent extra. Any failure, including a bad reply or decode error, quits with invalidrequest.
	 */
	private void get_caller_sip_address() {
		
		String data = "cid=" + cid;

		API.postAsync(ctx, "sip/check.php", data, new API.APIResponseHandler() {
			public void processResponse(API.APIResponse response) {
				if (ctx == null) return; // form is destroyed alrd
				
				boolean ok = false;
				
				if (response.ok()) {
					try {
						JSONObject json = response.obj;

						otherPartySipAddress = "sip:" + new String(Base64.decode(json.getString("sipaddress")), "UTF-8");

						log("got otherPartySipAddress="+ otherPartySipAddress);
						
						make_call_if_ready();
						
						ok = true;
						
					} catch (JSONException e) { e.printStackTrace(); } 
					  catch (UnsupportedEncodingException e) { e.printStackTrace(); } 
					  catch (Exception e) { e.printStackTrace(); }
				}
				
				if (!ok) hangup_reason_and_quit(R.string.invalidrequest);
			}
		});
	}
	
	/**
	 * Only the first RegistrationOk acts. It marks the client registered, updates the status
	 * according to whether the user has already answered, and retries the outgoing call.
	 */
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
		super.registrationState(lc, cfg, state, smessage);
		
		if (state == LinphoneCore.RegistrationState.RegistrationOk) {
			if (!registered) {
				registered = true;
				log("You are now registered :)");
				
				if (accepted) updateStatus(R.string.linking_up_the_call);
				else updateStatus(R.string.incoming_call);
				
				make_call_if_ready();
			}
		} 
	}
	
	public void callState(LinphoneCore lc, final LinphoneCall call, LinphoneCall.State state, String message) {
		super.callState(lc, call, state, message);
		
		// Skips an incoming call that is not the current one and replaces another call.
		if (state == LinphoneCall.State.IncomingReceived && !call.equals(lc.getCurrentCall()) && call.getReplacedCall() != null) return;
        	
		if (state == LinphoneCall.State.IncomingReceived) {
			log("incoming call remoteaddress="+ cleanSipAddress(call.getRemoteAddress().asStringUriOnly()));
			
			boolean receivedInitiatedCall = false;
			
			// A call is ours if its cleaned remote address equals the cleaned caller address, or
			// if the digits before "@" form our userid.
			String remoteAddress = cleanSipAddress(call.getRemoteAddress().asStringUriOnly());
			if (otherPartySipAddress != null && otherPartySipAddress.length() > 0 && remoteAddress.equals(cleanSipAddress(otherPartySipAddress))) {
				log("otherPartySipAddress matched");
				receivedInitiatedCall = true;
			} else {
				int startAt = remoteAddress.indexOf("@");
				if (startAt > 0) remoteAddress = remoteAddress.substring(0, startAt);
				// For example, if the cleaned address is "ab12c@host", the text before "@" is
				// "ab12c", the digits are "12", and the call matches when userid is 12. A result
				// of 0 never matches.
				int receivedUserId = LeafUtility.parseIntOrZero(remoteAddress.replaceAll("[^\\d]", ""));
				if (receivedUserId > 0 && receivedUserId == userid) {
					log("userid matched");
					receivedInitiatedCall = true;
				}
			}
			
			if (receivedInitiatedCall) {
				log("yes this is the one");
			} else {
				log("not this one, hangup");
				// Unrelated incoming calls are ended at once.
				manager.terminateCall(call);
				return;
			}
			
			this.mSession = call;
			
			// Accepted here only if the user has already answered. Otherwise mSession just holds
			// the call.
			if (accepted) accept_call();
			
			return;
		}
		
		if (state == LinphoneCall.State.OutgoingRinging) {
			// Once the outgoing call is ringing, the pending sendCallbackRunnable is no longer
			// needed.
			clearCallbackRunnable();
		}
    	
		if (state == LinphoneCall.State.StreamsRunning) {
			// running media
			manager.acquireWakelock();
		}
		
		if (state == LinphoneCall.State.Connected) {
			// Audio focus and in-call mode are set only when this is the only call.
			if (mLinphoneCore.getCallsNb() == 1) {
				manager.requestAudioFocus();
				manager.setAudioManagerInCallMode();
			}
			clearCallbackRunnable();
			call_ongoing();
			manager.setSpeakerphoneOn(speakeron);
		}
		
		if (state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error) {
			manager.releaseAudioFocus();
		}
		
		// Resources are released for any call that ends, but the screen quits only when the ended
		// call is mSession.
		if (state == LinphoneCall.State.CallEnd) {
			manager.releaseWakeLock();
			manager.releaseAudioFocus();
			clearCallbackRunnable();
			if (!(mSession != null && call == mSession)) return;
			keepIncrementingElapsed = false;
			mSession = null;
			hangup_reason_and_quit(R.string.call_ended);
		}
	}
	
	public void clearCallbackRunnable() {
		log("cancel sendcallback runnable");
		if (handler != null) handler.removeCallbacks(sendCallbackRunnable); 
	}
	
	private void accept_call() {
		stopRinging();
		manager.acceptCall(mSession);
		manager.setSpeakerphoneOn(speakeron);
	}
	
	/**
	 * Returns true only when an outgoing call object was created. madeCall ensures at most one
	 * attempt, even though several events retry this method.
	 */
	private boolean make_call_if_ready() {
		
		// Picks up a callback push that was handled before this screen could receive it.
		if (!callerRespondedReady && PushManager.isPushHandled(ctx, "sipcallback"+cid, false)) {
			log("received callback earlier before");
			
			callerRespondedReady = true;
			stopManualRefresh = true;
		}

		if (!callerRespondedReady || !accepted || !registered || otherPartySipAddress == null || otherPartySipAddress.length() == 0 || madeCall) {
			log("not ready to make call");
			if (!callerRespondedReady) log("not yet rcv 'callback' (ready) msg");
			if (!accepted) log("not accepted");
			if (!registered) log("not registered");
			if (otherPartySipAddress == null || otherPartySipAddress.length() == 0) log("no otherPartySipAddress");
			return false;
		}
		
		madeCall = true;
		stopManualRefresh = true;

		log("ready to make call");

		stopRinging();
		
		// The callback is scheduled before dialling. It is cancelled by clearCallbackRunnable when
		// the call rings, connects or ends.
		sendCallbackIfNoResponseAfter4Seconds();
		
		mSession = manager.newOutgoingCall(otherPartySipAddress, "");
		manager.setSpeakerphoneOn(speakeron);
		return (mSession != null);
	}
	
	private void call_ongoing() {
		// Runs once per call because callConnected is checked. It swaps the pre-answer buttons for
		// the in-call buttons on the UI thread.
		if (callConnected) return;
		
		runOnUiThread(new Runnable() { public void run() {
			findViewById(R.id.btnarea).setVisibility(View.INVISIBLE);
			findViewById(R.id.btnarea2).setVisibility(View.VISIBLE); 
		} });
		
		updateStatus(R.string.ongoing);  // call connected
		callConnected = true;
		
		// The elapsed-time counter is started only if it has not counted yet.
		if (elapsedSecs == 0) incrementElapsedEverySecond();
		
		stopRinging();
		
		LeafUtility.vibrate(ctx, 50);
	}
	
	/**
	 * Can run from several paths: the buttons, CallEnd, onNotified and a failed address lookup.
	 */
	public void hangup_reason_and_quit(int reason) {  // could be called by the onNotified() function
		
		// Cleared before the guard, so even repeated calls leave no stale instance.
		instance = null;  // this dun need if-loop here.
		
		// Everything below runs only once, however many paths reach this method.
		if (hungup) return;
		hungup = true;
		super.hangup_reason_and_quit(reason);
		
		// Reports the hangup with connected, registered and buttonpressed flags. The null handler
		// means the reply is not checked.
		API.postAsync(
				ctx, 
				"sip/respond.php", 
				("theuserid=" + userid + "&cid=" + cid + "&action=hangup&connected=" + ((callConnected) ? "1":"0") + "&registered=" + ((registered) ? 1:0) + "&buttonpressed=" + buttonPressed),
				null
			);
		
		playCallEndedSound(ctx);
		LeafUtility.vibrate(ctx, 50);

		if (!callConnected && accepted) {
			int callEndedReason = R.string.call_ended;
		}
		
		updateStatus(reason);
		
		keepIncrementingElapsed = false;
		
		runOnUiThread(new Runnable() { public void run() { 
			try {
				findViewById(R.id.callinfoRL).setVisibility(View.GONE);
				findViewById(R.id.btnarea2).setVisibility(View.GONE);
				findViewById(R.id.btnarea).setVisibility(View.GONE);
			} catch (Exception e) {}
		} });
		
		// The two-second delay keeps the reason on screen before closing.
		handler.postDelayed(new Runnable() { public void run() { finish(); } }, 2000);
		
		stopRinging();
		
		// Notifies the caller by userid when one is known, and otherwise by the XMPP address.
		if (userid > 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", cid);
				json.put("action", "hangup");
				
				PushManager.pushTo(ctx, userid, json, true);
				
			} catch (JSONException e) { e.printStackTrace(); }
		} else if (otherPartyXmppAddress != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("msg", "sipresp");
				json.put("cid", cid);
				json.put("action", "hangup");
				
				PushManager.pushTo(ctx, otherPartyXmppAddress, json, true);
				
			} catch (JSONException e) { e.printStackTrace(); }
		}
	}
	
	public void onResume() {
		super.onResume();
		// Skips the first resume, because setupPage already started the video.
		if (isVideoMode && resumeCount > 1 && cctvView != null) cctvView.start();
	}
	
	/**
	 * Acts only on messages whose cid matches this call. Other notifiers are ignored.
	 */
	public void onNotified(String notifier, JSONObject json) {
		if (ctx == null) return;

		try {
			if (notifier.equals("hangupcall")) {
				String cid = json.getString("cid");
				if (cid.equals(this.cid)) {
					log("onNotified received hangup");
					hangup_reason_and_quit(R.string.call_ended);
				}
			} else if (notifier.equals("callback")) {
				String cid = json.getString("cid");
				if (cid.equals(this.cid)) received_callback();
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * Marks the caller ready and retries the call, which still waits for the answer, registration
	 * and address.
	 */
	public void received_callback() {
		log("received callback");
		
		callerRespondedReady = true;
		stopManualRefresh = true;
		make_call_if_ready();
	}
	
	public void onDestroy() {
		
		// Video is destroyed before the base teardown runs.
		if (cctvView != null) cctvView.destroy();
		
		if (exeChatRoom != null) exeChatRoom = null;
		
		manager.releaseWakeLock();
		stopRinging();
		
		super.onDestroy();
		
		instance = null;
	}
	
	public void onPause() {
		super.onPause();
		if (finished) instance = null;
		F.log("sipInActivity onPause() finished="+ finished);
		// Video stops whenever the screen is paused while a stream type is set.
		if (videoType != null && cctvView != null) cctvView.stop();
	}
	
	/**
	 * Loops the raw ringtone on the ring stream. The file descriptor can be closed in finally
	 * because MediaPlayer no longer needs it once setDataSource returns. Vibration starts even if
	 * playback fails.
	 */
	public void startRinging()  {
		AssetFileDescriptor androidResource = null;
		try {
			androidResource = getResources().openRawResourceFd(R.raw.call_ringing);
			
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setDataSource(androidResource.getFileDescriptor(), androidResource.getStartOffset(), androidResource.getLength());
			player.prepare();
			player.setLooping(true);
			player.start();
			
		} catch (Exception e) {
			log("startRinging() ioexp");
			e.printStackTrace();
		} finally {
			if (androidResource != null) try { androidResource.close(); } catch (Exception ignored) {}
		}
		
		vibrateEverySecond();
	}
	
}
