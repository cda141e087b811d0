/*
 * Drives the app through AppDriver the way a user would: it finds views by label, taps, types and
 * waits, then relaunches to check what was kept. AppDriver.fresh() resets the app before each
 * test. Document pickers are answered through Robolectric's ShadowActivity with temp files the
 * test writes, and started intents are read back the same way. Replies come from the connected
 * model, which echoes 'You said: "…"', and reply() waits for that echo.
 */
package studio.privelor.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;


/** The workspace jobs as a user runs them: launch, windows, history, appearance, data, browser and help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkspaceJobsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
    }

    /** The title in the toolbar, beside the drawer button. */
    private static String title(AppDriver app) {
        // Finds the drawer button by its label and takes its parent's second child as the title,
        // so the toolbar must keep the title directly after the button. get() throws if no view
        // has the label.
        View drawer = app.views().stream().filter(v -> "打开历史侧栏".equals(AppDriver.label(v))).findFirst().get();
        return ((TextView) ((ViewGroup) drawer.getParent()).getChildAt(1)).getText().toString();
    }

    private static boolean selected(AppDriver app, String label) {
        // The label may sit on an inner view, so the loop climbs to the first clickable ancestor,
        // whose selected state marks the chosen option.
        View view = app.find(label);
        while (!view.isClickable()) view = (View) view.getParent();
        return view.isSelected();
    }

    /** Answers the document picker the app just started with a file the test wrote. */
    private static void pick(AppDriver app, File file) {
        // The next activity started for a result must be the picker that was just opened. It gets
        // RESULT_OK with a file Uri, and idle() lets the app handle it.
        ShadowActivity activity = shadowOf(app.activity);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.idle();
    }

    private static File file(String name, byte[] data) throws Exception {
        // Each file gets its own temp directory, so reusing a name never clashes.
        File file = new File(Files.createTempDirectory("h7e").toFile(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static void reply(AppDriver app, String text) {
        app.send(text);
        // The echo must match the sent text exactly, line breaks included.
        app.until("the reply", () -> app.findContaining("You said: \"" + text + "\"") != null);
    }

    @Test
    public void launchShowsANewChatAndRelaunchKeepsChatsDraftsAndSettings() {
        AppDriver app = new AppDriver();
        // The greeting area shows the system zone id, for example Asia/Shanghai under that default
        // zone.
        assertNotNull("local time beside the greeting", app.findContaining(ZoneId.systemDefault().getId()));
        for (String control : new String[]{"附件", "搜索", "工具", "连接模型"}) assertNotNull(control, app.find(control));
        app.connectModel();
        reply(app, "第一段对话\n继续");
        // The title comes from the first line of the first message: the text sent was 第一段对话 plus a
        // second line, yet the exact find of 第一段对话 succeeds.
        app.until("the title", () -> app.find("第一段对话") != null);
        app.tap("新对话");
        app.type("发消息…", "未发送的草稿");
        // relaunch() gives a driver over a new activity, so the draft and the model label (模型 ·
        // stub-chat) below must come from saved state.
        AppDriver again = app.relaunch();
        assertEquals("未发送的草稿", again.field("发消息…").getText().toString());
        assertNotNull(again.find("模型 · stub-chat"));
        again.tap("打开历史侧栏");
        again.tap("第一段对话");
        assertNotNull(again.findContaining("You said: \"第一段对话\n继续\""));
    }

    @Test
    public void windowActionsChangeTheWorkspaceAndSurviveRelaunch() {
        AppDriver app = new AppDriver();
        // Every window action starts from this button, which opens the window menu.
        app.tap("窗口操作，长按可排序");
        app.tap("重命名对话");
        app.type("名称", "甲窗口");
        app.tap("保存名称");
        app.tap("窗口操作，长按可排序");
        app.tap("新窗口");
        // After 新窗口, the renamed chat is a separate window in the switcher. Grouping it with the
        // new chat removes that switcher entry.
        assertNotNull(app.find("切换到 甲窗口"));
        app.tap("窗口操作，长按可排序");
        app.tap("与对话分组");
        app.tap("甲窗口");
        assertNull(app.find("切换到 甲窗口"));
        AppDriver again = app.relaunch();
        // The group's resize handle is still there after relaunch, which shows the split was
        // saved.
        assertNotNull("still grouped", again.find("拖动调整分组窗口大小"));
        again.tap("窗口操作，长按可排序");
        again.tap("解除分组");
        assertNotNull(again.find("切换到 甲窗口"));
        again.tap("窗口操作，长按可排序");
        // Minimizing the focused new chat brings 甲窗口 to the front. The minimized chat is then
        // listed under 后台窗口, marked 已收起.
        again.tap("收起到任务栏");
        assertEquals("甲窗口", title(again));
        again.tap("后台窗口");
        assertNotNull(again.find("已收起"));
        again.tap("切换到 新对话 已收起");
        assertEquals("新对话", title(again));
        again.tap("窗口操作，长按可排序");
        // Closing the restored new chat brings back 甲窗口 and leaves nothing to switch to.
        again.tap("关闭窗口");
        assertEquals("甲窗口", title(again));
        assertNull(again.findContaining("切换到"));
        again.settings("窗口布局");
        // Picks the 横向循环 layout, which the third launch must still show in the settings.
        again.tap("横向循环");
        AppDriver third = again.relaunch();
        third.tap("打开历史侧栏");
        third.tap("设置");
        assertNotNull(third.find("横向循环"));
    }

    @Test
    public void historyDrawerSearchesOpensRenamesAndDeletes() {
        AppDriver app = new AppDriver();
        app.connectModel();
        // Each chat is titled from its first line, so the drawer gets two entries, 第一段 and 第二段.
        reply(app, "第一段\n内容");
        app.until("the title", () -> app.find("第一段") != null);
        app.tap("新对话");
        reply(app, "第二段\n内容");
        app.until("the second title", () -> app.find("第二段") != null);
        app.tap("打开历史侧栏");
        assertNotNull(app.find("管理 第二段"));
        app.tap("管理 第一段");
        app.tap("重命名对话");
        app.type("名称", "苹果笔记");
        app.tap("保存名称");
        // The title search filters the drawer. 苹果 keeps only the renamed chat, 香蕉 matches nothing
        // and shows the empty message, and an empty query lists everything again.
        app.type("搜索对话标题", "苹果");
        assertNotNull(app.find("苹果笔记"));
        assertNull(app.find("管理 第二段"));
        app.type("搜索对话标题", "香蕉");
        assertNotNull(app.find("没有匹配的对话"));
        app.type("搜索对话标题", "");
        // Opening the renamed chat still shows its first message, so renaming kept the content.
        app.tap("苹果笔记");
        assertNotNull(app.findContaining("You said: \"第一段\n内容\""));
        app.tap("打开历史侧栏");
        app.tap("管理 苹果笔记");
        app.tap("删除对话");
        // Deleting needs a confirming tap, after which only the other chat is left.
        app.tap("删除");
        assertNull(app.find("苹果笔记"));
        assertNotNull(app.find("管理 第二段"));
    }

    @Test
    public void appearanceRebuildsThePageWithEachChoice() throws Exception {
        AppDriver app = new AppDriver();
        app.settings("外观与交互");
        // The first child under android.R.id.content carries the theme background. It is looked up
        // again after 深色 because each choice rebuilds the page.
        View content = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        int light = ((ColorDrawable) content.getBackground()).getColor();
        app.tap("深色");
        assertTrue(selected(app, "深色"));
        content = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotEquals(light, ((ColorDrawable) content.getBackground()).getColor());
        app.tap("字体和大小");
        app.tap("等宽");
        assertTrue(selected(app, "等宽"));
        app.tap("配色与背景");
        app.tap("Claude");
        assertTrue(selected(app, "Claude"));
        // "#12" is not #RRGGBB, so applying it only raises the toast. "#336699" is accepted and
        // stays in the field.
        app.type("强调色", "#12");
        app.tap("应用颜色");
        assertEquals("颜色请使用 #RRGGBB 格式", AppDriver.toast());
        app.type("强调色", "#336699");
        app.tap("应用颜色");
        assertEquals("#336699", app.field("强调色").getText().toString());
        // An empty file that ImageIO then fills with a 40×30 RGB PNG, so the picker hands the app
        // a real image.
        File png = file("wall.png", new byte[0]);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        app.tap("从设备选择背景");
        pick(app, png);
        app.until("the wallpaper", () -> app.find("移除背景图片") != null);
        // The wallpaper counts as shown when some ImageView holds a BitmapDrawable.
        boolean shown = false;
        for (View view : app.views())
            if (view instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable) shown = true;
        assertTrue("wallpaper behind the stage", shown);
        app.settings("外观与交互");
        // One tap on each switch turns it off, and the relaunch checks that all four stay off and
        // that the dark theme chosen earlier was kept.
        for (String name : new String[]{"浮层与聊天边缘模糊", "交互阴影", "界面动效", "触感反馈"}) app.tap(name);
        AppDriver again = app.relaunch();
        again.settings("外观与交互");
        for (String name : new String[]{"浮层与聊天边缘模糊", "交互阴影", "界面动效", "触感反馈"})
            assertFalse(name, ((Switch) again.find(name)).isChecked());
        assertTrue(selected(again, "深色"));
    }

    @Test
    public void dataImportsExportsAndClears() throws Exception {
        AppDriver app = new AppDriver();
        // The attachment's id equals the zip entry name after attachments/, which ties note.txt to
        // its bytes.
        String file = "{\"id\":\"0a1b2c3d-0000-4000-8000-00000000000a\",\"name\":\"note.txt\",\"mime\":\"text/plain\",\"kind\":\"text\",\"size\":6}";
        // This manifest is in the wrapped form, with format and version around the workspace, and
        // one tile holding chat c. The later JSON import is a bare workspace instead.
        String manifest = "{\"format\":\"NyaLLM\",\"version\":3,\"workspace\":{\"conversations\":[{\"id\":\"c\",\"title\":\"带附件的对话\","
                + "\"messages\":[{\"id\":\"m\",\"role\":\"user\",\"text\":\"请看附件\",\"files\":[" + file + "]}]}],\"tiles\":[{\"id\":\"t\",\"panes\":[\"c\"]}],\"activeTile\":\"t\"}}";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("workspace.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("attachments/0a1b2c3d-0000-4000-8000-00000000000a"));
            zip.write("附件".getBytes(StandardCharsets.UTF_8));
        }
        app.settings("数据控制");
        app.tap("导入备份");
        pick(app, file("in.zip", bytes.toByteArray()));
        // Import asks first. 替换并导入 replaces the current chats, as the missing 带附件的对话 shows after
        // the next import.
        app.waitFor("替换并导入");
        app.tap("替换并导入");
        assertEquals("备份已导入", AppDriver.toast());
        assertNotNull(app.find("请看附件"));
        assertNotNull(app.findContaining("note.txt"));
        app.settings("数据控制");
        File zip = file("out.zip", new byte[0]);
        app.tap("导出备份");
        pick(app, zip);
        // Waits for the saved toast before opening the archive the app wrote to the picked file.
        app.until("the export", () -> "备份已保存".equals(AppDriver.toast()));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // workspace.json comes first, followed by the one attachment.
        assertEquals(2, names.size());
        assertEquals("workspace.json", names.get(0));
        assertTrue(names.get(1).startsWith("attachments/"));
        app.tap("导入备份");
        // A bare JSON workspace from a .json file is accepted too.
        pick(app, file("old.json", "{\"conversations\":[{\"id\":\"j\",\"title\":\"来自 JSON\",\"messages\":[{\"id\":\"m\",\"role\":\"user\",\"text\":\"旧消息\"}]}]}".getBytes(StandardCharsets.UTF_8)));
        app.waitFor("替换并导入");
        app.tap("替换并导入");
        app.home();
        app.tap("打开历史侧栏");
        assertNotNull(app.find("来自 JSON"));
        assertNull(app.find("带附件的对话"));
        app.tap("设置");
        app.tap("数据控制");
        // The first tap opens the confirmation, and the second, with the same label, confirms it.
        app.tap("清空对话");
        app.tap("清空对话");
        app.home();
        app.tap("打开历史侧栏");
        // With no chats left, the drawer shows the same message as a search with no match.
        assertNotNull(app.find("没有匹配的对话"));
        assertNull(app.find("来自 JSON"));
    }

    @Test
    public void browserAndSshOpenTheirIntentsOrSayWhatIsWrong() {
        AppDriver app = new AppDriver();
        app.settings("浏览器与 SSH");
        ShadowActivity activity = shadowOf(app.activity);
        app.type("网页地址", "https://example.com/page");
        // The view intent carries the URL exactly as typed. An ftp address gets a toast instead.
        app.tap("在浏览器打开");
        Intent web = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());
        app.type("网页地址", "ftp://example.com");
        app.tap("在浏览器打开");
        assertEquals("请填写有效的网页地址。", AppDriver.toast());
        app.type("SSH 地址", "me@host.example:2222");
        app.tap("打开 SSH 客户端");
        assertEquals("ssh://me@host.example:2222", activity.getNextStartedActivity().getDataString());
        app.type("SSH 地址", "me@host.example:2222/path");
        app.tap("打开 SSH 客户端");
        assertEquals("请填写有效的 SSH 地址。", AppDriver.toast());
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void helpShowsTheHelpPage() {
        AppDriver app = new AppDriver();
        app.settings("使用帮助");
        // Only the section headings are checked, each by its exact text.
        for (String heading : new String[]{"新对话与新窗口", "侧栏与任务栏", "窗口菜单", "模型与工具"})
            assertNotNull(heading, app.find(heading));
    }
}
