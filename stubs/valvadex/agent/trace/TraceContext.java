// Stands in for the valvadex agent's TraceContext: one transaction.
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

public class TraceContext {

    private static final AtomicLong nextId = new AtomicLong();

    public long txid = nextId.incrementAndGet();
    public boolean is_llm_call;
    public String llm_api_url;
    public long httpc_stepId;

    public static long getNextCallerStepId() {
        return nextId.incrementAndGet();
    }
}
