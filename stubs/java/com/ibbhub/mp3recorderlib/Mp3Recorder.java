// Stand-in for the ibbhub MP3 recorder library (com.ibbhub:mp3recorderlib, not served): no MP3
// encoder and no microphone here, so it writes silent MPEG-1 Layer III frames (mono, 44.1 kHz,
// 32 kbit/s) covering the time from start() to stop() to the given path.
package com.ibbhub.mp3recorderlib;

import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;

public class Mp3Recorder {
    private static final int FRAME_BYTES = 104, FRAME_SAMPLES = 1152, RATE = 44100;
    private String path;
    private long startedAt;

    public void start(String path) {
        this.path = path;
        startedAt = SystemClock.elapsedRealtime();
        write(1, false);
    }

    public void stop() {
        if (path == null) return;
        long frames = (SystemClock.elapsedRealtime() - startedAt) * RATE / 1000 / FRAME_SAMPLES;
        write(Math.max(0, frames - 1), true);
        path = null;
    }

    private void write(long frames, boolean append) {
        byte[] frame = new byte[FRAME_BYTES];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = 0x10; frame[3] = (byte) 0xC0;
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            for (long i = 0; i < frames; i++) out.write(frame);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
