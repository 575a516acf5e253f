/*
 * Checks LlmFeatureUtil on hand-built Spring AI objects. It tests buildPack reading a prompt into
 * a pack, fillFromResponse reading the model, token counts and tool calls from a response, and
 * resolveStatusFromException turning an exception into an HTTP status or 0.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.ResponseFormat;
import org.springframework.ai.tool.function.FunctionToolCallback;
import org.springframework.http.HttpStatusCode;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.client.HttpServerErrorException;

class LlmFeatureUtilTest {

    @Test
    void buildPackReadsThePrompt() {
        // The options carry one tool, a JSON object response format and web search options, so the
        // pack gets a tool prompt and feature names.
        OpenAiChatOptions options = OpenAiChatOptions.builder()
            .toolCallbacks(FunctionToolCallback.builder("weather", (String city) -> "sunny")
                .description("Weather of a city").inputType(String.class).build())
            .responseFormat(ResponseFormat.builder().type(ResponseFormat.Type.JSON_OBJECT).build())
            .webSearchOptions(new OpenAiApi.ChatCompletionRequest.WebSearchOptions(null, null))
            .build();
        // The prompt holds a system text, a user text with a PNG image and a PDF, and a tool
        // response.
        Prompt prompt = new Prompt(List.of(new SystemMessage("Be brief"),
            UserMessage.builder().text("Compare").media(
                new Media(MimeTypeUtils.IMAGE_PNG, URI.create("https://example.com/a.png")),
                new Media(MimeType.valueOf("application/pdf"), URI.create("https://example.com/b.pdf"))).build(),
            ToolResponseMessage.builder().responses(List.of(
                new ToolResponseMessage.ToolResponse("1", "weather", "sunny"))).build()), options);

        LlmCallLogPack pack = LlmFeatureUtil.buildPack("openai", "chat", prompt);

        assertEquals("Be brief", pack.systemMessage);
        assertEquals("Compare", pack.inputMessage);
        // 15 is the length of "Be brief" (8) plus "Compare" (7), so the tool response text is not
        // counted.
        assertEquals(15, pack.inputChars);
        // Features come as one comma-separated string in this order.
        assertEquals("vision,document,structured_output,websearch", pack.features);
        // The tool result is its tool name in brackets, a newline, then the text.
        assertEquals("[weather]\nsunny", pack.toolResultText);
        // Only the prefix is checked, because the input schema JSON follows it.
        assertTrue(pack.toolPrompt.startsWith("Function: weather\nDescription: Weather of a city\nInput Schema: {"));
    }

    @Test
    void fillFromResponseReadsTokensAndToolCalls() {
        // The native usage details carry 4 cached prompt tokens and 2 reasoning tokens; the
        // DefaultUsage around them gives 10 input, 5 output and 15 total.
        OpenAiApi.Usage usage = new OpenAiApi.Usage(5, 10, 15, new OpenAiApi.Usage.PromptTokensDetails(null, 4),
            new OpenAiApi.Usage.CompletionTokenDetails(2, null, null, null));
        // An empty text with two tool calls, one of them named computer.
        AssistantMessage output = AssistantMessage.builder().content("").toolCalls(List.of(
            new AssistantMessage.ToolCall("1", "function", "weather", "{\"city\":\"Oslo\"}"),
            new AssistantMessage.ToolCall("2", "function", "computer", "{}"))).build();
        ChatResponse response = new ChatResponse(List.of(new Generation(output)), ChatResponseMetadata.builder()
            .model("gpt-example").usage(new DefaultUsage(10, 5, 15, usage)).build());
        LlmCallLogPack pack = new LlmCallLogPack();

        LlmFeatureUtil.fillFromResponse(pack, response);

        assertEquals("gpt-example", pack.model);
        // Cached and reasoning counts are expected from the native details, and the other three
        // from DefaultUsage.
        assertEquals(List.of(10L, 5L, 15L, 4L, 2L), List.of(pack.inputTokens, pack.outputTokens,
            pack.totalTokensCount, pack.cachedTokens, pack.reasoningTokens));
        assertEquals(2, pack.toolCallCount);
        assertArrayEquals(new String[] {"weather", "computer"}, pack.toolCallNames);
        assertEquals("{\"city\":\"Oslo\"}", pack.toolCallArgs[0]);
        // Both features are expected, with computer_use first.
        assertEquals("computer_use,tool_use", pack.features);
    }

    @Test
    void statusOfAnException() {
        // The status comes from the HTTP exception's code, here 529.
        assertEquals(529, LlmFeatureUtil.resolveStatusFromException(
            new HttpServerErrorException(HttpStatusCode.valueOf(529), "overloaded")));
        // An exception without an HTTP status gives 0.
        assertEquals(0, LlmFeatureUtil.resolveStatusFromException(new IllegalStateException()));
    }
}
