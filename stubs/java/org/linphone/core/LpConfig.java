// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): the core's settings, by section and key.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LpConfig {
	private final Map<String, String> values = new HashMap<String, String>();

	LpConfig() {
	}

	synchronized void set(String section, String key, Object value) {
		values.put(section + "/" + key, String.valueOf(value));
	}

	synchronized int getInt(String section, String key, int def) {
		String v = values.get(section + "/" + key);
		try {
			return v == null ? def : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setInt(String section, String key, int value) {
		set(section, key, value);
	}
}
