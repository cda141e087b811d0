/*
 * Drives MainActivity through AppDriver across three features: adding an MCP server and approving
 * its tool calls one at a time, writing and importing skills whose text reaches the system prompt,
 * and the phone assistant acting on an accessibility tree only after each approval. Each test
 * reads its results from what the Stubs servers record, so the tests clear those records before
 * the step they count. The phone tests share a flow: phoneChat connects the service and turns on
 * phone mode, and task sends the actions. finished then waits and counts model rounds, while row
 * and field, set by connectService, are checked for the actions actually performed.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;

import studio.privelor.stubs.Stubs;

/** J9 MCP servers, J10 skills and J11 the phone assistant, run through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionJobsTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any AppDriver being created.
        AppDriver.fresh();
    }

    @Test
    public void mcpServerToolsWaitForApproval() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.settings("MCP 服务器");
        app.tap("添加服务器");
        app.type("名称", "资料");
        app.type("Streamable HTTP 地址", Stubs.mcpUrl());
        app.type("Bearer Token", Stubs.MCP_TOKEN);
        app.tap("测试并读取工具");
        // Reading tools is not finished when the tap returns, so the test polls until the tool
        // name shows.
        app.until("the tool list", () -> app.findContaining("count_words") != null);
        app.tap("保存");
        // Reopens the saved server and renames it, so the later steps check that the tools page
        // and the approval card use the new name.
        app.tap("资料");
        app.type("名称", "项目资料");
        app.tap("保存");
        app.home();
        app.tap("工具");
        app.tap("MCP 工具");
        app.tap("项目资料");
        // Clears the recorded MCP requests so the count at the end sees only the calls made for
        // this message.
        Stubs.mcp.clear();
        // One message asks the model for two tool calls, and each one waits for its own approval.
        app.send("tool: add {\"a\":2,\"b\":3}\ntool: count_words {\"text\":\"a b c\"}");
        app.waitFor("查看");
        // A page rebuilt while the call waits still offers it.
        app.settings("外观与交互");
        app.tap("深色");
        app.home();
        app.tap("查看");
        assertNotNull(app.find("项目资料 · add"));
        // The first call, add, is allowed once and the second, count_words, is refused; only add's
        // result of 5 appears.
        app.tap("允许一次");
        app.until("the second call to ask", () -> app.find("查看") != null);
        app.tap("查看");
        app.tap("拒绝");
        app.until("the reply", () -> app.findContaining("Tool results") != null);
        assertNotNull(app.find("{\"content\":[{\"type\":\"text\",\"text\":\"5\"}],\"isError\":false}"));
        // Only the allowed call reached the server.
        assertEquals(1, Stubs.mcp.received().stream().filter(r -> r.optString("body").contains("\"arguments\"")).count());
        app.settings("MCP 服务器");
        app.tap("项目资料");
        app.tap("删除");
        app.tap("删除");
        app.waitFor("暂无 MCP 服务器");
    }

    @Test
    public void skillTextGoesIntoTheSystemPrompt() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.settings("技能");
        app.tap("新建技能");
        app.type("名称", "笔记");
        app.type("技能指令", "先列要点。");
        app.tap("保存技能");
        app.tap("笔记");
        // Editing after the first save checks that the later instruction, not the first, is the
        // one sent.
        app.type("技能指令", "先列要点，再写结论。");
        app.tap("保存技能");
        File file = new File(app.activity.getCacheDir(), "SKILL.md");
        Files.writeString(file.toPath(), "---\nname: \"摘要\"\n---\n用三句话总结。\n");
        // The file picker is answered through the activity shadow, which hands back the cached
        // file as if the user had chosen it.
        app.tap("导入 SKILL.md");
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.until("the imported draft", () -> app.find("用三句话总结。") != null);
        // The name comes from the file's front matter, and the body becomes the instruction.
        assertEquals("摘要", app.field("名称").getText().toString());
        app.tap("保存技能");
        app.tap("摘要");
        app.tap("删除");
        app.tap("删除");
        // Deleting the imported skill leaves the edited one in place.
        assertTrue(app.find("摘要") == null && app.find("笔记") != null);
        app.home();
        app.tap("工具");
        app.tap("技能");
        app.tap("笔记");
        app.send("你好");
        app.until("the reply", () -> app.findContaining("You said: \"你好\"") != null);
        boolean sent = false;
        // Looks for the request carrying the chat text and checks that its first message, the
        // system prompt, ends with the edited instruction.
        for (JSONObject request : Stubs.model.received())
            sent |= request.optString("body").contains("你好") && new JSONObject(request.getString("body"))
                    .getJSONArray("messages").getJSONObject(0).getString("content").endsWith("先列要点，再写结论。");
        assertTrue(sent);
    }

    @Test
    public void phoneAssistantActsAfterEachAllow() throws Exception {
        AppDriver app = phoneChat();
        // The click and the input come in one round; the screen read after them follows both replies.
        task(app, "打开购物车，搜索牛奶", "{\"action\":\"read_screen\"}", "[{\"action\":\"click\",\"id\":\"1\"},"
                + "{\"action\":\"input\",\"id\":\"2\",\"text\":\"牛奶\"}]");
        // Each action in the round gets its own question, answered in order.
        app.waitFor("点击「购物车」");
        app.tap("允许");
        app.waitFor("在「EditText」中输入「牛奶」");
        app.tap("允许");
        app.until("the reply", () -> app.findContaining("Tool results") != null);
        assertNotNull(app.findContaining("\"text\":\"购物车\""));
        assertNotNull(app.find("{\"success\":true}"));
        // The row received exactly one click, and the field received a set-text action carrying
        // the typed text.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).getPerformedActions());
        assertEquals("牛奶", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        // Once the system unbinds the service, the app asks for it to be turned on.
        PhoneAccessibilityService.connected().onUnbind(null);
        app.tap("工具");
        app.tap("手机助手");
        assertNotNull(app.find("请在系统设置中开启 NyaLLM 手机助手。"));
    }

    @Test
    public void phoneJobEndsOnDenialStopAndStepLimit() throws Exception {
        AppDriver app = phoneChat();
        String click = "{\"action\":\"click\",\"id\":\"1\"}";
        // 拒绝 in the overlay ends the job before the action and before another model round.
        task(app, "打开购物车", click);
        app.waitFor("拒绝");
        app.tap("拒绝");
        // One model request means the job ended after the first round, without reporting the
        // denial back to the model.
        assertEquals(1, finished(app));
        // 停止 in the app during the question ends it the same way.
        task(app, "打开购物车", click);
        app.waitFor("允许");
        app.tap("停止");
        assertEquals(1, finished(app));
        // After the stop, no question is left waiting for an answer.
        assertNull(app.find("允许"));
        // With a limit of one step, the read takes it and the job ends without another round.
        app.settings("生成与上下文");
        // A limit of one step lets the screen read use the only step, so the click in the next
        // line is never asked for.
        app.type("手机任务步数上限", "1");
        app.tap("保存生成设置");
        app.home();
        task(app, "打开购物车", "{\"action\":\"read_screen\"}", click);
        assertEquals(1, finished(app));
        // The row was never clicked, so the step limit ended the job before the second action.
        assertTrue(shadowOf(row).getPerformedActions().isEmpty());
    }

    /** A chat in phone mode, with the service connected and the model stand-in chosen. */
    private AppDriver phoneChat() {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.home();
        connectService();
        app.tap("工具");
        app.tap("手机助手");
        app.tap("在此对话启用手机模式");
        return app;
    }

    /** Sends a task whose lines ask the model stand-in for these phone actions, one round each. */
    private static void task(AppDriver app, String text, String... actions) {
        // Clearing first makes finished count only the requests for this task.
        Stubs.model.clear();
        // Each action becomes its own "tool: phone" line; the model server replies with one line
        // per round, in order.
        for (String action : actions) text += "\ntool: phone " + action;
        app.type("描述手机任务…", text);
        app.tap("发送");
    }

    /** Waits for the job to end and returns how many model requests it made. */
    private static long finished(AppDriver app) {
        app.until("the job to end", () -> app.find("发送") != null);
        // Only requests to chat-completion paths count as rounds.
        return Stubs.model.received().stream().filter(r -> r.optString("path").endsWith("completions")).count();
    }

    /**
     * Set by connectService; JUnit creates a new test instance for each test, so each test gets
     * its own nodes.
     */
    private AccessibilityNodeInfo row, field;

    /** The system binds the service and shows a shop screen: a row labelled 购物车 and a field. */
    private void connectService() {
        PhoneAccessibilityService service = Robolectric.setupService(PhoneAccessibilityService.class);
        service.onServiceConnected();
        AccessibilityNodeInfo root = PhoneAccessibilityServiceTest.node("android.widget.FrameLayout", null, 0);
        // The root's package name is what the screen read reports as the app being shown.
        root.setPackageName("com.example.shop");
        // The row has no text of its own; its label comes from the TextView child, which the
        // screen read picks up.
        row = PhoneAccessibilityServiceTest.node("android.widget.LinearLayout", null, 100);
        row.setClickable(true);
        shadowOf(row).addChild(PhoneAccessibilityServiceTest.node("android.widget.TextView", "购物车", 100));
        // The field starts with empty text and is marked editable, so an input action can target
        // it.
        field = PhoneAccessibilityServiceTest.node("android.widget.EditText", "", 300);
        field.setEditable(true);
        shadowOf(root).addChild(row);
        shadowOf(root).addChild(field);
        ((ShadowAccessibilityService) Shadow.extract(service)).setRootInActiveWindow(root);
    }
}
