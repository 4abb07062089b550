/*
 * Reacts to connectivity-change broadcasts. When the active network is connected or connecting, it
 * calls F.setupXMPPServiceTimer and enqueues RefreshAllService work. When there is no such
 * network, it tells any live SIP call screens that the connection was lost. A static timestamp,
 * shared by every instance, throttles the connected path.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.sip.SIPInActivity;
import com.leaf.app.sip.SIPOutActivity;
import com.leaf.app.util.F;
import com.leaf.common.LeafUtility;

public class ConnectionReceiver extends WakefulBroadcastReceiver {

	/**
	 * Time of the last connected-path run in epoch milliseconds; 0 means it has never run, and the
	 * throttle check lets that case through.
	 */
	private static long lastrun = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        F.log("Received ConnectionReceiver broadcast.");

        String action = intent.getAction();
        if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION ) ) {
            boolean connectedOrConnecting = false;

            ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
	        //Check connectivity
	        if (activeNetwork != null) {
	        	connectedOrConnecting = activeNetwork.isConnectedOrConnecting();
	        }

	        if (activeNetwork != null && connectedOrConnecting ) {
	        	//check and prevent run twice within 4 secs
	        	if (lastrun != 0 && System.currentTimeMillis()-lastrun < 4000) {
				   F.log("ConnectionReceiver last run within 4 secs. return.");
				   return;
				}

				F.log("Connection is back");
				// Stamped only after the throttle check passes, so the 4-second window counts from
				// the last run that went through. With lastrun=10000, a broadcast at 13000 returns
				// (3000 < 4000), while one at 14000 runs.
				lastrun = System.currentTimeMillis();

				F.setupXMPPServiceTimer(context);

				// The XMPP timer call comes before this check, so it still happens when the
				// refresh is skipped.
				if (LeafUtility.isServiceRunning(RefreshAllService.class, context)) {
					F.log("RefreshAllService is already running. skip.");
					return;
				}

				try {
					// 6702 is the job ID given to enqueueWork; any exception from enqueueing is
					// swallowed, so the receiver carries on.
					JobIntentService.enqueueWork(
							context,
							RefreshAllService.class,
							6702,
							new Intent(context, RefreshAllService.class)
					);
				} catch (Exception e) {
				}

	        } else {
				F.log("Still no connection");

				// Each SIP screen is checked on its own, so either, both or neither may be told.
				if (SIPInActivity.getInstance() != null) {
					SIPInActivity.getInstance().displayConnectionLost();
				}
				if (SIPOutActivity.getInstance() != null) {
					SIPOutActivity.getInstance().displayConnectionLost();
				}
	        }
        }
    }

}
