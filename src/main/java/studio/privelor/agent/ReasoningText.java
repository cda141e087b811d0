/*
 * Reads reasoning strings out of a chat message or streamed delta JSON object, returning ""
 * instead of null so callers can test with isEmpty alone.
 */
package studio.privelor.agent;

import org.json.JSONObject;

/**
 * Reads reasoning text from a chat message or a streamed delta. Each value is "" when the field is
 * absent or not a string.
 */
final class ReasoningText {
    private ReasoningText() {}

    /**
     * The provider's summary of its reasoning, as ModelHttpClient.stream and ModelResponses write
     * it.
     */
    static String summary(JSONObject message) {
        return string(message, "reasoning_summary");
    }

    /**
     * Raw reasoning: reasoning_content, or reasoning where a provider names it so.
     */
    static String raw(JSONObject message) {
        String value = string(message, "reasoning_content");
        // An empty reasoning_content counts as absent, so the reasoning key is tried next.
        return value.isEmpty() ? string(message, "reasoning") : value;
    }

    private static String string(JSONObject message, String key) {
        // opt gives null for a missing key and instanceof is false for null, so missing and
        // non-string values both become "".
        return message.opt(key) instanceof String value ? value : "";
    }
}
