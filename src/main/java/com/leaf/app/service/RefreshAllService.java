/*
 * Packs several refresh requests into one POST to user/refresh-all.php: chat, smart locks,
 * emergency chat when enabled, settings with offline NFC touches, announcements and calendar. Each
 * part of the reply then goes to its own handler. onHandleWork saves the context and intent and
 * runs handleCommand on a new thread. A static timestamp shared by every instance skips any run
 * that starts less than a minute after the previous one. Pending reports are sent and the service
 * stops right after the post call returns.
 */
package com.leaf.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.leaf.app.nfc.NfcCheckInV1Activity;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;

public class RefreshAllService extends JobIntentService {

    /**
     * Static, so the one-minute throttle holds across service instances in the process; 0 means no
     * run has happened yet.
     */
    static private long lastrun = 0;

    private Context ctx = this;
    private Intent thisIntent;

    private void log(String str){
        F.log("RefreshAllService: " + str);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        log("onHandleWork");

        ctx = this;
        thisIntent = intent;
        // handleCommand runs on its own thread, so onHandleWork returns at once, before the
        // refresh has even been posted.
        new Thread(new Runnable() {
            public void run() {
                handleCommand();
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Direct starts are forwarded to onHandleWork.
        onHandleWork(intent);
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
    }

    public void handleCommand(){

        // A run at t=100000 ms blocks later runs until t=160000; the stamp is set before the login
        // check, so a logged-out attempt also counts.
        if(lastrun > 0 && System.currentTimeMillis() - lastrun < 60 * 1000){
            log("last run within 1 min. return.");
            stopSelf();
            return;
        }

        lastrun = System.currentTimeMillis();

        // initVariables runs before the login state and the emergency flag are read below.
        Settings.initVariables(ctx);
        if (!Settings.isLoggedIn()) {
            stopSelf();
            return;
        }

        log("started");
        // Each sub-request's parameter string goes through F.urlEncode and is packed into one
        // named field of the combined body.
        String params = "";
        params += "param_refreshchat=" + F.urlEncode(API.refreshChatAsyncGetPostParameters(ctx));
        params += "&param_refreshsmartlock=" + F.urlEncode("get=1");
        if(Settings.enable_emergency_receive == 1){
            params += "&param_refreshemergencychat=" + F.urlEncode(API.refreshEmergencyChatGetPostParameters(ctx));
        }

        // The offline NFC touches are read once, and the same object reaches the settings reply
        // handler through nt2, pairing the reply with what was sent.
        NfcCheckInV1Activity.OfflineNfcTouchesV1 nt = NfcCheckInV1Activity.getOfflineNfcTouchesJsonArray(ctx);
        params += "&param_refreshsetting=" + F.urlEncode(API.refreshSettingGetPostParameters(ctx, nt));
        params += "&param_refreshannouncement=" + F.urlEncode(API.refreshAnnouncementAsyncGetPostParameters(ctx, false).toParamString());
        params += "&param_refreshcalendar=" + F.urlEncode(API.refreshCalendarEventAsyncGetPostParameters(ctx));

        final NfcCheckInV1Activity.OfflineNfcTouchesV1 nt2 = nt;
        API.postAsync(ctx, "user/refresh-all.php", params, new APIResponseHandler() {
            @Override
            public void processResponse(APIResponse response) {
                // Each section has its own try, so a bad or missing section does not stop the
                // handlers after it.
                try{
                    APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshchat_response"));
                    API.refreshChatAsyncResponseHandler(ctx, parsed, null);
                }catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshsmartlock_response"));
                    API.syncSmartLocksResponseHandler(ctx, parsed, null);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // The flag is read again when the reply arrives, so its value at that moment
                // decides whether the emergency section is handled.
                if(Settings.enable_emergency_receive == 1){
                    try{
                        APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshemergencychat_response"));
                        API.refreshEmergencyChatResponseHandler(ctx, parsed);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                try{
                    APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshsetting_response"));
                    API.refreshSettingsAsyncResponseHandler(ctx, parsed, nt2, null, null);
                }catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshannouncement_response"));
                    API.refreshAnnouncementAsyncResponseHandler(ctx, parsed, null, false);
                }catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    APIResponse parsed = new APIResponse(ctx, response.obj.optString("refreshcalendar_response"));
                    API.refreshCalendarEventAsyncResponseHandler(ctx, parsed, null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Reports are sent and the service stops straight after postAsync returns, without
        // depending on the refresh reply.
        API.sendPendingReport(ctx);

        stopSelf();
    }
}
