// Stand-in for the api.ai model (ai.api:libai): which intent (local rule) matched.
package ai.api.model;

public class Metadata {
    private final String intentId;
    private final String intentName;

    public Metadata(String intentId, String intentName) {
        this.intentId = intentId;
        this.intentName = intentName;
    }

    public String getIntentId() {
        return intentId;
    }

    public String getIntentName() {
        return intentName;
    }

    @Override
    public String toString() {
        return "Metadata{intentId='" + intentId + "', intentName='" + intentName + "'}";
    }
}
