/*
 * A mutable reply holding a success flag and self-test results keyed by string; until the setters
 * run, success is false and results is null.
 */
package jalvelix;

import java.util.Map;

import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

public class SelfTestReply {
    private boolean success;
    private Map<String, IoTSelfTestResult> results;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, IoTSelfTestResult> getResults() {
        return results;
    }

    /**
     * Keeps the given map itself, so later changes to it show through getResults.
     */
    public void setResults(Map<String, IoTSelfTestResult> results) {
        this.results = results;
    }
}
