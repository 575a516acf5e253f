/*
 * Folds every dispatched call into one interval record, summing calls, errors, latency and total
 * tokens.
 */
package valvadex.springai.counter;

import java.util.Map;

import valvadex.springai.LlmCallLogPack;

public class LlmMeterTask extends LlmStatCounterTask {

    public LlmMeterTask() {
        super("llm_meter");
    }

    public static synchronized void add(LlmCallLogPack pack) {
        // There are no key pairs, so all calls share a single record with no key fields.
        Map<String, Object> r = record("llm_meter");
        sum(r, "calls", 1);
        sum(r, "errors", pack.success ? 0 : 1);
        sum(r, "latencySum", pack.latency);
        sum(r, "totalTokens", pack.totalTokensCount);
    }
}
