package com.leaf.common.object;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet with padding), in the shape of the public-domain Base64
 * class: encodeBytes gives one line without breaks, decode accepts line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Throws IOException for a null or malformed input.
     */
    public static byte[] decode(String s) throws IOException {
        if (s == null) throw new IOException("null input");
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
