// Stand-in for the smart-lock SDK (com.intelligoo.sdk): what a Bluetooth scan for locks reports.
package com.intelligoo.sdk;

import java.util.ArrayList;

public interface ScanCallback {
	void onScanResult(ArrayList<String> devSns, ArrayList<Integer> rssis);

	void onScanResultAtOnce(String devSn, int rssi);
}
