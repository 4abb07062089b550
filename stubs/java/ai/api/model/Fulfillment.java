// Stand-in for the api.ai model (ai.api:libai): the text to speak and the text to show.
package ai.api.model;

public class Fulfillment {
    private final String speech;
    private final String displayText;

    public Fulfillment(String speech, String displayText) {
        this.speech = speech;
        this.displayText = displayText;
    }

    public String getSpeech() {
        return speech;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public String toString() {
        return "Fulfillment{speech='" + speech + "', displayText='" + displayText + "'}";
    }
}
