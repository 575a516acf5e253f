/*
 * Wraps the HTTP-level Anthropic calls to do two things: record each call as an outbound HTTP step
 * of the current trace, and leave the request URL and step id in the thread's TraceContext for the
 * chat-model wrapper's log pack. The blocking method opens and closes the HTTP step around the
 * delegated call. The streaming method allocates the step id at once, but opens the step only when
 * the returned Flux is subscribed, and closes it on error or termination. is_llm_call is set on
 * the context while a tracked call is in flight and cleared afterwards.
 */
package org.springframework.ai.anthropic.api;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;
import reactor.core.publisher.SignalType;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class AnthropicApi {

    public static final String DEFAULT_BASE_URL = "https://api.anthropic.com";

    private String baseUrl;
    private String completionsPath;

    public ResponseEntity chatCompletionEntity(ChatCompletionRequest chatRequest, HttpHeaders additionalHttpHeaders) {
        TraceContext tctx = TraceContextManager.getLocalContext();
        if (tctx != null) {
            // This is set before any step setup and cleared in finally, so it holds only while
            // this request is running.
            tctx.is_llm_call = true;
        }
        HttpcContext httpcCtx = null;
        String fullUrl = buildUrl(resolveBaseUrl(), completionsPath);
        if (tctx != null) {
            // A failure while starting the step is swallowed. httpcCtx then stays null, and both
            // end calls below are skipped.
            try {
                HttpCallSpec spec = new HttpCallSpec();
                spec.driver = "LLM API";
                spec.url = fullUrl;
                spec.stepId = TraceContext.getNextCallerStepId();
                // The id is also stored in the context, so the chat-model wrapper can link its log
                // pack to this HTTP step.
                tctx.httpc_stepId = spec.stepId;
                httpcCtx = TxHttpC.startHttpCall(spec);
            } catch (Throwable t) {
                // ignore
            }
            // The URL is recorded even when starting the step failed.
            tctx.llm_api_url = fullUrl;
        }
        try {
            ResponseEntity result = (ResponseEntity) OriginMethod.call();
            if (httpcCtx != null) {
                // Any normal return is recorded as status 200. The ResponseEntity's actual status
                // is not read.
                TxHttpC.endHttpc(httpcCtx, 200, null, null);
            }
            return result;
        } catch (Throwable t) {
            if (httpcCtx != null) {
                // Status 0 together with the Throwable marks the step as failed.
                TxHttpC.endHttpc(httpcCtx, 0, null, t);
            }
            throw t;
        } finally {
            if (tctx != null) {
                tctx.is_llm_call = false;
            }
        }
    }

    /**
     * The URL and step id are stored in the context before the delegated call returns, so the
     * chat-model wrapper sees them at assembly. The HTTP step itself opens per subscription,
     * inside Flux.defer.
     */
    public Flux chatCompletionStream(ChatCompletionRequest chatRequest, HttpHeaders additionalHttpHeaders) {
        final String fullUrl = buildUrl(resolveBaseUrl(), completionsPath);
        TraceContext tctx = TraceContextManager.getLocalContext();
        long allocatedStepId = 0;
        if (tctx != null) {
            tctx.llm_api_url = fullUrl;
            allocatedStepId = TraceContext.getNextCallerStepId();
            tctx.httpc_stepId = allocatedStepId;
        }

        Flux chatCompletion = (Flux) OriginMethod.call();

        final long finalStepId = allocatedStepId;
        // defer runs its supplier on each subscription. A resubscription therefore opens a new
        // HTTP step that reuses the same step id.
        return Flux.defer(() -> {
            TraceContext deferredTctx = TraceContextManager.getLocalContext();
            // A one-element array gives the lambdas a mutable slot for the step context, since
            // captured locals must be effectively final.
            Object[] httpcCtxHolder = new Object[]{null};
            if (deferredTctx != null) {
                deferredTctx.is_llm_call = true;
                try {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "LLM API";
                    spec.url = fullUrl;
                    spec.stepId = finalStepId;
                    httpcCtxHolder[0] = TxHttpC.startHttpCall(spec);
                } catch (Throwable t) {
                    // ignore
                }
            }
            return chatCompletion
                .doOnError(e -> {
                    if (httpcCtxHolder[0] != null) {
                        TxHttpC.endHttpc(httpcCtxHolder[0], 0, null, (Throwable) e);
                        // Nulling the slot marks the step as ended, so doFinally does not end it a
                        // second time.
                        httpcCtxHolder[0] = null;
                    }
                })
                .doFinally(signal -> {
                    if (deferredTctx != null) {
                        deferredTctx.is_llm_call = false;
                    }
                    if (httpcCtxHolder[0] != null) {
                        if (signal != SignalType.ON_ERROR) {
                            // Both completion and cancellation close the step with status 200.
                            TxHttpC.endHttpc(httpcCtxHolder[0], 200, null, null);
                        }
                        // ON_ERROR: doOnError에서 이미 처리됨
                    }
                });
        });
    }

    private String resolveBaseUrl() {
        // Falls back to DEFAULT_BASE_URL when baseUrl is null or empty.
        return (baseUrl != null && baseUrl.length() > 0) ? baseUrl : DEFAULT_BASE_URL;
    }

    private static String buildUrl(String baseUrl, String path) {
        if (baseUrl == null || path == null) {
            return "api.anthropic.com/v1/messages";
        }
        String host = baseUrl;
        if (host.contains("://")) {
            host = host.substring(host.indexOf("://") + 3);
        }
        return host + path;
    }

    // SkipLoad로 위빙 제외
    @SkipLoad
    public static class Usage {
        /**
         * Both accessors return null here, and LlmFeatureUtil.toLong turns that into 0 for the
         * cache token fields.
         */
        public Integer cacheCreationInputTokens() { return null; }
        public Integer cacheReadInputTokens() { return null; }
    }

    @SkipLoad
    public static class ChatCompletionRequest {}
}
