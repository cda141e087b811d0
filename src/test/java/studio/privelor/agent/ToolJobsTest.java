package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import studio.privelor.stubs.Stubs;

/** J6 web search, J7 attachments and J8 local tools, each as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolJobsTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.fresh();
    }

    @Test
    public void webSearchAsksForAKeyThenBuildsTheReplyOnSources() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.tap("搜索");
        app.tap("搜索服务商");
        app.tap("Tavily");
        app.type("搜索 API Key", Stubs.SEARCH_KEY);
        // One result per search, which is why the sources button reads 1.
        app.type("结果数量（1 至 10）", "1");
        app.tap("深入搜索");
        app.tap("保存搜索设置");
        assertEquals("搜索设置已保存", AppDriver.toast());
        app.tap("搜索");
        assertTrue(app.find("搜索").isSelected());
        app.send("green tea robolectric");
        // The sources button appears once the reply has been built.
        app.until("the reply", () -> app.find("查看 1 条搜索来源") != null);
        // One result of the two pages that match; deep search gives the page's whole text, which
        // reaches the model in the system prompt.
        assertTrue(Stubs.model.received().toString().contains("each time a little longer"));
        app.tap("查看 1 条搜索来源");
        app.tap("Brewing green tea at the right temperature");
        // Tapping a source starts an activity for that page's address.
        assertEquals("https://tea.example.com/green-tea-temperature",
                shadowOf(app.activity).getNextStartedActivity().getDataString());
        // Clearing the key leaves the toggle asking for one again.
        app.tap("联网搜索");
        // After the key is cleared, a field asking for a Tavily key is shown again.
        app.tap("清除独立搜索 Key");
        assertEquals("独立 Key 已清除", AppDriver.toast());
        assertNotNull(app.field("填写 Tavily Key"));
        // DeepSeek search without its own key uses the saved DeepSeek model key.
        app.tap("搜索服务商");
        // DeepSeek search has no key of its own here; the DeepSeek model key saved next is used.
        app.tap("DeepSeek");
        app.tap("保存搜索设置");
        app.tap("模型服务商");
        app.tap("DeepSeek");
        app.type("API Key", Stubs.SEARCH_KEY);
        app.tap("保存");
        app.tap("搜索");
        app.tap("搜索");
        assertTrue(app.find("搜索").isSelected());
        app.send("green tea");
        // Two replies, each with one source button, prove the second search went through.
        app.until("the second reply", () -> app.views().stream()
                .filter(view -> AppDriver.label(view).equals("查看 1 条搜索来源")).count() == 2);
    }

    @Test
    public void attachmentsArePreviewedRemovedRefusedAndSent() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        // Registers Picked under the authority "picked", matching the Uris that uri builds.
        Robolectric.setupContentProvider(Picked.class, "picked");
        File dir = app.activity.getCacheDir();
        File notes = write(dir, "notes.txt", "第一行笔记\nsecond line".getBytes(StandardCharsets.UTF_8));
        File empty = write(dir, "empty.txt", new byte[0]);
        // Image and DOCX bytes come from AttachmentStoreTest's helpers.
        File photo = write(dir, "photo.png", AttachmentStoreTest.png(40, 30));
        File docx = write(dir, "report.docx", AttachmentStoreTest.docx("报告正文"));
        File pdf = write(dir, "paper.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        app.tap("附件");
        app.tap("文件");
        // The file picker asks for any type; all five files come back in one result.
        assertEquals("*/*", pick(app, notes, docx, photo, pdf, empty));
        app.until("the chips", () -> app.find("photo.png") != null);
        // The empty file is refused with a toast; the others become chips.
        assertEquals("文件为空。", AppDriver.toast());
        app.tap("report.docx");
        app.waitFor("报告正文");
        app.tap("notes.txt");
        app.waitFor("第一行笔记\nsecond line");
        app.tap("photo.png");
        // The image preview is done once the loading text is gone, and no preview error is shown.
        app.until("the image preview", () -> app.find("正在读取…") == null);
        assertNull(app.find("无法预览此附件。"));
        app.tap("移除 notes.txt");
        assertNull(app.find("移除 notes.txt"));
        app.tap("附件");
        app.tap("图片");
        assertEquals("image/*", pick(app, write(dir, "tool.bin", new byte[]{1, 2, 3})));
        app.until("the refusal", () -> AppDriver.toast().startsWith("支持 JPEG"));
        // The removed notes.txt and the refused files are not sent; the reply lists the DOCX as
        // text, the image by type and the PDF by name.
        app.send("请看附件");
        // The model stand-in names what it got: the DOCX as text, the image, the PDF as a file.
        app.until("the reply", () -> app.findContaining(
                "Attachments: 附件 report.docx 的内容, image/png image, paper.pdf") != null);
    }

    @Test
    public void localToolsRunAndTheirArtifactsAreSaved() throws Exception {
        AppDriver app = new AppDriver();
        app.connectModel();
        app.tap("工具");
        app.tap("本地工具与子 Agent");
        // Each "tool:" line becomes a tool call in the reply: 6 × 7 gives 42, the delegate gets
        // its own reply, and the artifact and chart are saved.
        app.send("tool: nya_calculate {\"operation\":\"multiply\",\"a\":6,\"b\":7}\ntool: nya_time\n"
                + "tool: nya_delegate {\"task\":\"复核答案\"}\n"
                + "tool: nya_artifact {\"name\":\"notes.md\",\"content\":\"# 笔记\"}\n"
                + "tool: nya_chart {\"title\":\"销量\",\"labels\":[\"一月\",\"二月\"],\"values\":[3,5]}");
        app.until("the reply", () -> app.find("已保存图片 销量.png") != null);
        assertNotNull(app.find("42"));
        assertNotNull(app.findContaining("You said: \"复核答案\""));
        assertNotNull(app.find("已保存产物 notes.md"));
        // The artifacts show under the reply; one opens and is saved where the picker points.
        assertNotNull(app.find("销量.png"));
        app.tap("notes.md");
        app.waitFor("# 笔记");
        app.tap("保存文件");
        // 保存文件 starts a create-document request titled notes.md; the test answers it with a file
        // Uri in the cache folder.
        Intent create = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("notes.md", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(app.activity.getCacheDir(), "saved.md");
        shadowOf(app.activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(saved)));
        app.until("the save", () -> "文件已保存".equals(AppDriver.toast()));
        // The saved file holds exactly the artifact's content.
        assertEquals("# 笔记", Files.readString(saved.toPath()));
        // With Tavily, the model may read a page once the user allows it.
        app.tap("搜索");
        app.tap("搜索服务商");
        app.tap("Tavily");
        app.type("搜索 API Key", Stubs.SEARCH_KEY);
        app.tap("保存搜索设置");
        app.tap("搜索");
        app.send("tool: nya_read_page {\"url\":\"https://tea.example.com/green-tea-temperature\"}");
        // Reading a page waits for the user to allow it once before it runs.
        app.waitFor("等待工具确认");
        app.tap("查看");
        app.tap("允许一次");
        app.until("the page", () -> app.findContaining("Steep for two minutes") != null);
    }

    /** Answers the document picker with the files' content Uris as the system does; gives its type. */
    private static String pick(AppDriver app, File... files) {
        // The last activity started for a result is the picker; its first Uri creates the ClipData
        // and the rest are added as items.
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", Picked.uri(files[0])));
        for (int i = 1; i < files.length; i++)
            result.getClipData().addItem(new ClipData.Item(Picked.uri(files[i])));
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, result);
        return picker.getType();
    }

    /** The documents provider behind the picker: names and bytes of files in the cache folder. */
    public static final class Picked extends ContentProvider {
        /**
         * The file name is the last path segment, which openFile and query read back.
         */
        static Uri uri(File file) { return Uri.parse("content://picked/" + file.getName()); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only from the cache folder; a missing name throws FileNotFoundException.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * One row with just the display name, which is all the picked files need.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Files.write replaces any file with the same name.
     */
    private static File write(File dir, String name, byte[] data) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }
}
