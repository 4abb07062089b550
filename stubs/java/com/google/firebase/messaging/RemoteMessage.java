// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a push message; its data is the extras of the
// message, less the keys the messaging service uses itself ("from", "message_type", "collapse_key", "google.*",
// "gcm.*").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (!(value instanceof String) || key.startsWith("google.") || key.startsWith("gcm.")
					|| key.equals("from") || key.equals("message_type") || key.equals("collapse_key")) continue;
			data.put(key, (String) value);
		}
		return data;
	}
}
