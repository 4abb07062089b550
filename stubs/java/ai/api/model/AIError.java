// Stand-in for the api.ai model (ai.api:libai): an error reported to AIButton's listener.
package ai.api.model;

public class AIError {
    private final String message;

    public AIError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AIError{message='" + message + "'}";
    }
}
