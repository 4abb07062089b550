// Stand-in for the api.ai model (ai.api:libai): a named context with parameters that lives for
// `lifespan` further requests.
package ai.api.model;

import com.google.gson.JsonElement;

import java.util.Map;

public class AIOutputContext {
    private final String name;
    private int lifespan;
    private final Map<String, JsonElement> parameters;

    public AIOutputContext(String name, int lifespan, Map<String, JsonElement> parameters) {
        this.name = name;
        this.lifespan = lifespan;
        this.parameters = parameters;
    }

    public Map<String, JsonElement> getParameters() {
        return parameters;
    }

    /** Counts one request off the lifespan; false once the context has expired. */
    public boolean age() {
        return --lifespan > 0;
    }

    @Override
    public String toString() {
        return "AIOutputContext{name='" + name + "', lifespan=" + lifespan + ", parameters=" + parameters + "}";
    }
}
