// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the service that push messages and new
// tokens are handed to. Started with action "com.google.android.c2dm.intent.RECEIVE" it passes the intent's extras
// to onMessageReceived as a RemoteMessage; with "com.google.firebase.messaging.NEW_TOKEN" it passes the "token"
// extra to onNewToken. Work runs on the thread that starts the service; it stops itself when done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		} else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
			onNewToken(intent.getStringExtra("token"));
		}
		stopSelfResult(startId);
		return START_NOT_STICKY;
	}
}
