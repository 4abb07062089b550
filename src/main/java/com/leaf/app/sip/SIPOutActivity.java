/*
 * Runs the screen for an outgoing SIP voice call, either to a user (userid) or to a guard
 * (guardid), over a Linphone core managed by the base class. onCreate reads the callee from the
 * intent, builds the call id, sets up the UI and arms a 60-second no-response timeout. The first
 * successful registration starts the ringback and calls tell_callee_i_am_ready, which sends the
 * make-call request once and pushes a "callback" message. A guard call is dialled as soon as the
 * guard API returns an address; a user call connects either by accepting the callee's matching
 * incoming call in callState or by dialling from received_callback. hangup_reason_and_quit is the
 * one exit path: it notifies the other side and finishes two seconds later, with shared flags such
 * as registered, hungup, madeCall and callConnected keeping each step to a single run.
 */
package com.leaf.app.sip;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.object.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;

public class SIPOutActivity extends BaseSIPActivity {
    /**
     * Set in onCreate and cleared in hangup_reason_and_quit, onDestroy and a finishing onPause, so
     * getInstance returns null once the call is over or the screen is gone.
     */
    private static SIPOutActivity instance;

    public static SIPOutActivity getInstance() {
        return instance;
    }
    /**
     * Read from the intent only when guardid is positive; used for the group photo when there is
     * no userid.
     */
    private int groupid;

    /**
     * Posted for 60000 ms in onCreate and removed in accept_call and call_ongoing, so it fires
     * only if the call is never accepted or connected.
     */
    private Runnable noResponseTimeout;
    /**
     * Keeps send_make_call_to_API to a single run, because tell_callee_i_am_ready can run again on
     * retries.
     */
    private boolean sentMakeCall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("oncreate sip call out");
        super.onCreate(savedInstanceState);
        instance = this;

