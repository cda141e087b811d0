/*
 * Checks that ReasoningText.raw prefers reasoning_content and falls back to reasoning, while
 * summary reads only reasoning_summary, and that missing or non-string values come back as an
 * empty string.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReasoningTextTest {
    @Test
    public void picksTheReasoningField() throws Exception {
        JSONObject both = new JSONObject().put("reasoning_content", "raw").put("reasoning", "other")
                .put("reasoning_summary", "short");
        assertEquals("raw", ReasoningText.raw(both));
        assertEquals("short", ReasoningText.summary(both));
        // reasoning is the fallback name; absent or non-string fields give "".
        assertEquals("other", ReasoningText.raw(new JSONObject().put("reasoning", "other")));
        // A number and an object, where strings are expected.
        JSONObject odd = new JSONObject().put("reasoning_content", 5).put("reasoning_summary",
                new JSONObject());
        assertEquals("", ReasoningText.raw(odd));
        assertEquals("", ReasoningText.summary(odd));
        // summary does not fall back to reasoning.
        assertEquals("", ReasoningText.summary(new JSONObject().put("reasoning", "x")));
    }
}
