// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin): opens the sign-in screen (SignInHubActivity).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(activity, SignInHubActivity.class)
				.putExtra("serverClientId", options.serverClientId).putExtra("email", options.email);
	}
}
