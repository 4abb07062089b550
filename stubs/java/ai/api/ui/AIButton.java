// Stand-in for the api.ai Android SDK's microphone button (ai.api:sdk): listens through the
// platform SpeechRecognizer ("System" engine) and answers the recognised text with AIService.
// Where no recognition service exists (as under Robolectric) the listener gets an AIError;
// textRequest answers typed text.
package ai.api.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ai.api.PartialResultsListener;
import ai.api.android.AIConfiguration;
import ai.api.android.AIService;
import ai.api.model.AIError;
import ai.api.model.AIResponse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Unlike the SDK's button, whose initialize passes the configuration on to the AIService it gets,
 * initialize here builds its AIService without it, so the configuration only supplies the cue
 * sounds and the recognition language.
 */
public class AIButton extends ImageButton implements RecognitionListener {
    public interface AIButtonListener {
        void onResult(AIResponse response);

        void onError(AIError error);

        void onCancelled();
    }

    private AIConfiguration config;
    private AIService service;
    private AIButtonListener resultsListener;
    private PartialResultsListener partialResultsListener;
    private SpeechRecognizer recognizer;
    private boolean listening;

    public AIButton(Context context) {
        this(context, null);
    }

    public AIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getDrawable() == null) setImageResource(android.R.drawable.ic_btn_speak_now);
        setOnClickListener(v -> {
            if (listening) recognizer.stopListening();
            else startListening();
        });
    }

    public void initialize(AIConfiguration config) {
        this.config = config;
        service = new AIService();
    }

    public AIService getAIService() {
        return service;
    }

    public void setResultsListener(AIButtonListener listener) {
        resultsListener = listener;
    }

    public void setPartialResultsListener(PartialResultsListener listener) {
        partialResultsListener = listener;
    }

    public AIResponse textRequest(String query) {
        return service.textRequest(query);
    }

    private void createRecognizer() {
        if (recognizer == null && SpeechRecognizer.isRecognitionAvailable(getContext())) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(this);
        }
    }

    public void startListening() {
        createRecognizer();
        if (recognizer == null) {
            error("Speech recognition is not available on this device.");
            return;
        }
        play(config.getRecognizerStartSound());
        listening = true;
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, config.getLanguage().languageTag)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    public void pause() {
        if (recognizer == null) return;
        if (listening) {
            recognizer.cancel();
            listening = false;
            play(config.getRecognizerCancelSound());
            if (resultsListener != null) resultsListener.onCancelled();
        }
        recognizer.destroy();
        recognizer = null;
    }

    public void resume() {
        if (config != null) createRecognizer();
    }

    private void error(String message) {
        listening = false;
        if (resultsListener != null) resultsListener.onError(new AIError(message));
    }

    private void play(AssetFileDescriptor fd) {
        if (fd == null) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            mp.release();
        }
    }

    private static ArrayList<String> texts(Bundle b) {
        ArrayList<String> l = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return l == null ? new ArrayList<>() : l;
    }

    @Override
    public void onResults(Bundle results) {
        listening = false;
        ArrayList<String> l = texts(results);
        if (l.isEmpty() || l.get(0).trim().isEmpty()) error("No speech input.");
        else if (resultsListener != null) resultsListener.onResult(service.textRequest(l.get(0)));
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> l = texts(partialResults);
        if (partialResultsListener != null && !l.isEmpty()) partialResultsListener.onPartialResults(Collections.unmodifiableList(l));
    }

    @Override
    public void onError(int error) {
        play(config.getRecognizerCancelSound());
        error(error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                ? "No speech input." : "Speech recognition error " + error + ".");
    }

    @Override
    public void onEndOfSpeech() {
        play(config.getRecognizerStopSound());
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
