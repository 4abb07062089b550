// Stand-in for the Linphone SIP library (org.linphone.core, 3.x API): the events a LinphoneCore reports from iterate().
package org.linphone.core;

import java.nio.ByteBuffer;

/**
 * The stub core calls only globalState, registrationState, authInfoRequested,
 * networkReachableChanged, callState and messageReceived, whereas the library also reports the
 * other events.
 */
public interface LinphoneCoreListener {
	void show(LinphoneCore lc);
	void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
	void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
	void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
	void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);
	void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);
	void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);
	void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
	void networkReachableChanged(LinphoneCore lc, boolean enable);
	void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);
	void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);
	void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);
	void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);
	void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);
	void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);
	void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);
	void uploadProgressIndication(LinphoneCore lc, int offset, int total);
	void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);
	void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);
	void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
	void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
	void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);
	void dtmfReceived(LinphoneCore lc, LinphoneCall call, int digit);
	void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);
	int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);
	void friendListCreated(LinphoneCore lc, LinphoneFriendList list);
	void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);
	void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);
	void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);
	void displayStatus(LinphoneCore lc, String message);
	void displayMessage(LinphoneCore lc, String message);
	void displayWarning(LinphoneCore lc, String message);
}
