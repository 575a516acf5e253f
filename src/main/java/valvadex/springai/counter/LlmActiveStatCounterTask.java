/*
 * Sends one llm_active record per key of LlmActiveStat.active on each run. It splits the key list
 * back into model, provider and operationType, then adds the current count and the key's last url.
 * Nothing is reset, so every key once seen keeps being reported, also at zero.
 */
package valvadex.springai.counter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.counter.CounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.springai.LlmActiveStat;

public class LlmActiveStatCounterTask implements CounterTask {

    public void process() {
        for (Map.Entry<List<String>, AtomicInteger> e : LlmActiveStat.active.entrySet()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("model", e.getKey().get(0));
            r.put("provider", e.getKey().get(1));
            r.put("operationType", e.getKey().get(2));
            r.put("active", e.getValue().get());
            r.put("url", LlmActiveStat.urls.get(e.getKey()));
            DataPackSender.send("llm_active", r);
        }
    }
}
