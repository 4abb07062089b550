// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the device's registration token. It is made
// on the device (random) the first time it is asked for and kept in the app's preferences; it fails with
// SERVICE_NOT_AVAILABLE when no application is running.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	private FirebaseMessaging() {
	}

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		Context app;
		try {
			app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			app = null;
		}
		if (app == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		synchronized (this) {
			SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
			String token = prefs.getString("token", null);
			if (token == null) {
				byte[] b = new byte[48];
				new SecureRandom().nextBytes(b);
				StringBuilder sb = new StringBuilder();
				for (byte x : b) sb.append(String.format("%02x", x));
				token = sb.toString();
				prefs.edit().putString("token", token).apply();
			}
			return Tasks.forResult(token);
		}
	}
}
