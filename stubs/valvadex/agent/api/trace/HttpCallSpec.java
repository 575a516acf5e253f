// Stands in for the valvadex agent's HttpCallSpec.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver;
    public String url;
    public long stepId;
}
