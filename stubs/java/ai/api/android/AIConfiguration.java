// Stand-in for the api.ai Android SDK configuration (ai.api:sdk): the recognition engine (only the
// platform's, "System") and the sounds AIButton plays when listening starts, stops or is cancelled.
package ai.api.android;

import android.content.res.AssetFileDescriptor;

public class AIConfiguration extends ai.api.AIConfiguration {
    public enum RecognitionEngine { System }

    private AssetFileDescriptor startSound, stopSound, cancelSound;

    public AIConfiguration(String clientAccessToken, SupportedLanguages language, RecognitionEngine recognitionEngine) {
        super(clientAccessToken, language);
    }

    public void setRecognizerStartSound(AssetFileDescriptor fd) { startSound = fd; }

    public void setRecognizerStopSound(AssetFileDescriptor fd) { stopSound = fd; }

    public void setRecognizerCancelSound(AssetFileDescriptor fd) { cancelSound = fd; }

    public AssetFileDescriptor getRecognizerStartSound() { return startSound; }

    public AssetFileDescriptor getRecognizerStopSound() { return stopSound; }

    public AssetFileDescriptor getRecognizerCancelSound() { return cancelSound; }
}
