// Part of the cloud replacement server (see CloudServer): the server's side of the app's F.sslGather/sslDismiss encoding.
package com.leaf.cloud;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;

public final class Transit {
    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec("LeafCloudKey2016".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec("LeafCloudIV02016".getBytes(StandardCharsets.US_ASCII)));
        return c;
    }

    /** As F.sslGather: the text, padded with '\0' to whole 16-byte blocks (always at least one), encrypted, as lowercase hex. */
    public static String gather(String text) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            byte[] padded = java.util.Arrays.copyOf(b, b.length + 16 - b.length % 16);
            StringBuilder hex = new StringBuilder();
            for (byte x : cipher(Cipher.ENCRYPT_MODE).doFinal(padded)) hex.append(String.format("%02x", x & 0xff));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** As F.sslDismiss: the text of a gathered hex string, trailing '\0' removed; "" on any error. */
    public static String dismiss(String hex) {
        try {
            if (hex.length() % 2 == 1) return "";
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            String s = new String(cipher(Cipher.DECRYPT_MODE).doFinal(b), StandardCharsets.UTF_8);
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == '\0') end--;
            return s.substring(0, end);
        } catch (Exception e) {
            return "";
        }
    }
}
