// Stands in for the valvadex agent's CounterTask.
package valvadex.agent.counter;

public interface CounterTask {
    void process();
}
