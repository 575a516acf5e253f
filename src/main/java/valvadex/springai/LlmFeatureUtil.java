/*
 * Builds and fills the LlmCallLogPack records used by the chat-model wrappers. buildPack reads the
 * Prompt once before the call: it joins system and user text, collects tool results and tool
 * schemas, and tags features such as vision, document, structured_output and websearch. After the
 * call, fillFromResponse copies usage, model, output text and tool calls from a complete response.
 * For streams, accumulateChunk adds each chunk's text and tool features and takes token usage from
 * whichever chunk reports it. Features are kept as one comma-separated string grown through
 * appendFeatureStr. Nearly every step catches Throwable, so a read failure leaves fields at their
 * defaults instead of reaching the caller's request.
 */
package valvadex.springai;

import java.net.InetAddress;
import java.util.List;

import org.springframework.ai.anthropic.api.AnthropicApi;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.ResponseFormat;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

import valvadex.agent.Logger;

public class LlmFeatureUtil {

    /**
     * The host name is resolved once, when the class loads, and copied into every pack. If the
     * lookup throws, the value is "unknown".
     */
    private static String localHost = "";
    static {
        try { localHost = InetAddress.getLocalHost().getHostName(); } catch (Throwable t) { localHost = "unknown"; }
    }

    /**
     * Provider, operation type and host are set before the null-prompt check, so even a null
     * prompt yields a pack that is bound to the trace, with empty message fields.
     */
    public static LlmCallLogPack buildPack(String provider, String operationType,
            Prompt prompt) {
        LlmCallLogPack pack = new LlmCallLogPack();
        pack.provider = provider;
        pack.operationType = operationType;
        pack.host = localHost;

        LlmTxTracker.bindTraceContext(pack);

        if (prompt == null) {
            return pack;
        }

        // System text, user text and tool results go into separate buffers and are stored in
        // separate pack fields.
        StringBuilder sysMsg = new StringBuilder();
        StringBuilder userMsg = new StringBuilder();
        StringBuilder toolResult = new StringBuilder();

        List<Message> instructions = prompt.getInstructions();
        if (instructions != null) {
            for (Message msg : instructions) {
                if (msg == null) continue;
                if (msg.getMessageType() == MessageType.SYSTEM) {
                    String text = safeText(msg);
                    // Messages of the same kind are joined with a newline, with none before the
                    // first. For example, system texts "A" and "B" become "A\nB".
                    if (sysMsg.length() > 0) {
                        sysMsg.append("\n");
                    }
                    sysMsg.append(text);
                } else if (msg.getMessageType() == MessageType.USER) {
                    String text = safeText(msg);
                    if (userMsg.length() > 0) {
                        userMsg.append("\n");
                    }
                    userMsg.append(text);

                    if (msg instanceof UserMessage) {
                        UserMessage um = (UserMessage) msg;
                        List<Media> media = um.getMedia();
                        if (media != null && !media.isEmpty()) {
                            for (Media m : media) {
                                try {
                                    // getMimeType is called reflectively. If that call fails for
                                    // any reason, the media item is counted as vision.
                                    Object mimeType = m.getClass().getMethod("getMimeType").invoke(m);
                                    String mt = mimeType != null ? mimeType.toString() : "";
                                    // application/pdf, or any MIME type containing "document",
                                    // tags document. Everything else, including an empty type,
                                    // tags vision. Duplicates collapse, so three images add vision
                                    // only once.
                                    if (mt.startsWith("application/pdf") || mt.contains("document")) {
                                        pack.features = appendFeatureStr(pack.features, "document");
                                    } else {
                                        pack.features = appendFeatureStr(pack.features, "vision");
                                    }
                                } catch (Throwable t) {
                                    pack.features = appendFeatureStr(pack.features, "vision");
                                }
                            }
                        }
                    }
                } else if (msg.getMessageType() == MessageType.TOOL) {
                    // Tool messages contribute only if they are ToolResponseMessage instances.
                    // Other tool-typed messages are skipped.
                    if (msg instanceof ToolResponseMessage) {
                        ToolResponseMessage trm = (ToolResponseMessage) msg;
                        extractToolResult(trm, toolResult);
                    }
                }
            }
        }

        pack.systemMessage = sysMsg.toString();
        pack.inputMessage = userMsg.toString();
        // Only system and user text is counted, not tool results or media. For example, 12 and 30
        // characters give 42.
        pack.inputChars = pack.systemMessage.length() + pack.inputMessage.length();
        pack.toolResultText = toolResult.toString();

        // Prompt 객체에서 tool schema 추출
        pack.toolPrompt = extractToolDefinitions(prompt);

        try {
            ChatOptions options = prompt.getOptions();
            // Option-based features are read only from OpenAiChatOptions. Any other options type
            // adds nothing here.
            if (options instanceof OpenAiChatOptions) {
                OpenAiChatOptions oai = (OpenAiChatOptions) options;
                ResponseFormat rf = oai.getResponseFormat();
                if (rf != null && rf.getType() != null) {
                    // Only the JSON_SCHEMA and JSON_OBJECT response formats tag structured_output.
                    // Any other type adds nothing.
                    if (rf.getType() == ResponseFormat.Type.JSON_SCHEMA ||
                        rf.getType() == ResponseFormat.Type.JSON_OBJECT) {
                        pack.features = appendFeatureStr(pack.features, "structured_output");
                    }
                }
                if (oai.getWebSearchOptions() != null) {
                    pack.features = appendFeatureStr(pack.features, "websearch");
                }
            }
        } catch (Throwable t) {
            // ignore
        }

        return pack;
    }

