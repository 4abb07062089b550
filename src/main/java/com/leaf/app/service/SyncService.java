/*
 * Runs group synchronisation as queued work, then counts pending join requests. onHandleWork
 * stores the intent and calls handleCommand on the work thread; handleCommand loads settings,
 * stops if the user is logged out, and otherwise runs start_sync. start_sync calls
 * SyncGroupAPI.startSynchronous, then either sends a Message through the Messenger in the intent
 * or tells an open WelcomeActivity that the sync succeeded. Last, it counts join requests in the
 * groups table and posts a notification.
 */
package com.leaf.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.JobIntentService;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;

public class SyncService extends JobIntentService {
	
	/**
	 * Extra key for the Messenger that receives the done message when notify_activity_when_done is
	 * true.
	 */
	public static final String EXTRA_MESSENGER = "com.leaf.app.service.SyncService";
	
	private Context ctx = this;
	private Intent thisIntent;
	
	private DbGroup newJoinedGroup = null;
	private int totalJoinRequests = 0;

	@Override
	protected void onHandleWork(Intent intent) {
		ctx = this;
		thisIntent = intent;
		handleCommand();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Direct starts are handed to the work queue.
		return super.onStartCommand(intent, flags, startId);
	}

    protected void onHandleIntent(Intent intent) {
        ctx = this;
        thisIntent = intent;
		new Thread(new Runnable() {
            public void run() {
                handleCommand();
            }
        }).start();
    }

	public void onDestroy() {
		super.onDestroy();
		F.log("SyncService completed. onDestroy()");
	}
	
	public void handleCommand(){
		Settings.initVariables(ctx);
		if(!Settings.isLoggedIn()){
			stopSelf();
			return;
		}

		F.log("SyncService start.");

		start_sync();
	}
	
	private void start_sync(){
		int joinRequests = 0;
		totalJoinRequests = 0;
		try {
			SyncGroupAPI.startSynchronous(ctx);

			if(thisIntent != null){
				boolean notifyActivity = thisIntent.getBooleanExtra("notify_activity_when_done", false);
				if(notifyActivity){
					F.log("SyncService: Notify Activity");
					// The reply Message carries only the "type" string copied from the request
					// intent.
					Bundle extras = thisIntent.getExtras();
					Messenger messenger = (Messenger) extras.get(EXTRA_MESSENGER);
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("type", thisIntent.getStringExtra("type"));
					msg.setData(bundle);
					try {
						messenger.send(msg);
					} catch (android.os.RemoteException e1) {
						e1.printStackTrace();
					}
				}else if(WelcomeActivity.instance != null && !WelcomeActivity.instance.finished){
					WelcomeActivity.instance.syncGroupSuccess();
				}
			}

			DB dba = DB.getInstance(ctx);
			
			//NOTIFY IF WE HAVE NEW PENDING JOIN REQUEST
			try{
				F.log("SyncService: check join group requests");
				dba.beginTransaction(false);
				// requestedtojoin holds a comma-separated list: "4,9,12" adds 3, and an empty
				// string adds nothing.
				Cursor c = dba.rawQuery("SELECT requestedtojoin FROM groups");
				try {
				
				if(c.getCount()>0){
					c.moveToFirst();
					while(!c.isAfterLast()){
						String requestedtojoin = c.getString(c.getColumnIndex("requestedtojoin"));
						if(requestedtojoin.length()!=0){
							joinRequests += requestedtojoin.split(",").length;
						}
						c.moveToNext();
					}
				}
				} finally {
					c.close();
				}
				
				// totalJoinRequests is reset to 0 at the start of each run, so any pending request
				// posts a notification with the full count.
				if(joinRequests > totalJoinRequests){
					NotifyManager.notifyNewJoinGroupRequests(ctx, joinRequests - totalJoinRequests);
				}
				
				// endTransaction in the finally block always closes the transaction, even if
				// counting or notifying throws.
				dba.setTransactionSuccessful();
			}finally{
				dba.endTransaction();	
			}
		} catch (Exception e) {
			// Any sync or database failure is only printed, and stopSelf below is still reached.
			e.printStackTrace();
		}

		F.log("End of SyncService. stopSelf()..");
        stopSelf();

	}
}
