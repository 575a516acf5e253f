/*
 * Drives the woven Anthropic model and API through Example's bodies and checks what is sent: the
 * call log, the HTTP step, the active counts and the counter records. Before each test the bodies
 * are rebound, earlier intervals flushed, captured records cleared and a trace started. After each
 * test the trace ends, and llm_ and trace_ system properties are removed and re-read, so settings
 * made by one test do not reach the next.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.anthropic.api.AnthropicApi;
import org.springframework.ai.content.Media;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.client.HttpClientErrorException;

import reactor.core.publisher.Flux;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.springai.counter.LlmMeterTask;

class LlmTracingTest {

    /**
     * The active key these calls use; it differs from the model that the response reports.
     */
    static final List<String> KEY = List.of("anthropic-model", "anthropic", "chat");

    AnthropicChatModel model = new AnthropicChatModel();
    TraceContext tctx;

    @BeforeEach
    void start() {
        Example.bind();
        WeaveConf.config();
        // Sends off statistics left by earlier tests; the clear below drops those records.
        CountCollector.getInstance().process();
        DataPackSender.sent.clear();
        tctx = TraceContextManager.start();
    }

    @AfterEach
    void end() {
        TraceContextManager.end();
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("llm_") || k.toString().startsWith("trace_"));
        ConfObserver.run();
    }

    static Map<String, Object> only(String category) {
        // Fails unless exactly one record of the category was sent.
        assertEquals(1, DataPackSender.sent.get(category).size(), category);
        return DataPackSender.sent.get(category).get(0);
    }

    @Test
    void callIsTracedJoinedToItsStepAndDispatched() {
        // An array, so that the lambda can store the count.
        int[] activeDuringCall = new int[1];
        AnthropicApi api = new AnthropicApi();
        // The same body as Example's, except that it records the active count while the call is in
        // progress.
        OriginMethod.bind(AnthropicChatModel.class, "call", () -> {
            activeDuringCall[0] = LlmActiveStat.active.get(KEY).get();
            return api.chatCompletionEntity(null, null).getBody();
        });

        assertEquals("dlrow olleh", model.call(Example.prompt("hello world")).getResult().getOutput().getText());

        Map<String, Object> log = only("llm_call_log"), step = only("httpc");
        // One call is in progress during the call, and none after it.
        assertEquals(1, activeDuringCall[0]);
        assertEquals(0, LlmActiveStat.active.get(KEY).get());
        assertEquals(tctx.txid, log.get("txid"));
        // The log and the HTTP step share a step id, which joins the call to its request.
        assertEquals(step.get("stepId"), log.get("stepId"));
        assertEquals("api.anthropic.com/v1/messages", log.get("url"));
        // The log takes its model from the response, not from the key.
        assertEquals("claude-example", log.get("model"));
        assertEquals("hello world", log.get("inputMessage"));
        assertEquals("dlrow olleh", log.get("outputMessage"));
        // "hello world" is two words, and Example reports words as tokens.
        assertEquals(2L, log.get("inputTokens"));
        assertEquals(true, log.get("success"));
    }

    @Test
    void failingCallIsRecordedAndRethrown() {
        // The exception still reaches the caller, and its message becomes the log's error.
        HttpClientErrorException refused = assertThrows(HttpClientErrorException.class, () -> model.call(Example.prompt("")));
        Map<String, Object> log = only("llm_call_log");
        assertEquals("api_error", log.get("errorType"));
        assertEquals(400, log.get("httpStatusCode"));
        assertEquals(refused.getMessage(), log.get("error"));
        assertEquals(false, log.get("success"));

        IllegalStateException bug = new IllegalStateException("bug");
        // A non-HTTP exception from the model body is logged as a program error with status 0, and
        // the same object is rethrown.
        OriginMethod.bind(AnthropicChatModel.class, "call", () -> { throw bug; });
        assertSame(bug, assertThrows(IllegalStateException.class, () -> model.call(Example.prompt("hi"))));
        log = DataPackSender.sent.get("llm_call_log").get(1);
        assertEquals("program_error", log.get("errorType"));
        assertEquals(0, log.get("httpStatusCode"));
        assertEquals(0, LlmActiveStat.active.get(KEY).get());
    }

    @Test
    void streamGathersChunksIntoOneRecord() {
        assertEquals(2, model.stream(Example.prompt("one two")).collectList().block().size());

        Map<String, Object> log = only("llm_call_log");
        // The chunk texts "owt" and " eno" are joined into one output.
        assertEquals("owt eno", log.get("outputMessage"));
        // Each chunk waits 5 ms, so the first token arrives after at least 5 ms.
        assertTrue((Long) log.get("ttft") >= 5);
        // Only the last chunk carries usage: two words.
        assertEquals(2L, log.get("outputTokens"));
        assertEquals(only("httpc").get("stepId"), log.get("stepId"));
        assertEquals(true, log.get("success"));
        assertEquals(0, LlmActiveStat.active.get(KEY).get());
    }

    @Test
    void failingStreamSendsOneRecordWithTheError() {
        assertThrows(HttpClientErrorException.class, () -> model.stream(Example.prompt("")).blockLast());
        Map<String, Object> log = only("llm_call_log");
        assertEquals("api_error", log.get("errorType"));
        assertEquals(400, log.get("httpStatusCode"));
        assertEquals(false, log.get("success"));
        // The request step of the failed stream reports status 0, while the log has 400.
        assertEquals(0, only("httpc").get("status"));
        assertEquals(0, LlmActiveStat.active.get(KEY).get());

        IllegalStateException bug = new IllegalStateException("bug");
        OriginMethod.bind(AnthropicChatModel.class, "stream", () -> { throw bug; });
        // Here stream() itself throws before any flux exists, and the call is still logged as a
        // program error.
        assertSame(bug, assertThrows(IllegalStateException.class, () -> model.stream(Example.prompt("hi"))));
        assertEquals("program_error", DataPackSender.sent.get("llm_call_log").get(1).get("errorType"));
        assertEquals(0, LlmActiveStat.active.get(KEY).get());
    }

    @Test
    void requestIsAnLlmApiStep() {
        Example.prompt("hi");
        // Calling the API directly, outside the model, still records an HTTP step.
        new AnthropicApi().chatCompletionEntity(null, null);
        Map<String, Object> step = only("httpc");
        assertEquals("LLM API", step.get("driver"));
        assertEquals("api.anthropic.com/v1/messages", step.get("url"));
        assertEquals(tctx.httpc_stepId, step.get("stepId"));
        assertEquals(200, step.get("status"));
        assertFalse(tctx.is_llm_call);

        Example.prompt("");
        assertThrows(HttpClientErrorException.class, () -> new AnthropicApi().chatCompletionEntity(null, null));
        step = DataPackSender.sent.get("httpc").get(1);
        // A failed step reports status 0 and puts the 400 into its error text.
        assertEquals(0, step.get("status"));
        assertTrue(step.get("error").toString().contains("400"));
    }

    @Test
    void streamRequestStepStartsOnSubscription() {
        Example.prompt("one two");
        // Creating the flux sends no step; the step is sent only once the flux is consumed.
        Flux<?> flux = new AnthropicApi().chatCompletionStream(null, null);
        assertNull(DataPackSender.sent.get("httpc"));
        flux.blockLast();
        Map<String, Object> step = only("httpc");
        assertEquals(tctx.httpc_stepId, step.get("stepId"));
        assertEquals(200, step.get("status"));
    }

    @Test
    void confObserverRereadsTheOptions() {
        // With llm_enabled false the calls still work, but no call log is sent.
        System.setProperty("llm_enabled", "false");
        ConfObserver.run();
        assertEquals("dlrow", model.call(Example.prompt("world")).getResult().getOutput().getText());
        model.stream(Example.prompt("hello")).blockLast();
        assertNull(DataPackSender.sent.get("llm_call_log"));
    }

    @Test
    void dispatchCutsTextsAndHonoursTheLogSwitch() {
        // With a 4-byte limit, "abcdef" keeps "abcd", and "aé€x" drops the €, whose three bytes
        // would cross the limit.
        System.setProperty("llm_max_content_bytes", "4");
        ConfObserver.run();
        LlmCallLogPack pack = new LlmCallLogPack();
        pack.inputMessage = "abcdef";
        pack.outputMessage = "a\u00e9\u20acx";
        pack.toolCallArgs = new String[] {"{\"a\":1}"};
        LlmCallLogSender.dispatch(pack);
        Map<String, Object> log = only("llm_call_log");
        assertEquals("abcd", log.get("inputMessage"));
        assertEquals("a\u00e9", log.get("outputMessage"));
        // The argument array is logged as a list, with its element cut to 4 bytes.
        assertEquals(List.of("{\"a\""), log.get("toolCallArgs"));

        // With the log switch off, dispatch sends no log, but the counters still count the call.
        System.setProperty("trace_llm_log_enabled", "false");
        ConfObserver.run();
        LlmCallLogSender.dispatch(new LlmCallLogPack());
        assertEquals(1, DataPackSender.sent.get("llm_call_log").size());
        // Running this task directly sends its interval, which holds both dispatches, so calls is
        // 2.
        new LlmMeterTask().process();
        assertEquals(2L, only("llm_meter").get("calls"));
    }

    @Test
    void countersSendTheIntervalsStatistics() {
        // The second entry's leading space is trimmed off its model name.
        System.setProperty("llm_model_pricing", "other:1:1, claude-example:3:15");
        ConfObserver.run();
        // The image in the prompt gives the vision feature.
        model.call(Example.prompt("a b", new Media(MimeTypeUtils.IMAGE_PNG, URI.create("https://example.com/a.png"))));
        model.stream(Example.prompt("c")).blockLast();
        // The failed call adds an error, a status400 count and an error record.
        assertThrows(HttpClientErrorException.class, () -> model.call(Example.prompt("")));
        CountCollector.getInstance().process();

        Map<String, Object> usage = DataPackSender.sent.get("llm_token_usage").get(0);
        assertEquals(2L, usage.get("calls"));
        // 6 tokens: "a b" gives 2 in and 2 out, and "c" gives 1 in and 1 out.
        assertEquals(6L, usage.get("totalTokens"));
        // 3 input and 3 output tokens, priced at 3 and 15 per million.
        assertEquals((3 * 3 + 3 * 15) / 1e6, (Double) usage.get("cost"), 1e-12);
        Map<String, Object> perf = DataPackSender.sent.get("llm_perf").get(0);
        assertEquals(2L, perf.get("count"));
        assertTrue((Long) perf.get("ttftAvg") >= 5);
        // With two samples, p99 takes index (2·99+99)/100−1 = 1, the larger latency.
        assertEquals(perf.get("latencyMax"), perf.get("p99"));
        assertEquals(400, only("llm_error").get("httpStatusCode"));
        assertEquals("vision", only("llm_feature").get("feature"));
        assertEquals(0, only("llm_active").get("active"));
        // Index 1 of the api status records holds the failed call's status400 count.
        assertEquals(1L, DataPackSender.sent.get("llm_api_status").get(1).get("status400"));
        // The key-less meter holds all three calls, one of which failed.
        assertEquals(3L, only("llm_meter").get("calls"));
        assertEquals(1L, only("llm_meter").get("errors"));

        DataPackSender.sent.clear();
        CountCollector.getInstance().process();
        // The first run took the intervals, so only the never-reset active counts are sent again.
        assertEquals(Set.of("llm_active"), DataPackSender.sent.keySet());
    }

    @Test
    void perfSketchAndTokenUsageSwitches() {
        // Ten empty packs with latencies 1 to 10 share one perf record; the percentiles below are
        // exact only if all ten are kept as samples.
        for (long latency = 1; latency <= 10; latency++) {
            LlmCallLogPack pack = new LlmCallLogPack();
            pack.latency = latency;
            LlmCallLogSender.dispatch(pack);
        }
        CountCollector.getInstance().process();
        Map<String, Object> perf = only("llm_perf");
        // Sorted 1..10: p50 at index 4 is 5, p90 at index 8 is 9, and p99 at index 9 is 10.
        assertEquals(List.of(5L, 9L, 10L), List.of(perf.get("p50"), perf.get("p90"), perf.get("p99")));

        DataPackSender.sent.clear();
        System.setProperty("llm_perf_sketch_enabled", "false");
        System.setProperty("llm_token_usage_stat_enabled", "false");
        ConfObserver.run();
        LlmCallLogSender.dispatch(new LlmCallLogPack());
        CountCollector.getInstance().process();
        assertFalse(only("llm_perf").containsKey("p50"));
        assertNull(DataPackSender.sent.get("llm_token_usage"));
    }
}
