/*
 * Provides two stateless helpers for preparing the SIP core. One writes a bundled raw resource out
 * to a file path once. The other decides from the active network whether the connection counts as
 * high bandwidth.
 */
package com.leaf.app.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for setting up the SIP core.
 */
public class LinphoneUtils {

    /**
     * Copies a raw resource to path unless a file is already there.
     */
    public static void copyIfNotExist(Context ctx, int rawResId, String path) throws IOException {
        File target = new File(path);
        // An existing file is kept whatever its content, so later calls never overwrite it.
        if (target.exists()) return;
        InputStream in = ctx.getResources().openRawResource(rawResId);
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            // The try/finally below starts only once both streams exist, so the input stream is
            // closed here before the open error is rethrown.
            in.close();
            throw e;
        }
        try {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream, which ends the loop. Each pass copies up to 8192
            // bytes, so a 20000-byte resource takes three writes: 8192, 8192 and 3616.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * True on Wi-Fi, Ethernet or a mobile network faster than 2G; calls use less bandwidth
     * otherwise.
     */
    public static boolean isHightBandwidthConnection(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network, or one that is not connected yet, the connection counts as low
        // bandwidth.
        if (info == null || !info.isConnected()) return false;
        // Every type other than mobile, Wi-Fi and Ethernet among them, counts as fast without
        // looking at the subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            // Any mobile subtype not listed above, unknown and newer ones included, counts as
            // fast.
            default:
                return true;
        }
    }
}
