/*
 * Runs the provider setup, model switch and reasoning effort flows through AppDriver, which taps
 * and types by on-screen labels, while Stubs.model records every request the app sends. setUp
 * resets the app and clears the recorded requests, so get(0) and lastBody refer only to this
 * test's traffic. providers and saveOllama are shared navigation steps.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.Stubs;

/** J2 (provider setup), J3 (model switch) and J5 (reasoning effort) as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
        Stubs.model.clear();
    }

    /**
     * Path from the main screen through the side panel and settings to the provider list.
     */
    private static AppDriver providers() {
        AppDriver app = new AppDriver();
        app.tap("打开历史侧栏");
        app.tap("设置");
        app.tap("模型服务商");
        return app;
    }

    @Test
    public void setUpProvider() throws Exception {
        AppDriver app = providers();
        app.tap("自定义");
        // Bad input: address, missing model id, context not above output, header line.
        app.type("API 地址", "http://example.com/v1");
        // A plain HTTP address that is not local is rejected before any request is made.
        app.tap("测试连接");
        app.waitFor("请填写 HTTPS API 地址。本机测试可使用 localhost HTTP。");
        app.type("API 地址", Stubs.modelBase());
        app.type("模型 ID", "");
        app.tap("测试连接");
        app.waitFor("\u8bf7\u5148\u8f93\u5165\u6a21\u578b ID\u3002");
        app.type("模型 ID", "stub-chat");
        // A context budget equal to the output limit is rejected, since it must be strictly
        // greater; 8000 against 2000 passes.
        app.type("上下文预算（Token）", "8000");
        app.type("输出上限（Token）", "8000");
        app.tap("测试连接");
        app.waitFor("上下文预算需要大于输出上限。");
        app.type("输出上限（Token）", "2000");
        app.tap("自定义请求头");
        // A header line with no "Name: value" colon is refused with a toast.
        app.type("请求头", "X-Trace");
        app.tap("应用请求头");
        assertEquals("每行请求头请使用「名称: 值」。", AppDriver.toast());
        app.type("请求头", "X-Trace: h7a");
        app.tap("应用请求头");
        app.waitFor("待保存");
        // Every rejection above was decided in the app: the server received nothing.
        assertTrue(Stubs.model.received().isEmpty());
        // The server's error, then success.
        app.type("API Key", Stubs.MODEL_KEY);
        // An unknown model id gets the server's HTTP 404 with its message shown.
        app.type("模型 ID", "stub-none");
        app.tap("测试连接");
        app.waitFor("HTTP 404 · The model `stub-none` does not exist.");
        app.type("模型 ID", "stub-chat");
        app.tap("测试连接");
        app.waitFor("模型连接成功");
        // The custom header saved earlier goes out with the test request.
        assertEquals("h7a", Stubs.model.lastHeader("X-Trace"));
        // 拉取模型 fills the list and opens the picker.
        app.tap("拉取模型");
        // Fetching models opens the picker; after a pick the list counts three models.
        app.waitFor("选择模型");
        app.tap("stub-reasoner");
        assertEquals("stub-reasoner", app.field("模型 ID").getText().toString());
        app.waitFor("模型列表 3");
        app.tap("保存");
        assertEquals("配置已保存", AppDriver.toast());
        // The saved key is never shown again.
        app.tap("自定义");
        // When reopened, the key field is empty and its hint says the saved key is kept when left
        // blank.
        assertEquals("", app.field("API Key").getText().toString());
        assertEquals("已保存，留空保留", app.field("API Key").getHint().toString());
        assertNotNull(app.find("已填写"));
        app.tap("返回");
        // Ollama lists through api/tags; 保存并使用 makes it active.
        Stubs.model.clear();
        // The earlier requests are cleared, so get(0) is the model listing sent to the address
        // without /v1.
        app.tap("Ollama");
        app.type("API 地址", Stubs.modelBase().replace("/v1", ""));
        app.type("API Key", Stubs.MODEL_KEY);
        app.tap("拉取模型");
        app.waitFor("选择模型");
        assertEquals("/api/tags", Stubs.model.received().get(0).getString("path"));
        app.tap("stub-chat");
        app.tap("保存并使用");
        app.waitFor("模型 · stub-chat");
        assertEquals("已切换模型", AppDriver.toast());
        // A fixed preset without a fetched list offers its catalog with the note.
        app.tap("OpenAI");
        // With no fetched list, the preset's catalog is offered under a note.
        app.tap("模型列表 0");
        app.waitFor("文档预设 · 可用性以账号为准");
        app.tap("gpt-5-mini");
        assertEquals("gpt-5-mini", app.field("模型 ID").getText().toString());
    }

    /** Saves a second provider (Ollama at the stand-in) without making it active. */
    private static void saveOllama(AppDriver app, String model, String label) {
        // 保存 stores the provider but does not switch to it.
        app.tap("Ollama");
        app.type("API 地址", Stubs.modelBase());
        app.type("API Key", Stubs.MODEL_KEY);
        app.type("模型 ID", model);
        app.type("显示名称", label);
        app.tap("保存");
    }

    @Test
    public void switchModel() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        saveOllama(app, "stub-reasoner", "推理替身");
        // relaunch returns a new driver, so app is reassigned and the lambda below needs the final
        // copy running.
        app = app.relaunch();
        app.tap("模型 · stub-chat");
        app.tap("推理替身");
        app.waitFor("模型 · 推理替身");
        app.send("换个模型");
        AppDriver running = app;
        running.until("the reply", () -> running.findContaining("Stub reply (stub-reasoner)") != null);
        // The chat request uses the chosen provider's model id.
        assertEquals("stub-reasoner", Stubs.model.lastBody().getString("model"));
        app.tap("模型 · 推理替身");
        app.tap("配置服务商");
        app.waitFor("服务商");
        // The provider list marks the active provider as 使用中.
        assertNotNull(app.find("使用中"));
    }

    @Test
    public void reasoningEffort() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.tap("工具");
        app.tap("思考强度");
        // 深入 is sent as reasoning_effort "high" in the chat body.
        app.tap("深入");
        app.tap("完成");
        Stubs.model.clear();
        app.send("想一想");
        AppDriver first = app;
        first.until("the reply", () -> first.findContaining("You said: \"想一想\"") != null);
        assertEquals("high", new JSONObject(Stubs.model.received().get(0).getString("body"))
                .getString("reasoning_effort"));
        // Kept with the chat; OpenAI's gpt-5 goes through the Responses API with a summary.
        app.tap("打开历史侧栏");
        app.tap("设置");
        app.tap("模型服务商");
        app.tap("OpenAI");
        app.type("API Key", Stubs.MODEL_KEY);
        app.type("模型 ID", "gpt-5-mini");
        app.tap("保存并使用");
        // After relaunch the chat still shows 深入, so the effort is kept with the chat.
        app = app.relaunch();
        app.tap("工具");
        assertNotNull(app.find("深入"));
        app.tap("思考强度");
        app.tap("完成");
        Stubs.model.clear();
        app.send("再想想");
        AppDriver second = app;
        second.until("the reply", () -> second.findContaining("You said: \"再想想\"") != null);
        JSONObject request = Stubs.model.received().get(0);
        // This model goes to /v1/responses on the api.openai.com host, with effort and an "auto"
        // summary under reasoning.
        assertEquals("/v1/responses", request.getString("path"));
        assertTrue(request.getString("host").startsWith("api.openai.com"));
        JSONObject reasoning = new JSONObject(request.getString("body")).getJSONObject("reasoning");
        assertEquals("high", reasoning.getString("effort"));
        assertEquals("auto", reasoning.getString("summary"));
        // The reasoning summary is shown under the reply.
        assertNotNull(app.findContaining("思考概括"));
    }
}
