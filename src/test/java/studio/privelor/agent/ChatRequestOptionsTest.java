/*
 * Checks which extra fields ChatRequestOptions.body adds to a chat request body, given an effort
 * level, a provider id, a model name, a reasoning view, an output cap and a boolean flag. Each
 * assertion goes through extras, which builds the settings object, strips the model and messages
 * that every body carries, and returns the rest as a short string. The three tests cover how
 * effort becomes reasoning_effort per provider, the "deepseek" levels and thinking switch, and the
 * per-model thinking fields and output-cap names.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRequestOptionsTest {
    /** The body's extra fields (beyond model and messages), as compact JSON. */
    private static String extras(ChatRequestOptions option, String provider, String model,
                                 String view, int maxOutput, boolean capable) throws Exception {
        // The keys written here are the ones body reads from settings; the flag goes in as body's
        // last argument unchanged.
        JSONObject settings = new JSONObject().put("provider", provider).put("model", model)
                .put("reasoningView", view).put("maxOutput", maxOutput);
        JSONObject body = option.body(settings, new JSONArray(), capable);
        // Checks that the body carries the requested model, then removes it so only the extra
        // fields are left in the string.
        assertEquals(model, body.remove("model"));
        body.remove("messages");
        // Double quotes become single so expectations need no escaping; every expected string has
        // at most one top-level key, so key order never matters.
        return body.toString().replace('"', '\'');
    }

    @Test
    public void reasoningEffortPerProvider() throws Exception {
        // An unknown name falls back to AUTO, while "high" selects DEEP.
        assertEquals(ChatRequestOptions.AUTO, ChatRequestOptions.from("bogus"));
        assertEquals(ChatRequestOptions.DEEP, ChatRequestOptions.from("high"));
        ChatRequestOptions deep = ChatRequestOptions.DEEP, light = ChatRequestOptions.LIGHT;
        for (String provider : new String[]{"custom", "gemini", "ollama"})
            assertEquals("{'reasoning_effort':'high'}", extras(deep, provider, "m", "auto", 0, true));
        assertEquals("{'reasoning_effort':'low'}", extras(light, "custom", "m", "off", 0, false));
        // AUTO with view "auto" adds nothing for a generic provider.
        assertEquals("{}", extras(ChatRequestOptions.AUTO, "custom", "m", "auto", 0, true));
        // OpenAI: only gpt-5+ and o-series take an effort.
        for (String model : new String[]{"gpt-5", "gpt-5-mini", "o3", "o4-mini"})
            assertEquals("{'reasoning_effort':'medium'}",
                    extras(ChatRequestOptions.STANDARD, "openai", model, "auto", 0, true));
        // "omni" shows that a leading o alone does not earn an effort; only gpt-5 and o-series
        // names do.
        for (String model : new String[]{"gpt-4o", "gpt-4.1", "omni"})
            assertEquals("{}", extras(deep, "openai", model, "auto", 0, true));
        // Kimi, Qwen and GLM never get reasoning_effort.
        for (String provider : new String[]{"kimi", "qwen", "glm"})
            assertFalse(extras(deep, provider, "m", "auto", 0, true).contains("reasoning_effort"));
    }

    @Test
    public void deepSeekLevelsAndThinking() throws Exception {
        // For "deepseek" each level sits one step higher than elsewhere: LIGHT is low, STANDARD
        // high and DEEP max, against medium for STANDARD on "openai".
        assertEquals("{'reasoning_effort':'low'}", extras(ChatRequestOptions.LIGHT, "deepseek", "deepseek-chat", "auto", 0, true));
        assertEquals("{'reasoning_effort':'high'}", extras(ChatRequestOptions.STANDARD, "deepseek", "deepseek-chat", "auto", 0, true));
        assertEquals("{'reasoning_effort':'max'}", extras(ChatRequestOptions.DEEP, "deepseek", "deepseek-chat", "auto", 0, true));
        ChatRequestOptions auto = ChatRequestOptions.AUTO;
        // Under AUTO the view decides: "trace" turns thinking on, "off" turns it off, and "auto"
        // with the flag false sends nothing.
        assertEquals("{'thinking':{'type':'enabled'}}", extras(auto, "deepseek", "deepseek-chat", "trace", 0, true));
        assertEquals("{'thinking':{'type':'disabled'}}", extras(auto, "deepseek", "deepseek-chat", "off", 0, true));
        assertEquals("{}", extras(auto, "deepseek", "deepseek-chat", "auto", 0, false));
    }

    @Test
    public void thinkingSwitchesAndOutputCap() throws Exception {
        ChatRequestOptions auto = ChatRequestOptions.AUTO;
        // For "qwen", these models get enable_thinking even with the flag false, "qwen-max" and
        // "qwen-flash" get nothing, and view "off" removes it.
        for (String model : new String[]{"qwen3-max", "qwen-plus", "qwen-turbo-latest"})
            assertEquals(model, "{'enable_thinking':true}", extras(auto, "qwen", model, "auto", 0, false));
        for (String model : new String[]{"qwen-max", "qwen-flash"})
            assertEquals(model, "{}", extras(auto, "qwen", model, "auto", 0, false));
        assertEquals("{}", extras(auto, "qwen", "qwen3-max", "off", 0, false));
        for (String[] on : new String[][]{{"glm", "glm-4.6"}, {"glm", "glm-5"}, {"kimi", "kimi-k2.5"}, {"kimi", "kimi-k3"}})
            assertEquals(on[1], "{'thinking':{'type':'enabled'}}", extras(auto, on[0], on[1], "summary", 0, false));
        // The same "glm-4.6" name under "custom" gets nothing, so the provider id matters as well
        // as the model name.
        for (String[] off : new String[][]{{"glm", "glm-4-plus"}, {"kimi", "kimi-k2-0905-preview"}, {"custom", "glm-4.6"}})
            assertEquals(off[1], "{}", extras(auto, off[0], off[1], "auto", 0, false));
        assertEquals("{}", extras(auto, "glm", "glm-4.6", "off", 0, false));
        // Output cap: openai takes max_completion_tokens; zero or negative sends none.
        assertEquals("{'max_completion_tokens':4096}", extras(auto, "openai", "gpt-4o", "auto", 4096, false));
        assertEquals("{'max_tokens':4096}", extras(auto, "custom", "m", "auto", 4096, false));
        // A negative cap, like zero, adds no token field at all.
        assertEquals("{}", extras(auto, "custom", "m", "auto", -5, false));
    }
}
