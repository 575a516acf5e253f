// Stands in for the valvadex agent's annotation: the class is loaded in place of the one of its name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