        // Without a network the activity shows an error and finishes when the dialog is dismissed;
        // the early return skips the layout and the timeout.
        if (!LeafUtility.isNetworkAvailable(ctx)) {
            LeafUI.showMessageBox(ctx, R.string.error, R.string.failedtoconnect,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ctx.finish();
                        }
                    });
            return;
        }
        String name = null;
        // Any exception while reading or decoding the extras finishes the activity. For a guard,
        // the SIP address arrives Base64-encoded and gets a "sip:" prefix.
        try {
            // read the callee details from the intent
            name = getIntent().getStringExtra("name");
            userid = getIntent().getIntExtra("userid", 0);
            guardid = getIntent().getIntExtra("guardid", 0);
            if (guardid > 0) {
                groupid = getIntent().getIntExtra("groupid", 0);
                otherPartySipAddress = "sip:"
                        + new String(Base64.decode(getIntent().getStringExtra(
                        "sipaddress")), "UTF-8");
                otherPartyXmppAddress = getIntent()
                        .getStringExtra("xmppaddress");
                guardUserId = getIntent().getIntExtra("guarduserid", 0);
            }
        } catch (Exception e) {
            finish();
            return;
        }

        // A caller name is required; without it there is nothing to show, so the screen closes.
        if (name == null) {
            finish();
            return;
        }
        // The call id joins epoch seconds, the own user id and whichever callee id is set (the
        // other defaults to 0, so Math.max picks it), with no separators. For example, 1000 s, own
        // id 12 and callee 34 give "10001234".
        cid = "" + (System.currentTimeMillis() / 1000L) + "" + Settings.userid
                + "" + Math.max(userid, guardid);
        log("SIPOut onCreate() cid = " + cid + " ; userid = " + userid
                + " ; guardid = " + guardid);

        setContentView(R.layout.layout_sip_out);
        adaptUiToOrientation();
        updateStatus(R.string.connecting);
        TextView callingnametxt = (TextView) findViewById(R.id.callingname);
        callingnametxt.setText(name);
        int photosize = LeafUI.convertDpToPx(ctx, 180);

        MyImageView photo = (MyImageView) findViewById(R.id.profilePhotoImageView);
        photo.checkContainerVisibilityBeforeRegen(photo);

        // For a user, the profile photo is loaded synchronously first and then the
        // higher-resolution copy is taken from the cache only. Otherwise the guard's group photo
        // is shown.
        if (userid > 0) {
            // load the profile photo synchronously first
            photo.runAsync = false;
            photo.setupProfilePhoto(userid, photosize);
            // now load the hi res photo from the cache
            photo.runAsync = true;
            photo.isShowingImage = false; // force box to regenerate
            photo.setupUrlPhoto_CacheOnly(
                    ctx.getString(R.string.appspecific_cloud_api_url)
                            + "user/get-profile-photo.php?userid=" + userid,
                    R.drawable.no_profile_photo, "userb-", photosize, photosize);
        } else {
            photo.setupGroupPhoto(groupid, photosize);
        }
        View hangupbtn = findViewById(R.id.hangupbtn);
        // Ends the current call and leaves with call_ended, which hangup_reason_and_quit turns
        // into recipient_busy if the call never connected.
        hangupbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                log("hangup btn pressed");
                manager.terminateCurrentCall();
                hangup_reason_and_quit(R.string.call_ended);
            }
        });

        // The manual refresh ends when clearCallbackRunnable or received_callback sets
        // stopManualRefresh.
        startManualRefresh();

        // timeout 1 minute even if we don't find the phone was ringing
        noResponseTimeout = new Runnable() {
            public void run() {
                log("no response timeout");
                hangup_reason_and_quit(R.string.recipient_busy);
            }
        };
        handler.postDelayed(noResponseTimeout, 60000);

        __delaySetupPage();
    }

    /**
     * The userid decides the route: a positive userid goes through call_user, anything else
     * through call_guard.
     */
    private void send_make_call_to_API() {
        if (sentMakeCall){
            return;
        }
        sentMakeCall = true;

        F.log("send_make_call_to_API()");
        if (userid > 0) {
            call_user();
        } else {
            call_guard();
        }
    }

    /**
     * Posts the guard request and, on success, decodes the guard's SIP address, stores its XMPP
     * address and dials at once. Status -2 means busy, -3 means no logged-in device, and anything
     * else fails the call. The ctx check drops responses that arrive after the activity is gone.
     */
    private void call_guard() {
        API.postAsync(ctx, "sip/guard.php", "guardid=" + guardid + "&cid="
                + cid + "&action=callguard", new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse res) {
                if (ctx == null) {
                    return;
                }
                if (res.ok()) {
                    try {
                        JSONObject obj = res.obj;
                        otherPartySipAddress = "sip:"
                                + new String(Base64.decode(obj
                                .getString("sipaddr")), "UTF-8");
                        otherPartyXmppAddress = obj.getString("xmppaddress");
                        log("got guard sipaddress=" + otherPartySipAddress
                                + " ; xmppaddress=" + otherPartyXmppAddress);

                        // now call the guard
                        boolean couldMakeCall = true;
                        mSession = manager.newOutgoingCall(otherPartySipAddress,
                                "");
                        if (mSession == null) {
                            couldMakeCall = false;
                        }

                        // This callback timer is cancelled by clearCallbackRunnable once the call
                        // rings or connects.
                        sendCallbackIfNoResponseAfter4Seconds();
                        manager.setSpeakerphoneOn(speakeron);

                        if (!couldMakeCall) {
                            hangup_reason_and_quit(R.string.failed_makecall);
                        }
                        // The return skips the failure hangup below; only an exception while
                        // parsing or dialling reaches it.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) { // catch any other exception
                        e.printStackTrace();
                    }
                    hangup_reason_and_quit(R.string.failed_makecall);
                } else {
                    if (res.statusCode(-2)) { // user busy
                        hangup_reason_and_quit(R.string.user_busy);
                    } else if (res.statusCode(-3)) { // callee not logged in on a
                        // device
                        hangup_reason_and_quit(R.string.user_no_device_call);
                    } else {
                        hangup_reason_and_quit(R.string.failed_makecall);
                    }
                }
            }
        });
    }

    /**
     * Pushes a "sipcall" message straight to the recipient, then asks the server to make the call.
     * On success it only stores the callee's SIP address and places no call; dialling happens
     * later in received_callback, or the callee's incoming call is accepted in callState.
     */
    private void call_user() {
        // native push to recipient using SIP
        try {
            JSONObject pushmsg = new JSONObject();
            pushmsg.put("msg", "sipcall");
            pushmsg.put("ready", 1);
            pushmsg.put("cid", cid);
            pushmsg.put("fromuserid", Settings.userid);
            pushmsg.put("name", Settings.name);
            // Sends the own SIP address Base64-encoded, or an empty string when it is not yet
            // known.
            if (mySipAddress != null && mySipAddress.length() > 0) {
                pushmsg.put("sipaddress",
                        Base64.encodeBytes(mySipAddress.getBytes()));
            } else {
                pushmsg.put("sipaddress", "");
            }
            pushmsg.put("fromguardid", "0");
            pushmsg.put("video", 0);
            pushmsg.put("allowvisitor", 0);
            pushmsg.put("allowvisitor_comp", 0);
            pushmsg.put("web", 0);
            pushmsg.put("videourl", "");
            pushmsg.put("videoc", "");
            pushmsg.put("videotype", "");
            PushManager.pushTo(ctx, userid, pushmsg, false);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        API.postAsync(ctx, "sip/make.php", "theuserid=" + userid + "&cid="
                + cid, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse res) {
                if (ctx == null) {
                    return;
                }
                if (res.ok()) {
                    try {
                        JSONObject obj = res.obj;
                        otherPartySipAddress = "sip:"
                                + new String(Base64.decode(obj
                                .getString("sipaddr")), "UTF-8");
                        log("got otherPartySipAddress=" + otherPartySipAddress);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) { // catch any other exception
                        e.printStackTrace();
                    }
                    hangup_reason_and_quit(R.string.failed_makecall);
                } else {
                    if (res.statusCode(-2)) { // user busy
                        hangup_reason_and_quit(R.string.user_busy);
                    } else if (res.statusCode(-3)) { // callee not logged in on a
                        // device
                        hangup_reason_and_quit(R.string.user_no_device_call);
                    } else {
                        hangup_reason_and_quit(R.string.failed_makecall);
                    }
                }
            }
        });
    }

    /**
     * Only the first RegistrationOk acts, because registered is set here. Every state still goes
     * to super first.
     */
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig proxy,
                                  RegistrationState state, String smessage) {
        super.registrationState(lc, proxy, state, smessage);
        if (state == RegistrationState.RegistrationOk) {
            if (registered) {
                return;
            }
            registered = true;
            startRingback();
            log("You are now registered :)");
            updateStatus(R.string.waiting_recipient_response);
            tell_callee_i_am_ready();
        }
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, State cstate,
                          String message) {
        super.callState(lc, call, cstate, message);
        // An incoming call that is not the current call and replaces another one is an attended
        // transfer, and it is left alone.
        if (cstate == State.IncomingReceived
                && !call.equals(lc.getCurrentCall())) {
            if (call.getReplacedCall() != null) {
                // attended transfer
                return;
            }
        }
        if (cstate == State.IncomingReceived) {

            log("incoming call remoteaddress="
                    + cleanSipAddress(call.getRemoteAddress().asStringUriOnly()));
            String incomingaddr = cleanSipAddress(call.getRemoteAddress()
                    .asStringUriOnly());
            boolean yesthisone = false;
            // A match is found either by the full cleaned address or by the digits before "@"
            // equalling userid. For example, a cleaned address "sip:34@host" gives "sip:34", then
            // "34", then 34, which matches userid 34. The callerid > 0 test keeps an unparsable id
            // from matching a guard call, where userid is 0.
            if (otherPartySipAddress != null && otherPartySipAddress.length() > 0 && incomingaddr.equals(cleanSipAddress(otherPartySipAddress))) {
                log("otherPartySipAddress matched");
                yesthisone = true;
            } else {
                int atpos = incomingaddr.indexOf("@");
                if (atpos > 0) {
                    incomingaddr = incomingaddr.substring(0, atpos);
                }
                incomingaddr = incomingaddr.replaceAll("[^\\d]", "");
                int callerid = LeafUtility.parseIntOrZero(incomingaddr);
                if (callerid > 0 && (callerid == userid)) {
                    log("userid matched");
                    yesthisone = true;
                }
            }
            // Any incoming call that is not the expected party is ended, so that only the callee
            // can join this screen.
            if (!yesthisone) {
                log("not this one, hangup");
                manager.terminateCall(call);
                return;
            }

            log("yes this is the one");
            mSession = call;
            accept_call();
        }

        // Ringing counts as a response, so the callback timer and the manual refresh stop.
        if (cstate == State.OutgoingRinging) {
            clearCallbackRunnable();
        }

        if (cstate == State.StreamsRunning) {
            manager.acquireWakelock();
        }

        if (cstate == State.Connected) {
            // Audio focus and in-call audio mode are set only when this is the only call.
            if (mLinphoneCore.getCallsNb() == 1){
                manager.requestAudioFocus();
                manager.setAudioManagerInCallMode();
            }
            clearCallbackRunnable();
            call_ongoing();
            manager.setSpeakerphoneOn(speakeron);
        }

        if (cstate == State.CallReleased || cstate == State.Error) {
            manager.releaseAudioFocus();
        }

        // Every CallEnd releases the wakelock and audio focus, but only the end of the tracked
        // session stops the timer and closes the screen.
        if (cstate == State.CallEnd) {
            manager.releaseWakeLock();
            manager.releaseAudioFocus();
            clearCallbackRunnable();
            if (mSession != null) {
                if (call == mSession) {
                    keepIncrementingElapsed = false;
                    mSession = null;
                    hangup_reason_and_quit(R.string.call_ended);
                }
            }
        }

    }

    /**
     * Only guard calls arm sendCallbackRunnable (in call_guard), so it is removed only when
     * guardid is set. The manual refresh is stopped in every case.
     */
    public void clearCallbackRunnable() {
        if (guardid > 0) {
            log("cancel sendcallback runnable");
            if (handler != null) {
                handler.removeCallbacks(sendCallbackRunnable);
            }
        }
        stopManualRefresh = true;
    }

    /**
     * Does nothing until the activity exists and SIP is registered. It triggers the make-call
     * once, pushes a "callback" response to userid, and posts the same to the server. A failed
     * post whose raw data is empty or whose status is "-99" calls this method again, which resends
     * both the push and the post; statuses -1 and 0 are not retried.
     */
    private void tell_callee_i_am_ready() {
        if (ctx == null) {
            return;
        }
        if (!registered) {
            if (!registered) {
                log("tell_callee_i_am_ready() not ready: sip haven registered");
            }
            // if we haven't registered then don't send 'i am ready' message
            // because the sip call will fail anyway
            return;
        }

        send_make_call_to_API();

        log("tell_callee_i_am_ready()");

        try {
            JSONObject pushmsg = new JSONObject();
            pushmsg.put("msg", "sipresp");
            pushmsg.put("cid", cid);
            pushmsg.put("action", "callback");
            PushManager.pushTo(ctx, userid, pushmsg, true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String params = "theuserid=" + userid + "&cid=" + cid
                + "&action=callback";
        API.postAsync(ctx, "sip/respond.php", params,
                new APIResponseHandler() {
                    @Override
                    public void processResponse(APIResponse res) {
                        if (ctx == null) {
                            return;
                        }
                        // retry on an empty response or status -99
                        if (!res.ok() && !res.statusCode(-1) && !res.statusCode(0)
                                && (res.rawData.length() == 0
                                || res.statusCode("-99"))) {
                            tell_callee_i_am_ready();
                        }

                    }

                });
    }

    /**
     * Accepts the incoming call that callState stored in mSession, after cancelling the
     * no-response timeout and stopping the ringback.
     */
    private void accept_call() {
        if (noResponseTimeout != null){
            handler.removeCallbacks(noResponseTimeout);
        }
        stopRinging();
        manager.acceptCall(mSession);
        manager.setSpeakerphoneOn(speakeron);
    }

    /**
     * Checking elapsedSecs == 0 starts the per-second counter only once, even if Connected is
     * reported again.
     */
    private void call_ongoing() {
        if (noResponseTimeout != null){
            handler.removeCallbacks(noResponseTimeout);
        }
        updateStatus(R.string.ongoing);
        if (elapsedSecs == 0) {
            incrementElapsedEverySecond();
        }
        stopRinging();
        callConnected = true;
        LeafUtility.vibrate(ctx, 50);
    }

    /**
     * instance is cleared before the hungup check, so repeated calls still clear it, while the
     * rest of the teardown runs only once.
     */
    @Override
    public void hangup_reason_and_quit(int resource) {
        instance = null;
        if (hungup) {
            // make sure we only do this once
            return;
        }
        hungup = true;
        super.hangup_reason_and_quit(resource);
        playCallEndedSound(ctx);
        LeafUtility.vibrate(ctx, 50);
        // If the call never connected, a plain call_ended shows as recipient_busy. For example,
        // pressing hangup while the phone is still ringing shows recipient_busy.
        if (!callConnected && (resource == R.string.call_ended)) {
            resource = R.string.recipient_busy;
        }
        updateStatus(resource);
        // Hides the buttons and call info on the UI thread; any exception from the view lookup is
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.btnarea).setVisibility(View.GONE);
                    findViewById(R.id.callinfoRL).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });
        keepIncrementingElapsed = false;
        // Finishing after two seconds leaves the final status on screen briefly.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2 * 1000);
        stopRinging();

        // A user is told through a push to userid. A guard is told through its XMPP address, and
        // only if that address is known from the intent or the guard response.
        if (userid > 0) {
            try {
                JSONObject pushmsg = new JSONObject();
                pushmsg.put("msg", "sipresp");
                pushmsg.put("cid", cid);
                pushmsg.put("action", "hangup");
                PushManager.pushTo(ctx, userid, pushmsg, true);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            if (otherPartyXmppAddress != null) {
                try {
                    JSONObject pushmsg = new JSONObject();
                    pushmsg.put("msg", "sipresp");
                    pushmsg.put("cid", cid);
                    pushmsg.put("action", "hangup");
                    PushManager.pushTo(ctx, otherPartyXmppAddress, pushmsg,
                            true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Reports the hangup with connected and registered flags; the null handler ignores the
        // reply. For example, userid 34, cid "10001234", not connected and registered give
        // "theuserid=34&cid=10001234&action=hangup&connected=0&registered=1".
        String params = "theuserid=" + userid + "&cid=" + cid
                + "&action=hangup&connected=" + (callConnected ? "1" : "0")
                + "&registered=" + (registered ? 1 : 0);
        API.postAsync(ctx, "sip/respond.php", params, null);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNotified(String type, JSONObject dataObj) {
        // Acts only on notifications whose cid matches this call: "hangupcall" ends the screen and
        // "callback" may start dialling.
        if (ctx != null && dataObj != null) {
            if (type.equals("hangupcall")) {
                if (dataObj.optString("cid").equals(cid)) {
                    hangup_reason_and_quit(R.string.call_ended);
                }
            } else if (type.equals("callback")) {
                if (dataObj.optString("cid").equals(cid)) {
                    received_callback();
                }
            }
        }
    }

    /**
     * Dials at most once (madeCall), and only after registration and once the callee's SIP address
     * is known. Otherwise it just stops the manual refresh. On a user call the address comes only
     * from the make response, so a callback that arrives before that response does not dial.
     */
    @Override
    public void received_callback() {
        log("received callback");
        stopManualRefresh = true;
        if (registered && otherPartySipAddress != null
                && otherPartySipAddress.length() > 0 && madeCall == false) {
            madeCall = true;
            log("ready to make call now");
            mSession = manager.newOutgoingCall(otherPartySipAddress, "");
            manager.setSpeakerphoneOn(speakeron);
        }
    }

    @Override
    public void onDestroy() {
        // The wakelock is released here too, because the screen can be destroyed without a
        // CallEnd.
        manager.releaseWakeLock();
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // instance is cleared only when the activity is finishing; a plain pause keeps it
        // reachable.
        if (finished) {
            instance = null;
        }
        F.log("sipOutActivity onPause() finished=" + finished);

    }

    /**
     * Plays the bundled ringback in a loop on the ring stream; it is started on registration and
     * stopped through stopRinging. On any failure the player is released and set to null, and the
     * file descriptor is closed in finally in both outcomes.
     */
    public void startRingback() {
        AssetFileDescriptor afd = null;
        try {
            afd = getResources().openRawResourceFd(
                    R.raw.call_ringback);
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_RING);
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.setLooping(true);
            player.start();
        } catch (Exception e) {
            log("startRinging() ioexp");
            e.printStackTrace();
            if (player != null) {
                player.release();
                player = null;
            }
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
