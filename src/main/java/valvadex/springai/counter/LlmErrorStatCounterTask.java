/*
 * Counts failed calls per model, provider and errorType in the interval; successful calls are
 * skipped.
 */
package valvadex.springai.counter;

import java.util.Map;

import valvadex.springai.LlmCallLogPack;

public class LlmErrorStatCounterTask extends LlmStatCounterTask {

    public LlmErrorStatCounterTask() {
        super("llm_error");
    }

    public static synchronized void add(LlmCallLogPack pack) {
        if (pack.success) return;
        Map<String, Object> r = record("llm_error", "model", pack.model, "provider", pack.provider,
            "errorType", pack.errorType);
        sum(r, "count", 1);
        // Status and message are overwritten, so the record shows those of the key's last failure.
        r.put("httpStatusCode", pack.httpStatusCode);
        r.put("error", pack.error);
    }
}
