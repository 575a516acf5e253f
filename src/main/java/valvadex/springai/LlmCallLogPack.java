/*
 * Holds one call's record as public mutable fields that other code fills in and LlmCallLogSender
 * reads by reflection.
 */
package valvadex.springai;

/**
 * One LLM call's log record.
 */
public class LlmCallLogPack {

    public String provider, operationType, host, model, features, url, error, errorType;
    public String systemMessage, inputMessage, toolResultText, toolPrompt, outputMessage;
    public long startNano, stepId, latency, ttft, txid;
    public long inputTokens, outputTokens, totalTokensCount, cachedTokens, reasoningTokens;
    public long cacheCreationInputTokens, cacheReadInputTokens;
    public int inputChars, outputChars, toolCallCount, httpStatusCode;
    public boolean success, stream;
    public String[] toolCallNames, toolCallArgs;
    /**
     * Gathers streamed output; dispatch copies it into outputMessage when stream is set.
     */
    public StringBuilder outputBuf = new StringBuilder();
}
