package com.leaf.cctv.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A multipart/x-mixed-replace MJPEG stream read frame by frame. Each part's Content-Length is used
 * when given, otherwise the JPEG is read up to its end marker.
 */
public class MjpegInputStream extends DataInputStream {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    public static MjpegInputStream read(String url) {
        return read(url, null);
    }

    /**
     * cred is Base64 of "user:password", sent as Basic authorization. Gives null when the
     * connection fails or the answer is not 200.
     */
    public static MjpegInputStream read(String url, String cred) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            if (cred != null && cred.length() > 0)
                conn.setRequestProperty("Authorization", "Basic " + cred);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            return new MjpegInputStream(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the next frame, or null at the end of the stream.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int prev = -1, b;
        // the part headers run up to the JPEG start marker FF D8
        while ((b = read()) != -1 && !(prev == 0xFF && b == 0xD8)) {
            header.write(b);
            prev = b;
        }
        if (b == -1) return null;

        int length = -1;
        Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        while (m.find()) length = Integer.parseInt(m.group(1));

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(length > 0 ? length : 32 * 1024);
        jpeg.write(0xFF);
        jpeg.write(0xD8);
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            readFully(rest);
            jpeg.write(rest);
        } else {
            prev = -1;
            while ((b = read()) != -1) {
                jpeg.write(b);
                if (prev == 0xFF && b == 0xD9) break;
                prev = b;
            }
        }
        byte[] data = jpeg.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
