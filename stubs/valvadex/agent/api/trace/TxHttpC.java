// Stands in for the valvadex agent's TxHttpC: an HTTP step of the transaction, sent as "httpc".
package valvadex.agent.api.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.HttpcContext;

public class TxHttpC {

    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        return new HttpcContext(spec);
    }

    public static void endHttpc(Object ctx, int status, String msg, Throwable err) {
        HttpcContext c = (HttpcContext) ctx;
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("driver", c.spec.driver);
        step.put("url", c.spec.url);
        step.put("stepId", c.spec.stepId);
        step.put("status", status);
        step.put("elapsed", (System.nanoTime() - c.startNano) / 1000000L);
        step.put("error", err != null ? err.toString() : msg);
        DataPackSender.send("httpc", step);
    }
}
