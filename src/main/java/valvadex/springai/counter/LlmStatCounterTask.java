package valvadex.springai.counter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.counter.CounterTask;
import valvadex.agent.data.DataPackSender;

/**
 * LLM statistics of the counter's interval, one record per key. Each task's add()
 * is static synchronized; process() sends the interval just ended and starts a new one.
 */
public abstract class LlmStatCounterTask implements CounterTask {

    /**
     * category to key to record. The inner maps are plain LinkedHashMaps. They are used only under
     * the subclass's class monitor, taken by its static synchronized add and by process.
     */
    private static final Map<String, Map<List<Object>, Map<String, Object>>> intervals = new ConcurrentHashMap<>();

    private final String category;

    protected LlmStatCounterTask(String category) {
        this.category = category;
    }

    // The interval's record of the key, given as name, value pairs.
    protected static Map<String, Object> record(String category, Object... key) {
        // Arrays.asList(key) compares by value, so equal name/value pairs find the same record. A
        // new record starts with the key pairs as its fields.
        return intervals.computeIfAbsent(category, c -> new LinkedHashMap<>()).computeIfAbsent(Arrays.asList(key), k -> {
            Map<String, Object> record = new LinkedHashMap<>();
            // key must alternate String names and values. An odd length throws.
            for (int i = 0; i < key.length; i += 2) {
                record.put((String) key[i], key[i + 1]);
            }
            return record;
        });
    }

    protected static long sum(Map<String, Object> record, String name, long value) {
        // Adds to the named Long, or sets it on first use, and returns the new total.
        return (Long) record.merge(name, value, (a, b) -> (Long) a + (Long) b);
    }

    public void process() {
        Map<List<Object>, Map<String, Object>> ended;
        // Same monitor as the subclass's add, so no add can write into a map once it has been
        // taken. The next add starts a fresh one.
        synchronized (getClass()) {
            ended = intervals.remove(category);
        }
        // No call since the last process means nothing is sent.
        if (ended == null) return;
        for (Map<String, Object> record : ended.values()) {
            // Runs outside the lock on a map no add can reach any more.
            close(record);
            DataPackSender.send(category, record);
        }
    }

    protected void close(Map<String, Object> record) {
    }
}
