// Stands in for the valvadex agent's CountCollector.
package valvadex.agent.counter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountCollector {

    private static final CountCollector instance = new CountCollector();

    private final List<CounterTask> tasks = new CopyOnWriteArrayList<>();

    public static CountCollector getInstance() {
        return instance;
    }

    public void registerTask(CounterTask task) {
        tasks.add(task);
    }

    // Host part: the agent's counter tick runs every registered task once.
    public void process() {
        for (CounterTask task : tasks) {
            task.process();
        }
    }
}
