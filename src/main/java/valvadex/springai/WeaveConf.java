/*
 * Holds the LLM settings as public static fields that are read from the agent configuration, and
 * sets up LLM statistics when the class loads. The static block first runs config(), then logs the
 * loaded flags. It then registers seven counter tasks with the CountCollector singleton and adds
 * an observer that reruns config() whenever the configuration changes. Each stage has its own
 * catch of Throwable, so a failure in one stage does not skip the later stages or abort class
 * initialization.
 */
package valvadex.springai;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountCollector;
import valvadex.lang.conf.ConfObserver;
import valvadex.springai.counter.LlmActiveStatCounterTask;
import valvadex.springai.counter.LlmApiStatusCounterTask;
import valvadex.springai.counter.LlmErrorStatCounterTask;
import valvadex.springai.counter.LlmFeatureStatCounterTask;
import valvadex.springai.counter.LlmMeterTask;
import valvadex.springai.counter.LlmPerfStatCounterTask;
import valvadex.springai.counter.LlmTokenUsageCounterTask;

/**
 * WeaveConf for spring-ai-2.0 profile.
 * Static initializer: config, CounterTask registration, ConfObserver.
 */
public class WeaveConf {

    /**
     * Each initializer equals the fallback that config() passes for the same key, so a field has
     * that value until config() first assigns it.
     */
    public static boolean llm_enabled = true;
    public static boolean trace_llm_log_enabled = true;
    public static boolean llm_token_usage_stat_enabled = true;
    public static boolean debug_llm_enabled = false;
    public static int llm_max_content_bytes = 20000;
    public static String llm_model_pricing = "";
    public static boolean llm_perf_sketch_enabled = true;
    public static int llm_perf_sketch_k = 200;

    static {
        // This runs before the log below, so the log reports the configured values rather than the
        // initializers.
        config();
        Logger.println("LLM", "[WeaveConf] spring-ai-2.0 class loaded"
                + " llm_enabled=" + llm_enabled
                + " trace_llm_log_enabled=" + trace_llm_log_enabled
                + " llm_token_usage_stat_enabled=" + llm_token_usage_stat_enabled
                + " debug_llm_enabled=" + debug_llm_enabled);

        try {
            CountCollector cc = CountCollector.getInstance();
            // When the singleton is null, this block registers no tasks.
            if (cc != null) {
                cc.registerTask(new LlmTokenUsageCounterTask());
                cc.registerTask(new LlmPerfStatCounterTask());
                cc.registerTask(new LlmErrorStatCounterTask());
                cc.registerTask(new LlmFeatureStatCounterTask());
                cc.registerTask(new LlmActiveStatCounterTask());
                cc.registerTask(new LlmApiStatusCounterTask());
                cc.registerTask(new LlmMeterTask());
                Logger.println("LLM", "[WeaveConf] CounterTask x7 registered");
            } else {
                Logger.println("LLM", "[WeaveConf] CountCollector not ready, tasks will register later");
            }
        } catch (Throwable t) {
            Logger.println("LLM", "[WeaveConf] CounterTask registration failed: " + t);
        }
        try {
            // The callback rereads every field through config(). Its log also covers content bytes
            // and the sketch settings, which the load-time log leaves out.
            ConfObserver.add("WeaveConf.springai", new Runnable() {
                public void run() {
                    config();
                    Logger.println("LLM", "[WeaveConf] config reloaded llm_enabled=" + llm_enabled
                            + " trace_llm_log_enabled=" + trace_llm_log_enabled
                            + " llm_token_usage_stat_enabled=" + llm_token_usage_stat_enabled
                            + " debug_llm_enabled=" + debug_llm_enabled
                            + " llm_max_content_bytes=" + llm_max_content_bytes
                            + " llm_perf_sketch_enabled=" + llm_perf_sketch_enabled
                            + " llm_perf_sketch_k=" + llm_perf_sketch_k);
                }
            });
        } catch (Throwable t) {
            Logger.println("LLM", "[WeaveConf] ConfObserver registration failed: " + t);
        }
    }

    /**
     * If a read throws, the fields assigned before it keep their new values and the later ones
     * keep their previous values. The exception is swallowed, so a failed reload can leave a mix
     * of new and old settings.
     */
    static void config() {
        try {
            Configure conf = Configure.getInstance();
            llm_enabled = conf.getBoolean("llm_enabled", true);
            trace_llm_log_enabled = conf.getBoolean("trace_llm_log_enabled", true);
            llm_token_usage_stat_enabled = conf.getBoolean("llm_token_usage_stat_enabled", true);
            debug_llm_enabled = conf.getBoolean("debug_llm_enabled", false);
            llm_max_content_bytes = conf.getInt("llm_max_content_bytes", 20000);
            llm_model_pricing = conf.getValue("llm_model_pricing", "");
            llm_perf_sketch_enabled = conf.getBoolean("llm_perf_sketch_enabled", true);
            llm_perf_sketch_k = conf.getInt("llm_perf_sketch_k", 200);
        } catch (Throwable t) {
        }
    }
}
