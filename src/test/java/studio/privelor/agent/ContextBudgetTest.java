/*
 * Checks ContextBudget.start(messages, system prompt, floor, context limit, output reserve), which
 * returns the index of the oldest message to send so that the newest messages plus the system
 * prompt fit in limit minus reserve. Each chat message costs 6 tokens, so the expected indexes
 * follow from dividing the remaining room by 6. The window never starts on an assistant reply
 * unless that reply is at the floor, and if even the newest message cannot fit, start throws an
 * IOException.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContextBudgetTest {
    /** Five messages, user first, each "abcd": 5 + 1 estimated tokens. */
    private static JSONArray chat() throws Exception {
        JSONArray messages = new JSONArray();
        for (int i = 0; i < 5; i++)
            messages.put(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant").put("content", "abcd"));
        return messages;
    }

    @Test
    public void keepsTheNewestMessagesThatFitFromFloor() throws Exception {
        // With room for everything, with null messages, or with a zero limit, start returns the
        // floor unchanged.
        assertEquals(0, ContextBudget.start(chat(), "", 0, 1000, 100));
        assertEquals(2, ContextBudget.start(null, "", 2, 10, 5));
        assertEquals(1, ContextBudget.start(chat(), "", 1, 0, 5));
        // 20 tokens left: three messages fit.
        assertEquals(2, ContextBudget.start(chat(), "", 0, 100, 80));
        // 24 left: four fit, but the window would open with a reply, so it starts one later.
        assertEquals(2, ContextBudget.start(chat(), "", 0, 100, 76));
        // A reply at floor itself is kept.
        assertEquals(1, ContextBudget.start(chat(), "", 1, 1000, 100));
        // The system prompt counts: four wide chars are 4 tokens; ASCII is a quarter, rounded up.
        assertEquals(4, ContextBudget.start(chat(), "系统提示", 0, 100, 76 + 8));
        // "abcde" costs ceil(5/4) = 2; 26 - 2 = 24 fits four messages from index 1, which is a
        // reply, so the start moves to 2.
        assertEquals(2, ContextBudget.start(chat(), "abcde", 0, 100, 74));
        // Text files cost a third of their size (at least 32), other files 1,100: the last
        // message costs 6 + 100 + 32, then 1,100 more.
        JSONArray files = chat();
        files.getJSONObject(4).put("files", new JSONArray()
                .put(new JSONObject().put("kind", "text").put("size", 300))
                .put(new JSONObject().put("kind", "text").put("size", 3)));
        // 144 tokens of room hold the 138-token last message plus one more, so the start would be
        // 3; that is a reply, so it is 4.
        assertEquals(4, ContextBudget.start(files, "", 0, 250, 106));
        // 153 tokens hold 138 + 6 + 6 = 150, but a third 6 would make 156, so the start is 2.
        assertEquals(2, ContextBudget.start(files, "", 0, 250, 97));
        files.getJSONObject(4).getJSONArray("files").put(new JSONObject().put("kind", "image"));
        // With the image, the last message costs 1,238; 1,244 of room adds one more message from
        // index 3, which is a reply, so the start is 4.
        assertEquals(4, ContextBudget.start(files, "", 0, 1350, 106));
    }

    @Test
    public void refusesWhenTheNewestMessageDoesNotFit() throws Exception {
        // Both pairs leave 5 tokens, one short of the newest message's 6.
        for (int[] limits : new int[][]{{105, 100}, {1000, 995}}) {
            try {
                ContextBudget.start(chat(), "", 0, limits[0], limits[1]);
                fail("accepted " + limits[0]);
            } catch (IOException expected) {
                assertEquals("当前消息和输出上限超过此模型的上下文预算。", expected.getMessage());
            }
        }
        try {
            // 400 ASCII characters cost 100 tokens, which leaves 5 of the 105 and is not enough
            // for a 6-token message.
            ContextBudget.start(chat(), "x".repeat(400), 0, 200, 95);
            fail("accepted a long system prompt");
        } catch (IOException expected) { }
    }
}
