// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): a type that only LinphoneCoreListener methods name;
// the stand-in core never produces one.
package org.linphone.core;

public interface LinphoneContent {
}
