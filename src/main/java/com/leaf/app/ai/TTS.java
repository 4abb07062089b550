package com.leaf.app.ai;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Reads the assistant's answers aloud with the phone's text-to-speech engine.
 */
public class TTS {

    private static TextToSpeech tts;

    public static void init(Context ctx) {
        if (tts == null) tts = new TextToSpeech(ctx.getApplicationContext(), null);
    }

    /**
     * Replaces whatever is being read.
     */
    public static void speak(String text) {
        if (tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "leia");
    }

    public static void shutdown() {
        if (tts == null) return;
        tts.stop();
        tts.shutdown();
        tts = null;
    }
}
