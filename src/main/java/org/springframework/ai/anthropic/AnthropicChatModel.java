/*
 * Wraps the two Anthropic chat entry points, blocking call() and streaming stream(), so that each
 * request gets one LlmCallLogPack when WeaveConf.llm_enabled is true at entry. Each path builds
 * the pack from the prompt, marks the request active in LlmActiveStat, and delegates through
 * OriginMethod.call(). It then fills in latency, tokens, output or error details and hands the
 * pack to LlmCallLogSender.dispatch. The request URL and step id come from the thread's
 * TraceContext, where AnthropicApi's wrapper stores them, so they are read only after the
 * delegated call has run. LlmActiveStat.end is reached on success, on failure and when a stream
 * terminates, which releases what start recorded.
 */
package org.springframework.ai.anthropic;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.LlmActiveStat;
import valvadex.springai.LlmCallLogPack;
import valvadex.springai.LlmCallLogSender;
import valvadex.springai.LlmFeatureUtil;
import valvadex.springai.WeaveConf;

@Weaving
public class AnthropicChatModel {

    /**
     * Blocking path. It returns the delegated ChatResponse unchanged and rethrows any Throwable as
     * it is, so tracking never changes what the caller sees. All tracking work happens only when
     * the flag read at entry is true.
     */
    public ChatResponse call(Prompt prompt) {

        // The flag is read once into a local so that start, dispatch and end stay consistent even
        // if WeaveConf changes mid-call. pack stays null when the flag is false, which is why
        // every later use of pack is guarded by this local.
        boolean llm_enabled = WeaveConf.llm_enabled;
        LlmCallLogPack pack = null;
        long startNano = 0;
        String model = null, provider = null, operationType = null;

        if (llm_enabled) {
            pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
            // resolveModel returns a fixed name. fillFromResponse later overwrites it with the
            // model from the response metadata when that value is non-empty and does not start
            // with a slash.
            pack.model = resolveModel();
            // These keys are copied to locals so that the finally block passes LlmActiveStat.end
            // exactly the values that start received.
            model = pack.model;
            provider = pack.provider;
            operationType = pack.operationType;
            LlmActiveStat.start(model, provider, operationType);
            // Timing begins after prompt parsing and the active-stat update, so latency covers
            // only the delegated call and the response handling.
            startNano = System.nanoTime();
            pack.startNano = startNano;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] call() start model=" + pack.model
                    + " features=" + pack.features + " promptChars=" + pack.inputChars);
            }
        }

        try {
            ChatResponse response = (ChatResponse) OriginMethod.call();

            if (llm_enabled) {
                // After the delegated call, this context may carry the llm_api_url and
                // httpc_stepId that AnthropicApi's wrapper stored during the HTTP request.
                TraceContext tctx = TraceContextManager.getLocalContext();
                if (tctx != null) {
                    if (tctx.llm_api_url != null) {
                        pack.url = tctx.llm_api_url;
                        // The URL is cleared once taken, so a later call on the same trace does
                        // not report this request's URL.
                        tctx.llm_api_url = null;
                    }
                    // Zero means no step id was allocated, and the pack keeps its existing one.
                    if (tctx.httpc_stepId != 0) {
                        pack.stepId = tctx.httpc_stepId;
                    }
                }

                long now = System.nanoTime();
                // Nanoseconds are converted to milliseconds by integer division. For example,
                // 1,234,567,890 ns elapsed gives 1234 ms, and anything under 1 ms gives 0.
                pack.latency = (now - startNano) / 1000000L;

                LlmFeatureUtil.fillFromResponse(pack, response);
                pack.success = true;

                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Anthropic] call() done model=" + pack.model
                        + " latency=" + pack.latency + "ms tokens=" + pack.totalTokensCount
                        + " cacheCreate=" + pack.cacheCreationInputTokens
                        + " cacheRead=" + pack.cacheReadInputTokens);
                }

                LlmCallLogSender.dispatch(pack);
            }
            return response;

        } catch (Throwable t) {
            if (llm_enabled) {
                pack.success = false;
                // Many exceptions carry a null message, so the class name is used instead and
                // error is never null here.
                pack.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
                // isApiError looks only at class-name substrings. Anything else, for example a
                // NullPointerException, is recorded as program_error.
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                // This is 0 when the exception has no usable getStatusCode().
                pack.httpStatusCode = LlmFeatureUtil.resolveStatusFromException(t);

                long now = System.nanoTime();
                pack.latency = (now - startNano) / 1000000L;

                if (WeaveConf.debug_llm_enabled) {
                    Logger.println("LLM", "[Anthropic] call() error model=" + pack.model
                        + " errorType=" + pack.errorType + " httpStatus=" + pack.httpStatusCode
                        + " error=" + pack.error);
                }

                LlmCallLogSender.dispatch(pack);
            }
            // The same Throwable is rethrown, so the caller's exception handling is unaffected by
            // the tracking.
            throw t;

        } finally {
            if (llm_enabled) {
                // This runs after both return and throw. On failure, pack.url holds only what the
                // pack already had, because the context URL is copied only on the success path.
                LlmActiveStat.end(model, provider, operationType, pack.url);
            }
        }
    }

    /**
     * Streaming path. Most tracking lives in operators on the returned Flux, because chunks arrive
     * only when a subscriber drives it. Only a failure while obtaining the Flux itself is recorded
     * synchronously.
     */
    public Flux<ChatResponse> stream(Prompt prompt) {

        boolean llm_enabled = WeaveConf.llm_enabled;
        LlmCallLogPack pack = null;
        long startNano = 0;
        String model = null, provider = null, operationType = null;

        if (llm_enabled) {
            pack = LlmFeatureUtil.buildPack("anthropic", "chat", prompt);
            pack.model = resolveModel();
            pack.stream = true;
            model = pack.model;
            provider = pack.provider;
            operationType = pack.operationType;
            LlmActiveStat.start(model, provider, operationType);
            startNano = System.nanoTime();
            pack.startNano = startNano;

            if (WeaveConf.debug_llm_enabled) {
                Logger.println("LLM", "[Anthropic] stream() start model=" + pack.model
                    + " features=" + pack.features);
            }
        }

        // The lambdas need effectively final copies. fPack is null when tracking is off, but in
        // that case the operators are never attached.
        final LlmCallLogPack fPack = pack;
        final long fStartNano = startNano;
        final String fModel = model, fProvider = provider, fOperationType = operationType;

        // The context is captured at assembly, so the callbacks use this trace's context whichever
        // thread ends up delivering the chunks.
        final TraceContext tctx = llm_enabled ? TraceContextManager.getLocalContext() : null;

        Flux<ChatResponse> flux;
        try {
            flux = (Flux<ChatResponse>) OriginMethod.call();
        } catch (Throwable t) {
            if (llm_enabled) {
                pack.success = false;
                pack.error = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
                pack.errorType = isApiError(t) ? "api_error" : "program_error";
                pack.httpStatusCode = LlmFeatureUtil.resolveStatusFromException(t);
                pack.latency = (System.nanoTime() - startNano) / 1000000L;
                LlmCallLogSender.dispatch(pack);
                // A synchronous failure produces no Flux, so no operator will ever run. The pack
                // is dispatched and the active stat ended here instead.
                LlmActiveStat.end(model, provider, operationType, pack.url);
            }
            throw t;
        }

        if (!llm_enabled) {
            // With tracking off, the Flux is returned untouched, with no extra operators.
            return flux;
        }

        return flux
            .doOnNext(response -> {
                // Each callback body catches Throwable, so a tracking failure can never error or
                // cancel the user's stream.
                try {
                    if (tctx != null) {
                        // The URL is taken from the first chunk that finds it in the context and
                        // is then cleared there.
                        if (fPack.url == null && tctx.llm_api_url != null) {
                            fPack.url = tctx.llm_api_url;
                            tctx.llm_api_url = null;
                        }
                        // The step id is re-checked on every chunk. The pack takes the context's
                        // current non-zero id whenever it differs from the stored one.
                        if (tctx.httpc_stepId != 0 && fPack.stepId != tctx.httpc_stepId) {
                            fPack.stepId = tctx.httpc_stepId;
                            if (WeaveConf.debug_llm_enabled) {
                                Logger.println("LLM", "[Anthropic] stream() stepId linked=" + fPack.stepId);
                            }
                        }
                    }
                    // ttft stays 0 until the first chunk with non-empty text. For example, a first
                    // text chunk 850,000,000 ns after start sets ttft to 850. A real delay under 1
                    // ms also yields 0, so in that case the next text chunk would set ttft again.
                    if (fPack.ttft == 0 && LlmFeatureUtil.hasContent(response)) {
                        long now = System.nanoTime();
                        fPack.ttft = (now - fStartNano) / 1000000L;

                        if (WeaveConf.debug_llm_enabled) {
                            Logger.println("LLM", "[Anthropic] stream() first token model=" + fPack.model
                                + " ttft=" + fPack.ttft + "ms");
                        }
                    }

                    // This appends the chunk's text and replaces token usage whenever the chunk
                    // carries a positive total.
                    LlmFeatureUtil.accumulateChunk(fPack, response);
                } catch (Throwable t) {
                    // ignore
                }
            })
            .doOnError(error -> {
                try {
                    // For an error, doOnError both dispatches the pack and ends the active stat.
                    // That is why doFinally skips the ON_ERROR signal and nothing is recorded
                    // twice.
                    fPack.success = false;
                    fPack.error = error.getMessage() != null ? error.getMessage()
                        : error.getClass().getName();
                    fPack.errorType = isApiError(error) ? "api_error" : "program_error";
                    fPack.httpStatusCode = LlmFeatureUtil.resolveStatusFromException(error);
                    long now = System.nanoTime();
                    fPack.latency = (now - fStartNano) / 1000000L;

                    if (WeaveConf.debug_llm_enabled) {
                        Logger.println("LLM", "[Anthropic] stream() error model=" + fPack.model
                            + " errorType=" + fPack.errorType
                            + " httpStatus=" + fPack.httpStatusCode + " error=" + fPack.error);
                    }

                    LlmCallLogSender.dispatch(fPack);
                    LlmActiveStat.end(fModel, fProvider, fOperationType, fPack.url);
                } catch (Throwable t) {
                    // ignore
                }
            })
            .doFinally(signalType -> {
                try {
                    // This covers ON_COMPLETE and CANCEL. A subscriber that cancels early is also
                    // recorded as success, with latency measured up to the cancellation.
                    if (signalType != SignalType.ON_ERROR) {
                        long now = System.nanoTime();
                        // Stream latency spans from the start of stream() to termination, so it
                        // includes the delivery of every chunk.
                        fPack.latency = (now - fStartNano) / 1000000L;
                        fPack.success = true;

                        if (WeaveConf.debug_llm_enabled) {
                            Logger.println("LLM", "[Anthropic] stream() done model=" + fPack.model
                                + " latency=" + fPack.latency + "ms ttft=" + fPack.ttft
                                + "ms tokens=" + fPack.totalTokensCount
                                + " cacheCreate=" + fPack.cacheCreationInputTokens
                                + " cacheRead=" + fPack.cacheReadInputTokens
                                + " signal=" + signalType);
                        }

                        LlmCallLogSender.dispatch(fPack);
                        LlmActiveStat.end(fModel, fProvider, fOperationType, fPack.url);
                    }
                } catch (Throwable t) {
                    // ignore
                }
            });
    }

    /**
     * Returns a fixed name that LlmFeatureUtil replaces with the response's model when one is
     * reported.
     */
    private String resolveModel() {
        return "anthropic-model";
    }

    /**
     * Only the exception's own class name is checked, not its causes. For example,
     * WebClientResponseException contains WebClientResponse and yields true. A null Throwable
     * yields false.
     */
    private static boolean isApiError(Throwable t) {
        if (t == null) return false;
        String name = t.getClass().getName();
        return name.contains("HttpClientError") || name.contains("HttpServerError")
            || name.contains("RestClient") || name.contains("WebClientResponse")
            || name.contains("AnthropicApi");
    }
}
