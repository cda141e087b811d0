/*
 * Finds the lowest message index from which the newest messages still fit the context window,
 * after reserving the completion limit and the system prompt. Token costs are rough character
 * counts rather than real tokenization, and each attached file is charged by its kind.
 */
package studio.privelor.agent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conservatively selects recent API messages that fit the configured context budget. */
final class ContextBudget {
    static int start(JSONArray messages, String system, int floor, int context,
                     int completion) throws IOException {
        if (messages == null || messages.length() == 0 || context <= 0) return floor;
        // Budget left for history; long arithmetic keeps the subtraction from overflowing.
        // Example: context 8000, completion 2000 and a 400-character ASCII system prompt (100)
        // leave 5900.
        long remaining = (long) context - completion - estimate(system);
        int start = messages.length();
        for (int index = messages.length() - 1; index >= floor; index--) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            JSONArray files = message.optJSONArray("files");
            remaining -= 5L + estimate(message.optString("content"));
            if (files != null) for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) continue;
                remaining -= "text".equals(file.optString("kind"))
                        ? Math.max(32L, file.optLong("size") / 3L) : 1100L;
            }
            // The first message that overdraws the budget ends the walk, so only a contiguous tail
            // is kept; null entries are skipped without moving start.
            if (remaining < 0L) break;
            start = index;
        }
        // Even the newest message does not fit.
        if (start > messages.length() - 1)
            throw new IOException("当前消息和输出上限超过此模型的上下文预算。");
        // A kept tail that begins with an assistant turn drops that turn, unless it sits at floor.
        return start > floor && "assistant".equals(
                messages.optJSONObject(start).optString("role")) ? start + 1 : start;
    }

    private static int estimate(String value) {
        int narrow = 0;
        int wide = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x80) narrow++;
            else wide++;
        }
        // Each non-ASCII char counts as one token and ASCII chars as four per token, rounded up:
        // "hello world" gives (11+3)/4 = 3.
        return wide + (narrow + 3) / 4;
    }
}
