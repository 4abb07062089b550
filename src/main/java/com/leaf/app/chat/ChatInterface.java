/*
 * Lets callers trigger an activity's resume-time work when it is active.
 */
package com.leaf.app.chat;

public interface ChatInterface {
	public void performResumedActionIfActive();
}
