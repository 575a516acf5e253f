// Stands in for the valvadex agent's HttpcContext: one HTTP call in progress.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

    public final HttpCallSpec spec;
    public final long startNano = System.nanoTime();

    public HttpcContext(HttpCallSpec spec) {
        this.spec = spec;
    }
}
