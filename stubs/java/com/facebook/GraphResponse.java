// Stand-in for the Facebook login SDK (com.facebook): the answer of a Graph request (its object, or its error).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	final JSONObject object;
	final FacebookException error;

	GraphResponse(JSONObject object, FacebookException error) {
		this.object = object;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{GraphResponse: " + (error != null ? error.getMessage() : object) + "}";
	}
}