    /**
     * Each block below has its own catch, so a failure while reading usage still lets the model
     * and output be filled. A null response leaves the pack unchanged.
     */
    public static void fillFromResponse(LlmCallLogPack pack, ChatResponse response) {
        if (response == null) return;
        try {
            Usage usage = response.getMetadata().getUsage();
            if (usage != null) {
                // Missing counts become 0 through toLong. These values replace whatever the pack
                // held before.
                pack.inputTokens = toLong(usage.getPromptTokens());
                pack.outputTokens = toLong(usage.getCompletionTokens());
                pack.totalTokensCount = toLong(usage.getTotalTokens());
                fillDetailedTokens(pack, usage);
            }
        } catch (Throwable t) {
            // ignore
        }

        try {
            String model = response.getMetadata().getModel();
            // Empty model names, or names beginning with a slash, are ignored, and the earlier
            // model name is kept.
            if (model != null && model.length() > 0 && !model.startsWith("/")) {
                pack.model = model;
            }
        } catch (Throwable t) {
            // ignore
        }

        try {
            // With no result or output, the method returns here and leaves outputMessage,
            // outputChars and the tool-call fields untouched.
            if (response.getResult() == null || response.getResult().getOutput() == null) return;
            AssistantMessage output = response.getResult().getOutput();

            String outText = output.getText();
            pack.outputMessage = (outText != null) ? outText : "";
            pack.outputChars = pack.outputMessage.length();

            List<AssistantMessage.ToolCall> toolCalls = output.getToolCalls();
            if (toolCalls != null && !toolCalls.isEmpty()) {
                // The name and argument arrays share indexes with the tool-call list. A null name
                // or null arguments become an empty string.
                pack.toolCallCount = toolCalls.size();
                pack.toolCallNames = new String[toolCalls.size()];
                pack.toolCallArgs = new String[toolCalls.size()];
                boolean hasComputerUse = false;
                boolean hasToolUse = false;
                for (int i = 0; i < toolCalls.size(); i++) {
                    AssistantMessage.ToolCall tc = toolCalls.get(i);
                    String name = (tc.name() != null) ? tc.name() : "";
                    pack.toolCallNames[i] = name;
                    pack.toolCallArgs[i] = (tc.arguments() != null) ? tc.arguments() : "";
                    // A call whose name contains "computer" counts as computer use, and every
                    // other call as tool use. A response with both kinds gets both features.
                    if (name.contains("computer")) {
                        hasComputerUse = true;
                    } else {
                        hasToolUse = true;
                    }
                }
                if (hasComputerUse) {
                    pack.features = appendFeatureStr(pack.features, "computer_use");
                }
                if (hasToolUse) {
                    pack.features = appendFeatureStr(pack.features, "tool_use");
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Called once per streamed chunk. Text accumulates across chunks, while usage and model are
     * replaced whenever a chunk carries them, so the last such chunk wins.
     */
    public static void accumulateChunk(LlmCallLogPack pack, ChatResponse chunk) {
        if (chunk == null) return;
        try {
            if (chunk.getResult() != null && chunk.getResult().getOutput() != null) {
                AssistantMessage output = chunk.getResult().getOutput();

                String text = output.getText();
                if (text != null && text.length() > 0) {
                    pack.outputBuf.append(text);
                    // outputChars is the sum of chunk text lengths. For example, "Hel" followed by
                    // "lo" gives 5.
                    pack.outputChars += text.length();
                }

                // 청크에 포함된 tool call로 feature 기록
                List<AssistantMessage.ToolCall> toolCalls = output.getToolCalls();
                if (toolCalls != null && !toolCalls.isEmpty()) {
                    for (AssistantMessage.ToolCall tc : toolCalls) {
                        String name = (tc.name() != null) ? tc.name() : "";
                        if (name.contains("computer")) {
                            // Features are tagged per chunk. A tool repeated across chunks still
                            // adds its feature only once.
                            pack.features = appendFeatureStr(pack.features, "computer_use");
                        } else {
                            pack.features = appendFeatureStr(pack.features, "tool_use");
                        }
                    }
                }
            }

            // 청크별 usage 추출
            try {
                if (chunk.getMetadata() != null) {
                    Usage chunkUsage = chunk.getMetadata().getUsage();
                    if (chunkUsage != null) {
                        Integer totalTokens = chunkUsage.getTotalTokens();
                        // Only a positive total is taken, so chunks with zero or missing usage
                        // never reset token counts already recorded.
                        if (totalTokens != null && totalTokens > 0) {
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Chunk] usage found"
                                    + " prompt=" + chunkUsage.getPromptTokens()
                                    + " completion=" + chunkUsage.getCompletionTokens()
                                    + " total=" + totalTokens
                                    + " nativeUsage=" + (chunkUsage.getNativeUsage() != null ? chunkUsage.getNativeUsage().getClass().getName() : "null"));
                            }
                            pack.inputTokens = toLong(chunkUsage.getPromptTokens());
                            pack.outputTokens = toLong(chunkUsage.getCompletionTokens());
                            pack.totalTokensCount = toLong(totalTokens);
                            fillDetailedTokens(pack, chunkUsage);
                        }
                    }
                    String chunkModel = chunk.getMetadata().getModel();
                    // The same rule as for full responses applies: empty or slash-prefixed model
                    // names are skipped.
                    if (chunkModel != null && chunkModel.length() > 0 && !chunkModel.startsWith("/")) {
                        pack.model = chunkModel;
                    }
                }
            } catch (Throwable t) {
                // A usage or model read failure is logged only in debug mode, after this chunk's
                // text and tool features have already been recorded.
                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Chunk] usage read error: " + t);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * True only for a chunk with non-empty output text. Chunks that carry only tool calls or usage
     * return false, and the stream wrapper relies on this to time the first token.
     */
    public static boolean hasContent(ChatResponse chunk) {
        try {
            if (chunk == null) return false;
            if (chunk.getResult() == null) return false;
            if (chunk.getResult().getOutput() == null) return false;
            String text = chunk.getResult().getOutput().getText();
            return text != null && text.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    // --- 내부 유틸 ---

    /**
     * Prompt 객체에서 tool 정의(function name + description + input schema)를 추출
     */
    private static String extractToolDefinitions(Prompt prompt) {
        try {
            ChatOptions options = prompt.getOptions();
            if (!(options instanceof ToolCallingChatOptions)) {
                return "";
            }
            ToolCallingChatOptions toolOptions = (ToolCallingChatOptions) options;
            List<ToolCallback> toolCallbacks = toolOptions.getToolCallbacks();
            if (toolCallbacks == null || toolCallbacks.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (ToolCallback tc : toolCallbacks) {
                try {
                    ToolDefinition def = tc.getToolDefinition();
                    if (def == null) continue;
                    // Definitions are separated by a "---" line. Each one renders as a Function
                    // line followed by optional Description and Input Schema lines, and a callback
                    // that throws is skipped.
                    if (sb.length() > 0) {
                        sb.append("\n---\n");
                    }
                    sb.append("Function: ").append(def.name() != null ? def.name() : "");
                    String desc = def.description();
                    if (desc != null && desc.length() > 0) {
                        sb.append("\nDescription: ").append(desc);
                    }
                    String schema = def.inputSchema();
                    if (schema != null && schema.length() > 0) {
                        sb.append("\nInput Schema: ").append(schema);
                    }
                } catch (Throwable t) {
                    // skip individual tool
                }
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * ToolResponseMessage에서 tool result text 추출
     */
    private static void extractToolResult(ToolResponseMessage msg, StringBuilder buf) {
        // The buffer is shared across all tool messages of one prompt, so every response after the
        // first gets the separator. For example, name "weather" and data "sunny" append
        // "[weather]\nsunny".
        try {
            List<ToolResponseMessage.ToolResponse> responses = msg.getResponses();
            if (responses == null) return;
            for (ToolResponseMessage.ToolResponse tr : responses) {
                if (buf.length() > 0) {
                    buf.append("\n---\n");
                }
                String name = tr.name();
                if (name != null && name.length() > 0) {
                    buf.append("[").append(name).append("]\n");
                }
                String data = tr.responseData();
                if (data != null) {
                    buf.append(data);
                }
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * A null result or a throwing getText both become an empty string, so the joined buffers never
     * contain "null".
     */
    private static String safeText(Message msg) {
        try {
            String text = msg.getText();
            return text != null ? text : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * The branch is chosen by the runtime type of the native usage. OpenAI usage fills cached and
     * reasoning tokens, and AnthropicApi.Usage fills cache-creation and cache-read tokens. Any
     * other type, or null, leaves these fields unchanged.
     */
    private static void fillDetailedTokens(LlmCallLogPack pack, Usage usage) {
        try {
            Object nativeUsage = usage.getNativeUsage();
            if (nativeUsage == null) return;

            if (nativeUsage instanceof OpenAiApi.Usage) {
                OpenAiApi.Usage oaiUsage = (OpenAiApi.Usage) nativeUsage;
                OpenAiApi.Usage.PromptTokensDetails ptd = oaiUsage.promptTokensDetails();
                if (ptd != null) {
                    pack.cachedTokens = toLong(ptd.cachedTokens());
                }
                OpenAiApi.Usage.CompletionTokenDetails ctd = oaiUsage.completionTokenDetails();
                if (ctd != null) {
                    pack.reasoningTokens = toLong(ctd.reasoningTokens());
                }
            } else if (nativeUsage instanceof AnthropicApi.Usage) {
                AnthropicApi.Usage anthropicUsage = (AnthropicApi.Usage) nativeUsage;
                pack.cacheCreationInputTokens = toLong(anthropicUsage.cacheCreationInputTokens());
                pack.cacheReadInputTokens = toLong(anthropicUsage.cacheReadInputTokens());
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    private static long toLong(Integer val) {
        // Null becomes 0. Otherwise the int value widens to long.
        return val == null ? 0 : val.intValue();
    }

    /**
     * feature 문자열에 항목을 추가 (중복 방지, 쉼표 구분)
     */
    private static String appendFeatureStr(String current, String feature) {
        // The duplicate test is a substring check on the whole string, not a per-item check. With
        // "vision" present, appending "vision" returns it unchanged, while appending "tool_use"
        // gives "vision,tool_use".
        if (current == null || current.isEmpty()) {
            return feature;
        }
        // 이미 포함되어 있으면 중복 추가 안 함
        if (current.contains(feature)) {
            return current;
        }
        return current + "," + feature;
    }

    /**
     * 예외에서 HTTP status code 추출 (best-effort)
     */
    public static int resolveStatusFromException(Throwable t) {
        // Works on any exception that exposes a getStatusCode() whose result has a value() method.
        // If any step is missing or throws, or value() is not an Integer, the result is 0.
        if (t == null) return 0;
        try {
            Object statusCode = t.getClass().getMethod("getStatusCode").invoke(t);
            if (statusCode == null) return 0;
            // an unknown code such as 529 comes as a class that isn't public
            java.lang.reflect.Method valueMethod = statusCode.getClass().getMethod("value");
            // Without this, reflectively invoking a public method declared on a non-public class
            // would throw IllegalAccessException and fall through to 0.
            valueMethod.setAccessible(true);
            Object value = valueMethod.invoke(statusCode);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }
}
