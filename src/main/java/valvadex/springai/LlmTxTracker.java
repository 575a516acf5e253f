/*
 * Copies the txid of the context that TraceContextManager.getLocalContext returns into the pack;
 * with no context, txid keeps its value.
 */
package valvadex.springai;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class LlmTxTracker {

    public static void bindTraceContext(LlmCallLogPack pack) {
        TraceContext tctx = TraceContextManager.getLocalContext();
        if (tctx != null) {
            pack.txid = tctx.txid;
        }
    }
}
