/*
 * Sends a JSON message to a user id or string through the running XmppService instance. When that
 * instance is absent, background messages are kept in a static list for a later retry.
 */
package com.leaf.app.util;

import android.content.Context;

import com.leaf.app.xmpp.XmppService;

import java.util.ArrayList;

import org.json.JSONObject;

public class LeafPushManager extends PushManager {

    private static ArrayList<MyPushMessage> unsentMessages;

    public static class MyPushMessage {
        public JSONObject obj;
        public String useridOrString;

        public MyPushMessage(String useridOrString, JSONObject obj) {
            this.obj = obj;
            this.useridOrString = useridOrString;
        }
    }

    /**
     * Returns the live list, created on first use, so callers read or change it in place.
     */
    public static ArrayList<MyPushMessage> getUnsentMessages() {

        if(unsentMessages == null){
            unsentMessages = new ArrayList<MyPushMessage>();
        }

        return unsentMessages;
    }

    public static void addRetryMessage(String to, JSONObject obj) {
        getUnsentMessages().add(new MyPushMessage(to, obj));
    }

    public static void pushTo(Context ctx, String useridOrString, JSONObject obj, boolean isOnBackground, Runnable bosh_callback_success, Runnable bosh_callback_error) {

        // ctx is only checked for null; the message itself goes through XmppService.ctx.
        if(ctx == null){
            return;
        }

        if(XmppService.ctx != null) {
            XmppService.ctx.sendMessage(useridOrString, obj, isOnBackground, bosh_callback_success, bosh_callback_error);
        }else{
            F.log("XmppService.ctx null! cannot send message");
            // Neither callback runs in this branch, and a foreground message is not kept.
            if(isOnBackground) {
                addRetryMessage(useridOrString, obj);
            }
        }
    }
}
