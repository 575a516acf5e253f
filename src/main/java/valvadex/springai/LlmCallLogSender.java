/*
 * Finishes and spreads one call's record. dispatch moves streamed output into outputMessage, cuts
 * every text field to the configured UTF-8 byte limit and, when the log switch is on, sends the
 * pack's public fields as an llm_call_log record. It then feeds the pack to six statistics
 * counters. Any Throwable is caught and logged, so the caller never sees a failure, but counters
 * after the failing step miss that call.
 */
package valvadex.springai;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.springai.counter.LlmApiStatusCounterTask;
import valvadex.springai.counter.LlmErrorStatCounterTask;
import valvadex.springai.counter.LlmFeatureStatCounterTask;
import valvadex.springai.counter.LlmMeterTask;
import valvadex.springai.counter.LlmPerfStatCounterTask;
import valvadex.springai.counter.LlmTokenUsageCounterTask;

public class LlmCallLogSender {

    public static void dispatch(LlmCallLogPack pack) {
        try {
            if (pack.stream) {
                pack.outputMessage = pack.outputBuf.toString();
            }
            int max = WeaveConf.llm_max_content_bytes;
            pack.systemMessage = cut(pack.systemMessage, max);
            pack.inputMessage = cut(pack.inputMessage, max);
            pack.outputMessage = cut(pack.outputMessage, max);
            pack.toolPrompt = cut(pack.toolPrompt, max);
            pack.toolResultText = cut(pack.toolResultText, max);
            // Each tool-call argument is cut in place, so the pack's own array ends up holding the
            // shortened strings.
            for (int i = 0; pack.toolCallArgs != null && i < pack.toolCallArgs.length; i++) {
                pack.toolCallArgs[i] = cut(pack.toolCallArgs[i], max);
            }

            if (WeaveConf.trace_llm_log_enabled) {
                Map<String, Object> fields = new LinkedHashMap<>();
                for (Field f : LlmCallLogPack.class.getFields()) {
                    Object value = f.get(pack);
                    // outputBuf is left out of the log; for streams its text is already in
                    // outputMessage.
                    if (!(value instanceof StringBuilder)) {
                        // String arrays become lists, so the record carries their elements rather
                        // than an array object.
                        fields.put(f.getName(), value instanceof String[] ? Arrays.asList((String[]) value) : value);
                    }
                }
                DataPackSender.send("llm_call_log", fields);
            }

            // The counters run whether the log switch is on or off.
            LlmPerfStatCounterTask.add(pack);
            LlmErrorStatCounterTask.add(pack);
            LlmFeatureStatCounterTask.add(pack);
            LlmApiStatusCounterTask.add(pack);
            LlmMeterTask.add(pack);
            LlmTokenUsageCounterTask.add(pack);
        } catch (Throwable t) {
            Logger.println("LLM", "[LlmCallLogSender] dispatch failed: " + t);
        }
    }

    // Cuts the text to at most max UTF-8 bytes, on a character's boundary.
    private static String cut(String text, int max) {
        if (text == null) return null;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= max) return text;
        int n = max;
        // Steps back over UTF-8 continuation bytes (10xxxxxx) so no character is split. With max
        // 4, "aé€x" has a as one byte, é as two and € as three; bytes[4] continues €, bytes[3]
        // starts it, so n becomes 3 and the result is "aé".
        while (n > 0 && (bytes[n] & 0xC0) == 0x80) {
            n--;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }
}
