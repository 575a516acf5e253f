// Stands in for the valvadex agent's sender: prints each record and keeps it by category.
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataPackSender {

    public static final Map<String, List<Map<String, Object>>> sent = new ConcurrentHashMap<>();

    public static synchronized void send(String category, Map<String, Object> fields) {
        System.out.println("send " + category + " " + fields);
        sent.computeIfAbsent(category, k -> new ArrayList<>()).add(fields);
    }
}
