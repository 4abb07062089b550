// Stand-in for the api.ai model (ai.api:libai): one answer to a query.
package ai.api.model;

import java.util.Date;
import java.util.UUID;

/**
 * Id and timestamp are made locally; api.ai's come from its server.
 */
public class AIResponse {
    private final String id = UUID.randomUUID().toString();
    private final Date timestamp = new Date();
    private final Result result;
    private final Status status;

    public AIResponse(Result result, Status status) {
        this.result = result;
        this.status = status;
    }

    public Result getResult() {
        return result;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "AIResponse{id='" + id + "', timestamp=" + timestamp + ", result=" + result + ", status=" + status + "}";
    }
}
