/*
 * Runs chat features through MainActivity with AppDriver and checks what reaches Stubs.model.
 * chats reduces each recorded chat-completion request to its system prompt and last message
 * content, which the tests compare with what was typed or configured. The tests cover sending,
 * rendering, copying, regenerating and editing; local memory and related past chats feeding the
 * system prompt; and generation settings taking effect and surviving a relaunch. Every test starts
 * from AppDriver.fresh and connects the model through the settings screens.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import studio.privelor.stubs.Stubs;

/** J4 chat, J14 memory and history, J15 generation settings, run through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
    }

    /** The chat requests the model stand-in received, as {system prompt, last user text}. */
    private static List<String[]> chats() {
        List<String[]> out = new ArrayList<>();
        for (JSONObject request : Stubs.model.received()) {
            if (!request.optString("path").endsWith("/chat/completions")) continue;
            JSONArray messages;
            // JSONException is rethrown unchecked because chats is called inside BooleanSupplier
            // lambdas, which cannot throw checked exceptions.
            try { messages = new JSONObject(request.optString("body")).getJSONArray("messages"); }
            catch (org.json.JSONException e) { throw new AssertionError(e); }
            JSONObject first = messages.optJSONObject(0);
            // When the first message is not a system message, the system prompt is taken as "".
            String system = "system".equals(first.optString("role")) ? first.optString("content") : "";
            out.add(new String[]{system, messages.optJSONObject(messages.length() - 1).optString("content")});
        }
        return out;
    }

    private static List<View> named(AppDriver app, String label) {
        List<View> out = new ArrayList<>();
        // Keeps every exact match in traversal order, where AppDriver.find returns only the last.
        for (View view : app.views()) if (AppDriver.label(view).equals(label)) out.add(view);
        return out;
    }

    @Test
    public void chat() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        // Cleared after connecting, so the empty-send check sees only traffic from later steps.
        Stubs.model.clear();
        // Sending with an empty composer must not produce a request.
        app.tap("发送");
        assertTrue("an empty send reached the model", chats().isEmpty());

        app.send("看这段：\n```python\nprint(1)\n```\n完");
        // The fenced block renders with its python label, and the automatic title is taken from
        // the first line.
        app.until("the rendered reply", () -> app.find("python") != null);
        app.until("the automatic title", () -> app.find("看这段：") != null);
        assertTrue(app.findContaining(" 字 · ") != null);
        app.tap("复制");
        ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts only the code inside the fence on the clipboard.
        assertEquals("print(1)", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        app.tap("消息操作");
        app.tap("重新生成");
        // The first reply, its title request and the regenerated reply together make 3 chat
        // requests.
        app.until("the second reply", () -> chats().size() == 3);
        app.waitFor("python");

        // The first message-actions button is used, and editing it removes the reply that held the
        // python block.
        named(app, "消息操作").get(0).performClick();
        app.idle();
        app.tap("编辑消息");
        app.type("消息内容", "改过的问题");
        app.tap("保存并重新发送");
        app.until("the edited reply", () -> app.findContaining("You said: \"改过的问题\"") != null);
        assertNull(app.find("python"));
        // The last request's final message carries the edited text.
        assertEquals("改过的问题", chats().get(chats().size() - 1)[1]);
    }

    @Test
    public void memoryAndHistory() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.send("京都旅行计划");
        app.until("the first reply", () -> app.findContaining("You said: \"京都旅行计划\"") != null);
        app.tap("打开历史侧栏");
        app.tap("设置");
        app.tap("记忆与历史");
        app.tap("使用本机记忆");
        app.tap("参考相关历史对话");
        app.type("偏好或长期事项", "我喜欢猫");
        // The new chat's first request must carry both the saved preference and the earlier chat
        // in its system prompt.
        app.tap("新对话");
        Stubs.model.clear();
        app.send("京都的美食");
        app.until("the second reply", () -> app.findContaining("You said: \"京都的美食\"") != null);
        String system = chats().get(0)[0];
        assertTrue(system, system.contains("我喜欢猫") && system.contains("京都旅行计划"));
        assertTrue(app.find("活动 · 2 步  ⌄") != null);
    }

    @Test
    public void generationSettings() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        // Each tap flips a switch. After relaunch, the first three must read off and the
        // screenshot switch on.
        app.tap("生成与上下文");
        app.tap("自动总结对话标题");
        app.tap("自动压缩较早上下文");
        app.tap("执行每个动作前确认");
        app.tap("允许发送屏幕截图");
        app.type("系统提示词", "你是测试助手");
        app.type("手机任务步数上限", "5");
        app.tap("保存生成设置");
        Stubs.model.clear();
        app.send("你好");
        // 你是测试助手 is 6 characters, matching the reply's System prompt count.
        app.until("the reply", () -> app.findContaining("System prompt: 6 chars") != null);
        app.idle();
        // Titling is off, so the reply is the only chat request.
        assertEquals(1, chats().size());
        assertEquals("你是测试助手", chats().get(0)[0]);
        AppDriver again = app.relaunch();
        again.tap("打开历史侧栏");
        again.tap("设置");
        again.tap("生成与上下文");
        // The step limit and the switch states are read back from storage by a new activity.
        assertEquals("5", again.field("手机任务步数上限").getText().toString());
        for (String name : new String[]{"自动总结对话标题", "自动压缩较早上下文", "执行每个动作前确认"})
            assertFalse(name, ((Switch) again.find(name)).isChecked());
        assertTrue(((Switch) again.find("允许发送屏幕截图")).isChecked());
    }
}
