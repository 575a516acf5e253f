// Stands in for the valvadex agent's Logger.
package valvadex.agent;

public class Logger {

    public static void println(String id, String msg) {
        System.out.println("[" + id + "] " + msg);
    }
}
