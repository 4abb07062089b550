// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin): signs in with the Google account of this
// device, which a test sets in deviceAccount (none at first: the user backs out of the sign-in screen). The account
// signed in last is kept in the app's preferences, as the real library keeps it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	public static volatile GoogleSignInAccount deviceAccount;

	static final String EXTRA_ACCOUNT = "googleSignInAccount", EXTRA_STATUS = "googleSignInStatus";
	static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignIn() {
	}

	static SharedPreferences store(Context context) {
		return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String json = store(context).getString("account", null);
		return json == null ? null : GoogleSignInAccount.fromJson(json);
	}

	/** The account in the sign-in screen's result; a failed task with the screen's status code when there is none. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String json = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
		GoogleSignInAccount account = json == null ? null : GoogleSignInAccount.fromJson(json);
		if (account != null) return Tasks.forResult(account);
		int code = data == null ? CommonStatusCodes.INTERNAL_ERROR : data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
		return Tasks.forException(new ApiException(new Status(code)));
	}
}
