/*
 * Counts LLM calls in progress per model, provider and operationType. start adds one to the key's
 * counter, and end takes one away and keeps the last non-null url for that key. Both maps are
 * static and concurrent, and LlmActiveStatCounterTask reads them.
 */
package valvadex.springai;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LLM calls in progress, per model, provider and operationType.
 */
public class LlmActiveStat {

    /**
     * Keys are Arrays.asList lists, which compare by their elements, so equal strings reach the
     * same counter even when an element is null.
     */
    public static final Map<List<String>, AtomicInteger> active = new ConcurrentHashMap<>();
    public static final Map<List<String>, String> urls = new ConcurrentHashMap<>();

    public static void start(String model, String provider, String operationType) {
        active.computeIfAbsent(Arrays.asList(model, provider, operationType), k -> new AtomicInteger()).incrementAndGet();
    }

    public static void end(String model, String provider, String operationType, String url) {
        List<String> key = Arrays.asList(model, provider, operationType);
        active.computeIfAbsent(key, k -> new AtomicInteger()).decrementAndGet();
        if (url != null) {
            urls.put(key, url);
        }
    }
}
