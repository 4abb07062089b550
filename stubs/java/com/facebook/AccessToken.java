// Stand-in for the Facebook login SDK (com.facebook): the token a login hands back, for the app to send to its server,
// and the signed-in profile that Graph requests made with it answer from.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
	private final String token, userId;
	final JSONObject profile;

	public AccessToken(String token, String userId, JSONObject profile) {
		this.token = token;
		this.userId = userId;
		this.profile = profile;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}
}
