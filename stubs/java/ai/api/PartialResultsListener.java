// Stand-in for the api.ai Android SDK (ai.api:sdk): receives partial speech-recognition hypotheses.
package ai.api;

import java.util.List;

public interface PartialResultsListener {
    void onPartialResults(List<String> partialResults);
}
