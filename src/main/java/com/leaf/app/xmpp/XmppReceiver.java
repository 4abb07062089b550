/*
 * On any broadcast, logs it and enqueues an empty work intent to XmppService with job id 6705.
 */
package com.leaf.app.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.leaf.app.util.F;

public class XmppReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        F.log("Received XmppReceiver broadcast.");
        // JobIntentService expects the same job id on every enqueue for a given service class, so
        // 6705 must stay fixed.
        JobIntentService.enqueueWork(context, XmppService.class, 6705, new Intent());
    }

}
