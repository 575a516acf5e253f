// Stands in for the valvadex agent's OriginMethod: runs the original body bound to the woven method.
package valvadex.agent.api.weaving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class OriginMethod {

    private static final Map<String, Supplier<Object>> originals = new ConcurrentHashMap<>();

    // Host part: binds the original body of a woven class's method.
    public static void bind(Class<?> woven, String method, Supplier<Object> original) {
        originals.put(woven.getName() + "." + method, original);
    }

    public static Object call() {
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
        return originals.get(caller.getClassName() + "." + caller.getMethodName()).get();
    }
}
