// Stand-in for the Facebook login SDK (com.facebook): how a login ends.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
