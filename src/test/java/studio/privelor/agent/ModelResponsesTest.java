/*
 * Checks that ModelResponses turns a chat-completions request into the Responses-style body that
 * the local ModelServer receives, and turns the reply back into a chat-completions message. The
 * first call passes no Tokens callback and sends a non-streamed request; the test then reads the
 * body the server saw, and the tool call and reasoning summary that come back. The second call
 * appends that assistant message and a tool result to the same messages array and passes a Tokens
 * callback, so the request is streamed. Both calls share the `open` Cancellation, which never
 * cancels.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class ModelResponsesTest {
    private final ModelServer server = new ModelServer();
    /**
     * A Cancellation that never reports a cancel and ignores the connection it is handed, so both
     * requests always run to the end.
     */
    private final ModelHttpClient.Cancellation open = new ModelHttpClient.Cancellation() {
        public boolean cancelled() { return false; }
        public void connection(HttpURLConnection connection) {}
    };

    /**
     * Runs after each test so the server's port does not outlive the test.
     */
    @After
    public void stop() { server.stop(); }

    @Test
    public void roundTripWithToolCallAndSummary() throws Exception {
        // supported decides from the model id alone whether this path applies; these four ids pin
        // both answers.
        assertTrue(ModelResponses.supported("gpt-5-mini") && ModelResponses.supported("o3"));
        assertFalse(ModelResponses.supported("gpt-4o") || ModelResponses.supported("stub-chat"));
        // start takes the key the server will require and returns the port it bound, which becomes
        // the base URL.
        String base = "http://127.0.0.1:" + server.start("sk-test") + "/v1";
        ModelHttpClient client = new ModelHttpClient();
        // The user turn mixes a text part and an image_url part; the assertions below show that
        // the server answers the "tool: lookup {...}" line with a lookup call carrying that JSON
        // as arguments.
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", "Be brief."))
                .put(new JSONObject().put("role", "user").put("content", new JSONArray()
                        .put(new JSONObject().put("type", "text").put("text", "find\ntool: lookup {\"q\":\"cat\"}"))
                        .put(new JSONObject().put("type", "image_url").put("image_url",
                                new JSONObject().put("url", "https://example.com/cat.png")))));
        JSONArray tools = new JSONArray().put(new JSONObject().put("type", "function").put("function",
                new JSONObject().put("name", "lookup").put("description", "Looks up")
                        .put("parameters", new JSONObject().put("type", "object"))));
        // The body uses chat-completions names (reasoning_effort, max_completion_tokens); the
        // asserts below expect them renamed in what is sent.
        JSONObject body = new JSONObject().put("model", "gpt-5-mini").put("messages", messages)
                .put("tools", tools).put("reasoning_effort", "low").put("max_completion_tokens", 500);

        // JSON: the function call and summary come back in the chat-completions shape.
        JSONObject first = ModelResponses.complete(client, base, "sk-test", body, null, open);
        // lastBody is the translated request as the server parsed it, after complete returned.
        JSONObject sent = server.lastBody();
        // The system message leaves the input list and becomes instructions, so the user turn is
        // input item 0 and its image part, at content index 1, becomes input_image.
        assertEquals("Be brief.", sent.getString("instructions"));
        assertEquals("input_image", sent.getJSONArray("input").getJSONObject(0)
                .getJSONArray("content").getJSONObject(1).getString("type"));
        // Tools are flattened, with name at the top level instead of under function.
        assertEquals("lookup", sent.getJSONArray("tools").getJSONObject(0).getString("name"));
        assertEquals("low", sent.getJSONObject("reasoning").getString("effort"));
        // A summary of "auto" is added even though the body never asked for one.
        assertEquals("auto", sent.getJSONObject("reasoning").getString("summary"));
        assertEquals(500, sent.getInt("max_output_tokens"));
        // With no Tokens callback the request is not streamed.
        assertFalse(sent.getBoolean("stream"));
        // The function call comes back as a chat-style tool_calls entry whose arguments are a JSON
        // string, so it is parsed again to read q.
        JSONObject call = first.getJSONArray("tool_calls").getJSONObject(0);
        assertTrue(call.getString("id").startsWith("call_stub_"));
        assertEquals("lookup", call.getJSONObject("function").getString("name"));
        assertEquals("cat", new JSONObject(call.getJSONObject("function").getString("arguments")).getString("q"));
        assertTrue(ReasoningText.summary(first).contains("low effort"));
        // Token usage is reported under the _nya_usage key.
        assertTrue(first.getJSONObject("_nya_usage").getInt("prompt_tokens") > 0);

        // Streamed: the tool result goes back as function_call_output and text and summary stream.
        messages.put(first.put("role", "assistant")).put(new JSONObject().put("role", "tool")
                .put("tool_call_id", call.getString("id")).put("content", "a small animal"));
        StringBuilder text = new StringBuilder(), summary = new StringBuilder();
        JSONObject second = ModelResponses.complete(client, base, "sk-test", body, new ModelHttpClient.Tokens() {
            public void text(String token) { text.append(token); }
            public void reasoning(String value, boolean isSummary) { if (isSummary) summary.append(value); }
        }, open);
        // Messages are now system, user, assistant and tool; with system moved out, input item 1
        // is the assistant's function call carrying the same call_id and item 2 is the tool
        // result.
        JSONArray input = server.lastBody().getJSONArray("input");
        assertEquals(call.getString("id"), input.getJSONObject(1).getString("call_id"));
        assertEquals("function_call_output", input.getJSONObject(2).getString("type"));
        // Passing a Tokens callback is what turns streaming on.
        assertTrue(server.lastBody().getBoolean("stream"));
        assertTrue(second.getString("content").contains("Tool results:\n- a small animal"));
        // Streamed text tokens concatenate to exactly the final content, and the tokens flagged
        // isSummary to exactly the final summary.
        assertEquals(second.getString("content"), text.toString());
        assertEquals(ReasoningText.summary(second), summary.toString());
        // The reply must carry a summary and no further tool call.
        assertFalse(summary.length() == 0 || second.has("tool_calls"));
        assertTrue(second.getJSONObject("_nya_usage").getInt("completion_tokens") > 0);
    }
}
