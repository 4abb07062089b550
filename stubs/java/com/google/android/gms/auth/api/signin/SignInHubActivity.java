// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin): the sign-in screen. It shows nothing: it hands
// back the device's account (GoogleSignIn.deviceAccount) with a new ID token when the app asked for one, and keeps it
// as the last signed-in account; with no account on the device the user backs out (RESULT_CANCELED, code 12501).
// Declared in the manifest with a theme that shows no window (e.g. @android:style/Theme.NoDisplay).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

public class SignInHubActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleSignInAccount device = GoogleSignIn.deviceAccount;
		Intent data = new Intent();
		if (device == null) {
			setResult(RESULT_CANCELED, data.putExtra(GoogleSignIn.EXTRA_STATUS, GoogleSignIn.SIGN_IN_CANCELLED));
		} else {
			String idToken = null;
			if (getIntent().getStringExtra("serverClientId") != null) {
				byte[] b = new byte[32];
				new SecureRandom().nextBytes(b);
				StringBuilder sb = new StringBuilder();
				for (byte x : b) sb.append(String.format("%02x", x));
				idToken = sb.toString();
			}
			String json = device.signedIn(getIntent().getBooleanExtra("email", false), idToken).toJson();
			GoogleSignIn.store(this).edit().putString("account", json).apply();
			setResult(RESULT_OK, data.putExtra(GoogleSignIn.EXTRA_ACCOUNT, json));
		}
		finish();
	}
}
