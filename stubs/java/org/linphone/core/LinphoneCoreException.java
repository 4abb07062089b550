// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): the error its core throws.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
	public LinphoneCoreException(String message) {
		super(message);
	}
}
