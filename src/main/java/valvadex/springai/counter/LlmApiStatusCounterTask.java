/*
 * Adds each call to the interval record of its provider and url: sums of calls and errors and, for
 * a failed call, a per-status sum such as status400.
 */
package valvadex.springai.counter;

import java.util.Map;

import valvadex.springai.LlmCallLogPack;

public class LlmApiStatusCounterTask extends LlmStatCounterTask {

    public LlmApiStatusCounterTask() {
        super("llm_api_status");
    }

    public static synchronized void add(LlmCallLogPack pack) {
        Map<String, Object> r = record("llm_api_status", "provider", pack.provider, "url", pack.url);
        sum(r, "calls", 1);
        sum(r, "errors", pack.success ? 0 : 1);
        if (!pack.success) {
            // A failure without an HTTP status counts under status0.
            sum(r, "status" + pack.httpStatusCode, 1);
        }
    }
}
