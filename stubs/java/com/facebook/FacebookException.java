// Stand-in for the Facebook login SDK (com.facebook): a failed login or Graph request.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
