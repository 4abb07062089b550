// Stand-in for the api.ai model (ai.api:libai): the status of an answer.
package ai.api.model;

public class Status {
    private final Integer code;
    private final String errorType;

    public Status(Integer code, String errorType) {
        this.code = code;
        this.errorType = errorType;
    }

    public Integer getCode() {
        return code;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", errorType='" + errorType + "'}";
    }
}
