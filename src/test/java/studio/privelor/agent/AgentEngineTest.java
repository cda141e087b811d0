/*
 * Runs AgentEngine jobs end to end and checks both the job snapshots and the chat-completion
 * bodies that Stubs.model recorded. setUp resets process state through AppDriver.fresh, gets a new
 * engine, saves a default model profile at Stubs.modelBase, and clears recorded traffic so counts
 * cover only this test. Each test starts jobs through start, polls engine.snapshots with until or
 * finished, and then reads requests or calls. The tests cover reasoning views and titles,
 * tool-call caps, MCP approvals and cancel, and context compaction and budgets.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.privelor.stubs.Stubs;

/** AgentEngine's jobs through start / answer / cancel / snapshots against the model and MCP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AgentEngineTest {
    private AgentEngine engine;
    /**
     * Counter for job ids job1, job2 and so on. Ids must differ within a test because until
     * matches snapshots by id, and earlier jobs stay in the snapshots until clearJobs.
     */
    private int jobs;

    @Before
    public void setUp() throws Exception {
        // This must run before AgentEngine.get, so that get builds a new engine on this test's
        // application instead of returning an earlier test's singleton.
        AppDriver.fresh();
        engine = AgentEngine.get(RuntimeEnvironment.getApplication());
        // Tests that need another model, reasoning view or limits call profile again, which
        // replaces this default.
        profile("stub-chat", "auto", 0, 0);
        engine.config.saveExecution("", 12, true, false);
        // Clearing comes after the profile is saved, so requests() and calls() only see traffic
        // that this test's jobs cause.
        Stubs.model.clear();
        Stubs.mcp.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Jobs still waiting on approvals or the model end with the test.
        engine.clearJobs();
    }

    private void profile(String model, String view, int context, int output) throws Exception {
        // maxContext and maxOutput set the token budget that longChatsAreCompactedOrCutToTheBudget
        // relies on.
        engine.config.saveProfile(new JSONObject().put("provider", "custom")
                .put("baseUrl", Stubs.modelBase()).put("model", model).put("apiKey", Stubs.MODEL_KEY)
                .put("reasoningView", view).put("maxContext", context).put("maxOutput", output), true);
    }

    private static JSONArray history(String... texts) throws Exception {
        JSONArray out = new JSONArray();
        // Roles alternate starting with user, so an odd count ends on a user message. For example,
        // 25 texts give 13 user and 12 assistant messages, the last being user m24.
        for (int i = 0; i < texts.length; i++)
            out.put(new JSONObject().put("role", i % 2 == 0 ? "user" : "assistant").put("content", texts[i]));
        return out;
    }

    private String start(JSONObject request, String... texts) throws Exception {
        // Fills id, cid and messages into the caller's request object in place, and returns
        // engine.start's result, which the tests use as the job id.
        return engine.start(request.put("id", "job" + ++jobs).put("cid", "c").put("messages", history(texts)));
    }

    private JSONObject until(String id, Predicate<JSONObject> condition) throws Exception {
        // Polls every 20 ms for up to 20 s of wall time and returns the first matching snapshot.
        // fail throws, so the null return is never reached.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            JSONArray all = engine.snapshots();
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).optString("id").equals(id) && condition.test(all.getJSONObject(i)))
                    return all.getJSONObject(i);
            Thread.sleep(20);
        }
        fail("job " + id + " did not reach the state");
        return null;
    }

    private JSONObject finished(String id) throws Exception {
        // A job waiting on an approval counts as unfinished even if its status is no longer
        // running.
        return until(id, s -> !s.optString("status").equals("running") && !s.has("approval"));
    }

    /** Bodies of the chat requests the model stand-in received, in order. */
    private static List<JSONObject> requests() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Only /chat/completions calls are kept; each recorded body string is parsed back to JSON.
        for (JSONObject request : Stubs.model.received())
            if (request.optString("path").endsWith("/chat/completions")) out.add(new JSONObject(request.getString("body")));
        return out;
    }

    private static String system(JSONObject body) throws Exception {
        // The first message of a body is read as the system prompt.
        return body.getJSONArray("messages").getJSONObject(0).optString("content");
    }

    @Test
    public void replyKeepsReasoningPerViewWithMetricsAndTitle() throws Exception {
        // All three views run on the same engine; each pass starts a new job id.
        for (String view : new String[]{"off", "summary", "auto"}) {
            profile("stub-reasoner", view, 0, 0);
            // Waits on titleReady rather than finished, because the title request follows the
            // reply.
            JSONObject done = until(start(new JSONObject().put("autoTitle", true), "你好"),
                    s -> s.optBoolean("titleReady"));
            assertEquals("done", done.getString("status"));
            // The expected value is true for off and summary, so reasoning text must be empty
            // there and non-empty only for auto.
            assertEquals(view, !view.equals("auto"), done.getString("reasoning").isEmpty());
            assertFalse(done.getBoolean("reasoningSummary"));
            String text = done.getString("text");
            assertTrue(text.contains("You said: \"你好\""));
            // chars must equal the reply's Java string length.
            assertEquals(text.length(), done.getJSONObject("metrics").getInt("chars"));
            assertTrue(done.getJSONObject("metrics").getBoolean("streamed"));
            assertEquals("你好", done.getString("title"));
        }
        // The title request asks for a short plain answer.
        JSONObject title = requests().get(requests().size() - 1);
        assertEquals(128, title.optInt("max_tokens", title.optInt("max_completion_tokens")));
    }

    @Test
    public void toolCallLimits() throws Exception {
        // Seven tool calls are requested, but the job errors after 6 model requests, so the engine
        // stops before a seventh round.
        JSONObject rounds = finished(start(new JSONObject().put("assistants", true),
                "tool: nya_time\n".repeat(7)));
        assertEquals("error", rounds.getString("status"));
        assertFalse(rounds.getString("error").isEmpty());
        assertEquals(6, requests().size());

        Stubs.model.clear();
        // Three delegate calls are requested, but only two reach the model as delegate requests,
        // which are recognised by their system prompt prefix.
        JSONObject delegated = finished(start(new JSONObject().put("assistants", true),
                "tool: nya_delegate {\"task\":\"check\"}\n".repeat(3)));
        assertEquals("done", delegated.getString("status"));
        int delegates = 0;
        for (JSONObject body : requests()) if (system(body).startsWith("Provide a concise independent")) delegates++;
        assertEquals(2, delegates);
        // The third call still gets a result: the refusal text.
        assertEquals(4, delegated.getString("text").split("\n- ").length);
    }

    @Test
    public void mcpCallsWaitForApprovalAndStopEndsTheWait() throws Exception {
        // Registers an MCP server with id stubmcp and display name stub at Stubs.mcpUrl; start
        // selects it through mcpId.
        engine.extensions.saveServer("stubmcp", "stub", Stubs.mcpUrl(), Stubs.MCP_TOKEN, false);
        JSONObject request = new JSONObject().put("mcpId", "stubmcp");
        // Two add calls in one turn, each needing its own approval in turn.
        String id = start(request, "tool: add {\"a\":2,\"b\":3}\ntool: add {\"a\":4,\"b\":5}");
        JSONObject first = until(id, s -> s.has("approval")).getJSONObject("approval");
        assertEquals("add", first.getString("tool"));
        assertEquals("stub", first.getString("server"));
        // An answer carrying an id other than the pending approval's is ignored; the next
        // assertion checks that the same approval is still shown.
        engine.answer(id, "stale-id", true);
        assertEquals(first.getString("id"), until(id, s -> true).getJSONObject("approval").getString("id"));
        // Denying the 2+3 call means the reply holds 9 but not 5, and exactly one tools/call
        // reaches the server.
        engine.answer(id, first.getString("id"), false);
        // Waits for an approval with a different id, since the snapshot may still show the first
        // one for a moment.
        JSONObject second = until(id, s -> s.has("approval")
                && !s.optJSONObject("approval").optString("id").equals(first.optString("id"))).getJSONObject("approval");
        engine.answer(id, second.getString("id"), true);
        JSONObject done = finished(id);
        assertEquals("done", done.getString("status"));
        assertTrue(done.getString("text"), done.getString("text").contains("\"text\":\"9\""));
        assertFalse(done.getString("text").contains("\"text\":\"5\""));
        assertEquals(1, calls());

        String stopped = start(new JSONObject().put("mcpId", "stubmcp"), "tool: add {\"a\":1,\"b\":1}");
        until(stopped, s -> s.has("approval"));
        // Cancelling while an approval is pending stops the job without calling the tool, so
        // calls() stays at 1.
        engine.cancel(stopped);
        assertEquals("stopped", until(stopped, s -> true).getString("status"));
        assertEquals("stopped", finished(stopped).getString("status"));
        assertEquals(1, calls());
    }

    private static int calls() {
        int calls = 0;
        for (JSONObject received : Stubs.mcp.received())
            if (received.optString("body").replace("\\/", "/").contains("\"tools/call\"")) calls++;
        return calls;
    }

    @Test
    public void longChatsAreCompactedOrCutToTheBudget() throws Exception {
        String[] texts = new String[25];
        // 25 messages, m0 to m24, alternating user and assistant.
        for (int i = 0; i < texts.length; i++) texts[i] = "m" + i;
        JSONObject compacted = finished(start(new JSONObject(), texts));
        List<JSONObject> sent = requests();
        // Compaction yields two requests. The first carries the transcript of m0 to m11 as its
        // second message. Its reply, which begins You said: "user: m0, then appears in the second
        // request's system prompt.
        assertEquals(2, sent.size());
        String transcript = sent.get(0).getJSONArray("messages").getJSONObject(1).getString("content");
        assertTrue(transcript, transcript.startsWith("user: m0\n") && transcript.endsWith("assistant: m11\n"));
        assertTrue(system(sent.get(1)).contains("You said: \"user: m0"));
        assertTrue(compacted.getString("text").endsWith("Messages: 14 · System prompt: " + system(sent.get(1)).length() + " chars"));

        // Over 18,000 characters, 13 messages leave nothing to fold once the boundary steps back
        // from the reply at index 1; 15 messages fold the first two.
        for (int size : new int[]{13, 15}) {
            Stubs.model.clear();
            String[] wide = new String[size];
            // Each message has 1,400 characters: 13 give 18,200 characters and 15 give 21,000.
            java.util.Arrays.fill(wide, "w".repeat(1_400));
            JSONObject done = finished(start(new JSONObject(), wide));
            // With 13 messages only the reply request is made; with 15 a compaction request comes
            // first, and only then does the summary heading appear in the system prompt.
            assertEquals(size == 13 ? 1 : 2, requests().size());
            assertEquals(size == 15, system(requests().get(requests().size() - 1)).contains("较早对话的摘要"));
            assertTrue(done.getString("text").contains("Messages: 14 "));
        }

        // Without compaction the budget keeps the newest messages that fit (6 estimated tokens each
        // here) and drops an assistant reply that would open the window.
        profile("stub-chat", "auto", 127, 100);
        Stubs.model.clear();
        JSONObject cut = finished(start(new JSONObject().put("compact", false), texts));
        assertTrue(cut.getString("text"), cut.getString("text").contains("Messages: 4 "));

        // A gap of 4 is below the 6 estimated tokens of one message, so the job errors with the
        // budget message before any request is sent.
        profile("stub-chat", "auto", 104, 100);
        Stubs.model.clear();
        JSONObject refused = finished(start(new JSONObject().put("compact", false), texts));
        assertEquals("error", refused.getString("status"));
        assertEquals("当前消息和输出上限超过此模型的上下文预算。", refused.getString("error"));
        assertTrue(requests().isEmpty());
    }
}
