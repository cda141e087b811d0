/*
 * Maps a chosen reasoning level to provider-specific fields in a chat completion request body.
 * from turns a stored id back into a constant, falling back to AUTO. body adds reasoning_effort,
 * thinking or enable_thinking depending on provider, model name and the reasoningView setting,
 * plus an optional output token cap.
 */
package studio.privelor.agent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

enum ChatRequestOptions {
    AUTO("auto", "自动"),
    LIGHT("low", "轻量"),
    STANDARD("medium", "标准"),
    DEEP("high", "深入");

    final String id;
    final String label;

    ChatRequestOptions(String id, String label) {
        this.id = id;
        this.label = label;
    }

    static ChatRequestOptions from(String id) {
        for (ChatRequestOptions option : values()) {
            // A null or unknown id matches no constant and yields AUTO.
            if (option.id.equals(id)) return option;
        }
        return AUTO;
    }

    JSONObject body(JSONObject settings, JSONArray messages, boolean reasoningCapable) throws JSONException {
        String model = settings.optString("model");
        String provider = settings.optString("provider");
        JSONObject body = new JSONObject().put("model", model).put("messages", messages);
        boolean reasoningHidden = "off".equals(settings.optString("reasoningView", "auto"));
        // Explicit levels reach only the listed providers, plus OpenAI models starting gpt-5 to
        // gpt-9 or o1 to o9; "gpt-4o" gets no effort field.
        if (this != AUTO && (provider.matches("custom|deepseek|gemini|ollama")
                || "openai".equals(provider) && model.matches("(gpt-[5-9]|o[1-9]).*"))) {
            String effort = id;
            if ("deepseek".equals(provider)) {
                // DeepSeek uses its own scale: LIGHT to low, STANDARD to high, DEEP to max.
                effort = this == STANDARD ? "high" : this == DEEP ? "max" : "low";
            }
            body.put("reasoning_effort", effort);
        } else if (this == AUTO && reasoningCapable && "deepseek".equals(provider)) {
            body.put("thinking", new JSONObject().put("type", reasoningHidden ? "disabled" : "enabled"));
        }
        if (!reasoningHidden && "qwen".equals(provider)
                && model.matches("qwen([34].*|-(plus|turbo)(-latest)?)")) {
            body.put("enable_thinking", true);
        }
        if (!reasoningHidden && ("glm".equals(provider)
                && model.matches("glm-(4\\.[5-9]|[5-9]).*")
                || "kimi".equals(provider)
                && model.matches("kimi-k([3-9]|2\\.[5-9]).*"))) {
            body.put("thinking", new JSONObject().put("type", "enabled"));
        }
        int maxOutput = settings.optInt("maxOutput", 0);
        if (maxOutput > 0) {
            // OpenAI takes the cap as max_completion_tokens, and other providers take max_tokens;
            // 0 or a missing value sends no cap.
            body.put("openai".equals(provider) ? "max_completion_tokens" : "max_tokens", maxOutput);
        }
        return body;
    }
}
