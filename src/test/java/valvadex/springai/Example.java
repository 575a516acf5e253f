/*
 * Runs a traced chat call, a stream and a failing call without a network. First, bind gives the
 * woven model and API methods bodies that play Spring AI and a server answering with the user text
 * reversed. The static sent field carries each prompt from prompt() to the server bodies, so the
 * prompt must be built before the call that reads it. The closing counter run sends the interval's
 * statistics. LlmTracingTest reuses bind and prompt.
 */
package valvadex.springai;

import java.net.URI;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.anthropic.api.AnthropicApi;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.client.HttpClientErrorException;

import reactor.core.publisher.Flux;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.trace.TraceContextManager;

/**
 * The example: it plays the agent's and Spring AI's part around the woven classes, and the
 * Anthropic server's, which answers with the user's text reversed and word counts as token counts.
 */
public class Example {

    // The prompt that the application sent last: the server stand-in answers from it.
    static Prompt sent;

    public static void main(String[] args) {
        // The arguments, joined by spaces, become the user text; with no arguments a fixed
        // sentence is used.
        String text = args.length > 0 ? String.join(" ", args) : "Trace this call for me";
        // bind comes first, so that the model calls below run these bodies.
        bind();
        TraceContextManager.start();
        AnthropicChatModel model = new AnthropicChatModel();
        Media picture = new Media(MimeTypeUtils.IMAGE_PNG, URI.create("https://example.com/picture.png"));
        System.out.println("call: " + model.call(prompt(text, picture)).getResult().getOutput().getText());
        System.out.println("stream: " + model.stream(prompt(text))
            .map(r -> r.getResult().getOutput().getText()).collectList().block());
        try {
            // An empty text makes the server body throw a 400 client error, which the call passes
            // on.
            model.call(prompt(""));
        } catch (HttpClientErrorException e) {
            System.out.println("call with an empty text: " + e.getMessage());
        }
        TraceContextManager.end();
        // Runs the counters once, so the interval's statistics are sent.
        CountCollector.getInstance().process();
    }

    static Prompt prompt(String text, Media... media) {
        // Assigns and returns in one step, so the server bodies read the prompt built last.
        return sent = new Prompt(UserMessage.builder().text(text).media(media).build());
    }

    static void bind() {
        AnthropicApi api = new AnthropicApi();
        // Spring AI's bodies: the chat model calls its AnthropicApi
        OriginMethod.bind(AnthropicChatModel.class, "call", () -> api.chatCompletionEntity(null, null).getBody());
        OriginMethod.bind(AnthropicChatModel.class, "stream", () -> api.chatCompletionStream(null, null));
        // The Anthropic server
        OriginMethod.bind(AnthropicApi.class, "chatCompletionEntity", () -> {
            String text = userText();
            return ResponseEntity.ok(answer(new StringBuilder(text).reverse().toString(), words(text)));
        });
        // defer reads the prompt only at subscription, and a throw from userText reaches the
        // subscriber as an error signal instead of escaping stream().
        OriginMethod.bind(AnthropicApi.class, "chatCompletionStream", () -> Flux.defer(() -> {
            String text = userText(), reply = new StringBuilder(text).reverse().toString();
            // Only the second chunk carries usage, because -1 leaves the first without it. "one
            // two" gives "owt eno", cut at 3 into "owt" and " eno". Each chunk waits 5 ms, so the
            // first token takes at least 5 ms.
            int half = reply.length() / 2;
            // each chunk takes the server a moment
            return Flux.just(answer(reply.substring(0, half), -1), answer(reply.substring(half), words(text)))
                .doOnNext(chunk -> LockSupport.parkNanos(5000000L));
        }));
    }

    private static String userText() {
        String text = sent.getUserMessage().getText();
        if (text.isEmpty()) {
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "empty user text");
        }
        return text;
    }

    private static int words(String text) {
        // Counts whitespace-separated words, ignoring outer spaces: " a  b " gives 2.
        return text.trim().split("\\s+").length;
    }

    // A reply, with usage where tokens >= 0
    private static ChatResponse answer(String text, int tokens) {
        ChatResponseMetadata.Builder metadata = ChatResponseMetadata.builder().model("claude-example");
        if (tokens >= 0) {
            // Input and output counts are both the word count.
            metadata.usage(new DefaultUsage(tokens, tokens));
        }
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))), metadata.build());
    }
}
