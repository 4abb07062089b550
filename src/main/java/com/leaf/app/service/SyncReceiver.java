/*
 * Turns any received broadcast into queued SyncService work under job id 6701. The queued intent
 * has no extras, so the sync skips the Messenger reply and takes the WelcomeActivity path.
 */
package com.leaf.app.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.leaf.app.util.F;

public class SyncReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        F.log("Leaf SyncReceiver Broadcast received.");

        Intent nintent = new Intent(context, SyncService.class);
        JobIntentService.enqueueWork(context, SyncService.class, 6701, nintent);
        
    }
}
