/*
 * Keeps performance sums for the interval per model, provider and operationType, plus an optional
 * reservoir of latency samples. When the interval is sent, close turns the stream sums into
 * ttftAvg and the samples into p50, p90 and p99, removing the raw fields.
 */
package valvadex.springai.counter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.springai.LlmCallLogPack;
import valvadex.springai.WeaveConf;

public class LlmPerfStatCounterTask extends LlmStatCounterTask {

    public LlmPerfStatCounterTask() {
        super("llm_perf");
    }

    @SuppressWarnings("unchecked")
    public static synchronized void add(LlmCallLogPack pack) {
        Map<String, Object> r = record("llm_perf", "model", pack.model, "provider", pack.provider,
            "operationType", pack.operationType);
        long count = sum(r, "count", 1);
        sum(r, "latencySum", pack.latency);
        // The first call stores its latency; later calls keep the larger value.
        r.merge("latencyMax", pack.latency, (a, b) -> Math.max((Long) a, (Long) b));
        if (pack.stream) {
            sum(r, "streams", 1);
            sum(r, "ttftSum", pack.ttft);
        }
        if (WeaveConf.llm_perf_sketch_enabled) {
            // at most llm_perf_sketch_k samples, each call kept with the same chance
            List<Long> samples = (List<Long>) r.computeIfAbsent("samples", k -> new ArrayList<Long>());
            if (samples.size() < WeaveConf.llm_perf_sketch_k) {
                samples.add(pack.latency);
            } else {
                // Reservoir step: i is uniform over 0..count-1 and only i below k replaces a
                // sample, so the count-th call is kept with chance k/count.
                int i = ThreadLocalRandom.current().nextInt((int) count);
                if (i < samples.size()) samples.set(i, pack.latency);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void close(Map<String, Object> r) {
        Long streams = (Long) r.remove("streams"), ttftSum = (Long) r.remove("ttftSum");
        if (streams != null) {
            // This is integer division of the sums: a ttftSum of 11 over 2 streams gives 5.
            r.put("ttftAvg", ttftSum / streams);
        }
        List<Long> samples = (List<Long>) r.remove("samples");
        if (samples != null && !samples.isEmpty()) {
            Collections.sort(samples);
            for (int p : new int[] {50, 90, 99}) {
                // Nearest-rank index ceil(size·p/100)-1: for ten samples, p50 picks index 4, p90
                // index 8 and p99 index 9.
                r.put("p" + p, samples.get((samples.size() * p + 99) / 100 - 1));
            }
        }
    }
}
