/*
 * Forwards every broadcast it receives to GetLocationService by enqueueing work under job ID 6703.
 * It builds a fresh intent, so extras on the incoming intent are not passed on.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.util.F;

public class GetLocationReceiver extends WakefulBroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		F.log("Received a Broadcast for GetLocationReceiver");

		JobIntentService.enqueueWork(
				context,
				GetLocationService.class,
				6703,
				new Intent(context, GetLocationService.class)
		);
    }

}
