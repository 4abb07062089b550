// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin): a Google account; the one a sign-in hands back
// carries the e-mail only when it was asked for, and a new ID token when one was asked for.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
	private final String id, email, displayName, givenName, familyName, idToken;

	/** The account as the device knows it (see GoogleSignIn.deviceAccount). */
	public GoogleSignInAccount(String id, String email, String displayName, String givenName, String familyName) {
		this(id, email, displayName, givenName, familyName, null);
	}

	GoogleSignInAccount(String id, String email, String displayName, String givenName, String familyName, String idToken) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.givenName = givenName;
		this.familyName = familyName;
		this.idToken = idToken;
	}

	public String getId() {
		return id;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	/** This account as a sign-in with these options hands it back. */
	GoogleSignInAccount signedIn(boolean withEmail, String newIdToken) {
		return new GoogleSignInAccount(id, withEmail ? email : null, displayName, givenName, familyName, newIdToken);
	}

	String toJson() {
		try {
			return new JSONObject().put("id", id).put("email", email).put("displayName", displayName)
					.put("givenName", givenName).put("familyName", familyName).put("idToken", idToken).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static GoogleSignInAccount fromJson(String json) {
		try {
			JSONObject o = new JSONObject(json);
			return new GoogleSignInAccount(o.optString("id", null), o.optString("email", null), o.optString("displayName", null),
					o.optString("givenName", null), o.optString("familyName", null), o.optString("idToken", null));
		} catch (JSONException e) {
			return null;
		}
	}
}
