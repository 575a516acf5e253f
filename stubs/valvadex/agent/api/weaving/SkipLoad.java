// Stands in for the valvadex agent's annotation: the class is not loaded in place of the real one.
package valvadex.agent.api.weaving;

public @interface SkipLoad {
}
