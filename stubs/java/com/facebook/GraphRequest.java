// Stand-in for the Facebook login SDK (com.facebook): the Graph "/me" request, answered from the profile of the
// signed-in account that the access token was issued for (LoginManager.signedInAccount at login time). As on the
// Graph API, only "id" and the fields named in the "fields" parameter come back.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Answers on the main thread, as the SDK does. */
	public void executeAsync() {
		JSONObject me = null;
		FacebookException error = null;
		JSONObject profile = accessToken == null ? null : accessToken.profile;
		if (profile == null) {
			error = new FacebookException("An active access token must be used to query information about the current user.");
		} else {
			try {
				me = new JSONObject().put("id", accessToken.getUserId());
				String fields = parameters.getString("fields", "");
				for (String f : fields.split(",")) {
					f = f.trim();
					if (f.length() > 0 && profile.has(f)) me.put(f, profile.get(f));
				}
			} catch (Exception e) {
				error = new FacebookException(e.toString());
				me = null;
			}
		}
		final JSONObject object = me;
		final GraphResponse response = new GraphResponse(me, error);
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			if (callback != null) callback.onCompleted(object, response);
		}});
	}
}
