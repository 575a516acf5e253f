/*
 * When the token-usage switch is on, sums each call's token counts in the interval record of its
 * model and provider. For each pricing entry that names the call's model, it also adds a cost.
 */
package valvadex.springai.counter;

import java.util.Map;

import valvadex.springai.LlmCallLogPack;
import valvadex.springai.WeaveConf;

public class LlmTokenUsageCounterTask extends LlmStatCounterTask {

    public LlmTokenUsageCounterTask() {
        super("llm_token_usage");
    }

    public static synchronized void add(LlmCallLogPack pack) {
        if (!WeaveConf.llm_token_usage_stat_enabled) return;
        Map<String, Object> r = record("llm_token_usage", "model", pack.model, "provider", pack.provider);
        sum(r, "calls", 1);
        sum(r, "inputTokens", pack.inputTokens);
        sum(r, "outputTokens", pack.outputTokens);
        sum(r, "totalTokens", pack.totalTokensCount);
        sum(r, "cachedTokens", pack.cachedTokens);
        sum(r, "reasoningTokens", pack.reasoningTokens);
        sum(r, "cacheCreationInputTokens", pack.cacheCreationInputTokens);
        sum(r, "cacheReadInputTokens", pack.cacheReadInputTokens);
        // llm_model_pricing: model:inputPricePer1M:outputPricePer1M, split by commas
        for (String entry : WeaveConf.llm_model_pricing.split(",")) {
            // Colons are searched from the right, so the model part may itself hold colons. An
            // entry with fewer than two colons leaves in at -1 and is skipped, and in must be
            // above 0, so the model part cannot be empty.
            int out = entry.lastIndexOf(':'), in = entry.lastIndexOf(':', out - 1);
            if (in > 0 && entry.substring(0, in).trim().equals(pack.model)) {
                // Prices are per million tokens: 3 input and 3 output tokens at 3 and 15 give (9 +
                // 45) / 1e6. A price that is not a number throws, which dispatch catches; the sums
                // above are kept.
                double cost = (pack.inputTokens * Double.parseDouble(entry.substring(in + 1, out))
                    + pack.outputTokens * Double.parseDouble(entry.substring(out + 1))) / 1000000.0;
                r.merge("cost", cost, (a, b) -> (Double) a + (Double) b);
            }
        }
    }
}
