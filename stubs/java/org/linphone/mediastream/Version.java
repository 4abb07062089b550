// Stand-in for the Linphone media library (org.linphone.mediastream): the Android version check.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}
}
