// Stands in for the valvadex agent's TraceContextManager: the current thread's transaction.
package valvadex.agent.trace;

public class TraceContextManager {

    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    // Host part: a transaction starts and ends.
    public static TraceContext start() {
        local.set(new TraceContext());
        return local.get();
    }

    public static void end() {
        local.remove();
    }
}
