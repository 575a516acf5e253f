// Stands in for the valvadex agent's ConfObserver.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {

    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    // Host part: the agent runs every observer when its configuration changes.
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
