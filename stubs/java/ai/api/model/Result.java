// Stand-in for the api.ai model (ai.api:libai): the matched action for a query, its parameters,
// output contexts, intent metadata and fulfillment.
package ai.api.model;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;

public class Result {
    private final String resolvedQuery;
    private final String action;
    private final HashMap<String, JsonElement> parameters;
    private final List<AIOutputContext> contexts;
    private final Metadata metadata;
    private final Fulfillment fulfillment;

    public Result(String resolvedQuery, String action, HashMap<String, JsonElement> parameters,
                  List<AIOutputContext> contexts, Metadata metadata, Fulfillment fulfillment) {
        this.resolvedQuery = resolvedQuery;
        this.action = action;
        this.parameters = parameters;
        this.contexts = contexts;
        this.metadata = metadata;
        this.fulfillment = fulfillment;
    }

    public String getResolvedQuery() {
        return resolvedQuery;
    }

    public String getAction() {
        return action;
    }

    public HashMap<String, JsonElement> getParameters() {
        return parameters;
    }

    public List<AIOutputContext> getContexts() {
        return contexts;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Fulfillment getFulfillment() {
        return fulfillment;
    }

    @Override
    public String toString() {
        return "Result{resolvedQuery='" + resolvedQuery + "', action='" + action + "', parameters=" + parameters
                + ", contexts=" + contexts + ", metadata=" + metadata + ", fulfillment=" + fulfillment + "}";
    }
}
