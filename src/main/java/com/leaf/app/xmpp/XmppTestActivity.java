/*
 * Screen for manual push testing: it adds a status text view and one button per hard-coded user
 * id, and each button sends a {"msg":"hello"} JSON payload through PushManager.pushTo. Both push
 * callbacks only toast Success or Error. While the screen is resumed, checkConnection writes
 * XmppService's connection state into the text view and reposts itself every 500 ms on the
 * inherited handler. onPause clears that handler, which ends the polling loop.
 */
package com.leaf.app.xmpp;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.leaf.app.R;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.PushManager;
import com.leaf.common.LeafUtility;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppTestActivity extends LeafActivity {
    private TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        ViewGroup content = this.findViewById(R.id.mainContent);

        // A new activity instance always starts with tv null, so the text view is created and
        // added once, above the buttons.
        if (tv == null) {
            tv = new TextView(this);
            content.addView(tv);
        }

        final Runnable successcb = new Runnable() {
            @Override
            public void run() {
                LeafUtility.toast(XmppTestActivity.this, "Success");
            }
        };
        final Runnable errorcb = new Runnable() {
            @Override
            public void run() {
                LeafUtility.toast(XmppTestActivity.this, "Error");
            }
        };

        // LinkedHashMap keeps insertion order, so the buttons appear in the order listed here.
        Map<Integer, String> usersToTest = new LinkedHashMap<>();
        usersToTest.put(2, "Alex Gmail");
        usersToTest.put(3, "Alex S21 Acme");
        usersToTest.put(3944, "Alex S21 Northwind");
        usersToTest.put(11134, "Alex Harbor Iphone 6");
        usersToTest.put(1938, "Jordan Reyes iPhone 6 Acme");
        usersToTest.put(4, "Sam Acme");
        usersToTest.put(1921, "Maya Redmi");
        usersToTest.put(1, "Acme Customer Service");
        usersToTest.put(1658, "Guard: guard_user01 (acme site)");
        usersToTest.put(1704, "Guard: alex (acme site)");
        usersToTest.put(1659, "Guard: alex (hello world)");

        for (Map.Entry<Integer, String> i : usersToTest.entrySet()) {
            // The key is copied into a final local so that each anonymous listener captures its
            // own user id for its iteration.
            final int uid = i.getKey();
            Button b = new Button(this);
            b.setText("Push to " + i.getValue());
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("msg", "hello");
                        PushManager.pushTo(ctx, uid, data, true, successcb, errorcb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            content.addView(b);
        }
    }

    @Override
    protected void setupPage() {

    }

    private void checkConnection() {

        tv.setText(XmppService.getConnectionState(ctx).toString());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnection();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkConnection writes the state at once, but "wait.." then overwrites it until the
        // first reposted run 500 ms later.
        checkConnection();
        tv.setText("wait..");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing null removes every pending runnable and message on the handler, which stops the
        // self-reposting checkConnection loop while the screen is paused.
        handler.removeCallbacksAndMessages(null);
    }
}
