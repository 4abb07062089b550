// Stand-in for the Facebook login SDK (com.facebook.login): logs in with the Facebook account signed in on this
// device, which a test puts in signedInAccount as its Graph profile ("id", "name", "first_name", "last_name", "email",
// "gender"); with none, the user backs out and the login is cancelled, and a profile without an "id" ends in an error.
// There is no login screen: its answer reaches the activity's onActivityResult on the main thread, as the screen's
// result would, and from there the activity's CallbackManager. Every login makes a new random access token; the
// profile keeps "email" only when that permission was asked for.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	public static volatile JSONObject signedInAccount;

	private static final int REQUEST_CODE = 0xface;
	private static final LoginManager instance = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			public boolean onActivityResult(int resultCode, Intent data) {
				String token = data == null ? null : data.getStringExtra("token");
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (token == null) {
					callback.onError(new FacebookException(data == null ? "Login failed" : data.getStringExtra("error")));
				} else {
					try {
						JSONObject profile = new JSONObject(data.getStringExtra("profile"));
						callback.onSuccess(new LoginResult(new AccessToken(token, profile.getString("id"), profile)));
					} catch (JSONException e) {
						callback.onError(new FacebookException(e.toString()));
					}
				}
				return true;
			}
		});
	}

	public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
		JSONObject account = signedInAccount;
		final Intent data = new Intent();
		final int resultCode = account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		if (account != null) {
			if (account.optString("id").length() == 0) {
				data.putExtra("error", "The account has no user id");
			} else {
				try {
					JSONObject profile = new JSONObject(account.toString());
					if (!permissions.contains("email")) profile.remove("email");
					byte[] b = new byte[32];
					new SecureRandom().nextBytes(b);
					StringBuilder token = new StringBuilder("EAA");
					for (byte x : b) token.append(String.format("%02x", x));
					data.putExtra("token", token.toString()).putExtra("profile", profile.toString());
				} catch (JSONException e) {
					data.putExtra("error", e.toString());
				}
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			if (activity.isDestroyed()) return;
			try {
				Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
				m.setAccessible(true);
				m.invoke(activity, REQUEST_CODE, resultCode, data);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}});
	}
}
