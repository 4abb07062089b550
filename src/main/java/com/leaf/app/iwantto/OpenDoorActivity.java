/*
 * Shows a see-through screen whose only content is an unlock dialog, and tapping the dialog sends
 * an open-door request. The request goes over up to two channels: an HTTP call to a stored router
 * endpoint, and a push message to a stored address with a stored JSON payload. All three values
 * are read from default preferences at start. refresh() fetches them again from the server,
 * updates the fields and saves them back when any of them changed. Each dismissal of the dialog
 * finishes the activity. onDestroy detaches that link first, so teardown does not call finish
 * again.
 */
package com.leaf.app.iwantto;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.PushManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUtility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenDoorActivity extends LeafActivity {

    private String routerIPPort, xmppAddress, xmppPayload;
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is transparent, so only the dialog built in setupPage is visible
        // over whatever lies behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        __delaySetupPage();

        SharedPreferences sp = F.getDefaultSharedPreferences(ctx);
        // Only the presence of the key is tested, not its value, so the home-screen shortcut is
        // created just on the first run.
        if (!sp.contains("opendoor-shortcut")) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("opendoor-shortcut", true);
            editor.apply();
            LeafUtility.createShortcut(ctx, getIntent(), getString(R.string.press_to_unlock), R.drawable.icon_smartlock);
        }
        // An empty string means the channel is not configured; the click handler skips any channel
        // whose values are empty.
        this.routerIPPort = sp.getString("opendoor-ipport", "");
        this.xmppAddress = sp.getString("opendoor-xmpp", "");
        this.xmppPayload = sp.getString("opendoor-xmpp-payload", "");

        refresh();
    }

    private void refresh() {
        API.postAsync(ctx, "beacon/temp.php", "", new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                try {
                    boolean optChanged = false;
                    // getString throws when a key is missing. Fields already compared stay updated
                    // in memory, but nothing is saved. For example, with "xmpp" absent, a new
                    // ipport is kept for this session only.
                    String ipport = response.obj.getString("ipport");
                    if (!ipport.equals(routerIPPort)) {
                        routerIPPort = ipport;
                        optChanged = true;
                    }
                    String xmppAddress = response.obj.getString("xmpp");
                    if (!xmppAddress.equals(OpenDoorActivity.this.xmppAddress)) {
                        OpenDoorActivity.this.xmppAddress = xmppAddress;
                        optChanged = true;
                    }
                    String xmppPayload = response.obj.getString("xmpp_payload");
                    if (!xmppPayload.equals(OpenDoorActivity.this.xmppPayload)) {
                        OpenDoorActivity.this.xmppPayload = xmppPayload;
                        optChanged = true;
                    }

                    //Xử lý sharePreference
                    Context context = getApplicationContext();
                    // Preferences are written and the toast is shown only when at least one of the
                    // three values differs from what was loaded.
                    if (optChanged) {
                        LeafUtility.toast(context, "Updated");
                        SharedPreferences sp = F.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("opendoor-ipport", routerIPPort);
                        editor.putString("opendoor-xmpp", xmppAddress);
                        editor.putString("opendoor-xmpp-payload", xmppPayload);
                        editor.apply();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void setupPage() {
        this.dialog = new Dialog(ctx);
        // Touching outside does not close the dialog, but back does. Every dismissal before destroy
        // finishes the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_smartlock);
        // Back or a programmatic dismiss both reach this listener, which closes the whole activity
        // rather than leaving an empty transparent screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });

        // The whole content area is the tap target for unlocking.
        RelativeLayout mainContent = dialog.findViewById(R.id.mainContent);
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = false;
                // The current time in milliseconds gives one request id that both channels carry,
                // so the two deliveries of a single tap share it.
                final String reqid = "" + new Date().getTime();
                if (routerIPPort != null && routerIPPort.length() > 0) {
                    // Parameters are appended with '&', so the stored value is used as a URL that
                    // already has a query string.
                    LeafHttp.postAsyncOnce(ctx, routerIPPort + "&requestid=" + reqid + "&entrydate=" + F.urlEncode(LeafUtility.getSqlDateTimeString()), "", new LeafHttp.PostResponse() {
                        @Override
                        public void processResponse(String backendResponse) {
                            if (backendResponse != null && backendResponse.equals("1")) {
                                LeafUtility.toast(ctx, R.string.success);
                            }
                        }
                    }, true);
                    // success means the request was sent, not confirmed; the success toast appears
                    // only if the response body is exactly "1".
                    success = true;
                }
                if (xmppAddress != null && xmppAddress.length() > 0 && xmppPayload != null && xmppPayload.length() > 0) {
                    try {
                        // The stored payload must parse as a JSON object. If it does not, the
                        // exception leaves success as the HTTP branch set it.
                        JSONObject obj = new JSONObject(xmppPayload);
                        obj.put("requestid", reqid);
                        obj.put("entrydate", LeafUtility.getSqlDateTimeString());
                        PushManager.pushTo(ctx, xmppAddress, obj, false);
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // One dispatched channel is enough to show the tick. An error toast appears only
                // when neither channel is configured or usable.
                if (success) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy sets dialog to null, and these posted runnables may run
                            // after that, so they return early instead of touching a dead dialog.
                            if(dialog == null) return;
                            dialog.findViewById(R.id.pressTV).setVisibility(View.GONE);
                            dialog.findViewById(R.id.tickimg).setVisibility(View.VISIBLE);
                        }
                    });
                    // The tick stays visible for 2000 ms; dismissing then triggers the dismiss
                    // listener, which finishes the activity.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(dialog == null) return;
                            dialog.dismiss();
                        }
                    }, 2000);
                }
                else LeafUtility.toast(ctx, R.string.error);

            }
        });
        ((TextView) mainContent.findViewById(R.id.nameTV)).setText("Resident Entry");
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            // The listener is removed before dismissing so that tearing down does not call
            // finish() from inside onDestroy.
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
        // Starts one more settings fetch after teardown; its callback saves through the
        // application context rather than the activity.
        refresh();
    }
}
