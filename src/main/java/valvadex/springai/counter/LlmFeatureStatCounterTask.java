/*
 * Counts each feature in a call's comma-separated features string in its own model and feature
 * record.
 */
package valvadex.springai.counter;

import valvadex.springai.LlmCallLogPack;

public class LlmFeatureStatCounterTask extends LlmStatCounterTask {

    public LlmFeatureStatCounterTask() {
        super("llm_feature");
    }

    public static synchronized void add(LlmCallLogPack pack) {
        if (pack.features == null) return;
        // "vision,tool_use" adds one to two records; an empty string adds to a record whose
        // feature is empty.
        for (String feature : pack.features.split(",")) {
            sum(record("llm_feature", "model", pack.model, "feature", feature), "count", 1);
        }
    }
}
