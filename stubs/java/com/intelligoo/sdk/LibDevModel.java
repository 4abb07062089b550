// Stand-in for the smart-lock SDK (com.intelligoo.sdk): a lock record and the Bluetooth operations on a lock. There is
// no radio here: the locks "in range" are the ones put there with putDeviceInRange (none at first), so a scan finds
// nothing and an operation answers "device not found" until a lock is in range. An operation on a lock in range needs
// its serial number, its MAC (when given) and its eKey to match. Status 0 is success; the stand-in's failures are
// -1 (no such lock in range), -2 (key refused) and -3 (bad argument).
package com.intelligoo.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LibDevModel {
	public String devMac, devSn, eKey, startDate, endDate;
	public int devType;

	private static final int NOT_FOUND = -1, KEY_REFUSED = -2, BAD_ARGUMENT = -3;

	/** A lock in range, with its signal strength and what operations have set on it. */
	private static class Lock {
		LibDevModel dev;
		int rssi, wiegand = 26, openDelay;
		String time;
	}

	private static final Map<String, Lock> inRange = new LinkedHashMap<String, Lock>();

	/** Puts a lock in Bluetooth range: its devSn, devMac and the eKey it accepts, seen at signal strength rssi (dBm). */
	public static synchronized void putDeviceInRange(LibDevModel dev, int rssi) {
		Lock l = new Lock();
		l.dev = dev;
		l.rssi = rssi;
		inRange.put(dev.devSn, l);
	}

	public static synchronized void removeDeviceFromRange(String devSn) {
		inRange.remove(devSn);
	}

	/** Reports each lock in range at once, then the whole list when the scan time is over (on the main thread). */
	public static int scanDevice(Context ctx, boolean scan, int timeMs, final ScanCallback callback) {
		if (!scan || callback == null) return BAD_ARGUMENT;
		final ArrayList<String> sns = new ArrayList<String>();
		final ArrayList<Integer> rssis = new ArrayList<Integer>();
		synchronized (LibDevModel.class) {
			for (Lock l : inRange.values()) {
				sns.add(l.dev.devSn);
				rssis.add(l.rssi);
			}
		}
		Handler main = new Handler(Looper.getMainLooper());
		for (int i = 0; i < sns.size(); i++) {
			final int n = i;
			main.post(new Runnable() { public void run() {
				callback.onScanResultAtOnce(sns.get(n), rssis.get(n));
			}});
		}
		main.postDelayed(new Runnable() { public void run() {
			callback.onScanResult(sns, rssis);
		}}, Math.max(timeMs, 0));
		return 0;
	}

	/** Operation 0 opens the door. */
	public static int controlDevice(Context ctx, int operation, LibDevModel dev, Bundle extra, LibInterface.ManagerCallback callback) {
		int status;
		synchronized (LibDevModel.class) {
			Lock l = find(dev);
			status = l == null ? NOT_FOUND : !keyFits(l, dev) ? KEY_REFUSED : operation != 0 ? BAD_ARGUMENT : 0;
		}
		return answer(callback, status);
	}

	/** time: yyyyMMddHHmmss followed by the two-digit day of the week, 01 (Monday) to 07. */
	public static int syncDeviceTime(Context ctx, LibDevModel dev, String time, LibInterface.ManagerCallback callback) {
		int status;
		synchronized (LibDevModel.class) {
			Lock l = find(dev);
			status = l == null ? NOT_FOUND : !keyFits(l, dev) ? KEY_REFUSED
					: time == null || !time.matches("\\d{14}0[1-7]") ? BAD_ARGUMENT : 0;
			if (status == 0) l.time = time;
		}
		return answer(callback, status);
	}

	/** Sets the lock's Wiegand output (26 or 34 bits) and its open delay in seconds. */
	public static int setDeviceConfig(Context ctx, LibDevModel dev, int wiegand, int openDelay, int reserved, LibInterface.ManagerCallback callback) {
		int status;
		synchronized (LibDevModel.class) {
			Lock l = find(dev);
			status = l == null ? NOT_FOUND : !keyFits(l, dev) ? KEY_REFUSED
					: (wiegand != 26 && wiegand != 34) || openDelay < 0 ? BAD_ARGUMENT : 0;
			if (status == 0) {
				l.wiegand = wiegand;
				l.openDelay = openDelay;
			}
		}
		return answer(callback, status);
	}

	private static Lock find(LibDevModel dev) {
		Lock l = dev == null || dev.devSn == null ? null : inRange.get(dev.devSn);
		if (l != null && dev.devMac != null && dev.devMac.length() > 0 && l.dev.devMac != null && !l.dev.devMac.equalsIgnoreCase(dev.devMac)) return null;
		return l;
	}

	private static boolean keyFits(Lock l, LibDevModel dev) {
		return l.dev.eKey != null && l.dev.eKey.equals(dev.eKey);
	}

	private static int answer(LibInterface.ManagerCallback callback, int status) {
		if (callback != null) callback.setResult(status, new Bundle());
		return status;
	}
}
