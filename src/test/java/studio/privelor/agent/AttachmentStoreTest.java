package studio.privelor.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentStoreTest {
    private Context context;
    private AttachmentStore store;
    private File folder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers ToolJobsTest.Picked as the provider for the picked authority that pick's URIs
        // use.
        Robolectric.setupContentProvider(ToolJobsTest.Picked.class, "picked");
        store = new AttachmentStore(context);
        folder = new File(context.getFilesDir(), "attachments");
    }

    @Test
    public void importKeepsSupportedFilesAndRefusesTheRestLeavingNothing() throws Exception {
        // The leading U+FEFF byte order mark does not appear in textPreview.
        JSONObject text = pick("笔记.md", "\uFEFF第一行\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("text", text.getString("kind"));
        assertEquals("笔记.md", text.getString("name"));
        assertEquals("第一行\n", store.textPreview(text));
        // Kind comes from the bytes first: a PDF named .txt is a PDF, a PNG named .bin an image.
        assertEquals("pdf", pick("x.txt", ascii("%PDF-1.7 body")).getString("kind"));
        JSONObject image = pick("chart.bin", png(20, 10));
        assertEquals("image/png", image.getString("mime"));
        // A 20-pixel-wide image keeps width 20 in a preview requested at 650.
        assertEquals(20, store.preview(image, 650).getWidth());
        assertEquals("第一段\n第二段", store.textPreview(pick("a.docx", docx("第一段", "第二段"))));
        // The count is taken after the accepted imports, so every later refusal is checked against
        // it.
        int stored = folder.list().length;
        assertRefused("文件为空。", () -> pick("e.txt", new byte[0]));
        String utf8 = "请选择 UTF-8 编码的文本文件。";
        // Input with NUL bytes is refused as non-UTF-8; 0xC3 followed by '(' is an invalid UTF-8
        // sequence.
        assertRefused(utf8, () -> pick("u.txt", new byte[]{'a', 0, 'b', 0}));
        assertRefused(utf8, () -> pick("u.txt", new byte[]{(byte) 0xC3, '('}));
        // 128 * 1024 + 1 = 131,073 bytes, one past the text limit, while MAX_FILE_BYTES + 1 trips
        // the general size check with its own message.
        assertRefused("文本附件最多 128 KB。", () -> pick("big.txt", new byte[128 * 1024 + 1]));
        assertRefused("附件或文档正文超出大小限制。",
                () -> pick("huge.txt", new byte[AttachmentStore.MAX_FILE_BYTES + 1]));
        assertRefused("支持 JPEG、PNG、GIF、WebP、PDF、DOCX 和 UTF-8 文本文件。",
                () -> pick("tool.exe", new byte[]{1, 2}));
        assertRefused("图片分辨率过大。", () -> pick("wide.png", png(15001, 1)));
        assertRefused("DOCX 中没有可读取的正文。", () -> pick("blank.docx", docx(" ")));
        assertRefused("无法读取 DOCX 正文。", () -> pick("other.docx", zip("word/other.xml", "<x/>")));
        assertEquals(stored, folder.list().length);
        // An id that climbs out of the folder is refused.
        assertRefused("附件标识无效。", () -> store.file("../attachments"));
    }

    @Test
    public void artifactsAreCheckedStoredRevisedAndSent() throws Exception {
        String id = Workspace.id();
        JSONObject artifact = store.writeArtifact(id, "报告 v1.md", "# 初稿");
        assertEquals("text", artifact.getString("kind"));
        // The same name is overwritten, so the first artifact record now reads the revised text.
        store.writeArtifact(id, "报告 v1.md", "# 定稿");
        assertEquals("# 定稿", store.textPreview(artifact));
        // Refused names: a leading dot, a slash, a .exe suffix, and an 80-character name built
        // from a 77-character stem.
        for (String name : new String[]{".a.md", "a/b.md", "run.exe", "x".repeat(77) + ".md"})
            assertRefused("请使用普通的 .md、.txt、.csv 或 .json 文件名。",
                    () -> store.writeArtifact(Workspace.id(), name, "x"));
        String size = "文档须为非空，大小最多 128 KB。";
        assertRefused(size, () -> store.writeArtifact(Workspace.id(), "e.txt", ""));
        // 50,000 copies of 字 take 150,000 UTF-8 bytes (3 each), over the 131,072-byte limit; an
        // empty document is refused with the same message.
        assertRefused(size, () -> store.writeArtifact(Workspace.id(), "w.txt", "字".repeat(50_000)));
        // Sent as parts: text with its name, images and (for custom) PDFs as data URLs.
        JSONArray parts = new JSONArray();
        store.appendTo(parts, artifact, "custom");
        assertEquals("附件 报告 v1.md 的内容\n# 定稿", parts.getJSONObject(0).getString("text"));
        JSONObject pdf = pick("p.pdf", ascii("%PDF-1.4"));
        store.appendTo(parts, pdf, "custom");
        // The PDF goes as a file part whose data URL holds the base64 of the 8 bytes.
        assertEquals("data:application/pdf;base64,JVBERi0xLjQ=",
                parts.getJSONObject(1).getJSONObject("file").getString("file_data"));
        byte[] image = png(4, 4);
        // A data URL's stated type gives way to the decoded one; other data URLs are not stored.
        JSONObject stored = store.storeImage("data:image/jpeg;base64,"
                + Base64.encodeToString(image, Base64.NO_WRAP), "图");
        // The stored name takes .png from the decoded type, not jpeg from the data URL.
        assertEquals("图.png", stored.getString("name"));
        assertArrayEquals(image, store.bytes(stored.getString("id")));
        // An SVG data URL is not stored, and storeImage returns null.
        assertNull(store.storeImage("data:image/svg+xml;base64,PHN2Zy8+", "图"));
        store.appendTo(parts, stored, "openai");
        assertTrue(parts.getJSONObject(2).getJSONObject("image_url").getString("url")
                .startsWith("data:image/png;base64,"));
        // After mime is changed to svg on the record, appendTo refuses it, so the type is checked
        // again when the part is built.
        stored.put("mime", "image/svg+xml");
        assertRefused("图片格式无效。", () -> {
            store.appendTo(parts, stored, "openai");
            return null;
        });
    }

    @Test
    public void chartsDrawBarsEitherSideOfZero() throws Exception {
        // The slash in the title becomes an underscore in the file name; a blank title falls back
        // to 图表.png.
        JSONObject chart = store.writeChart("销量/月", array("一月", "二月"), array(30, -10));
        assertEquals("销量_月.png", chart.getString("name"));
        assertEquals("image", chart.getString("kind"));
        byte[] data = store.bytes(chart.getString("id"));
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(900, bitmap.getWidth());
        // With 30 and -10 the baseline sits at y 284: the first bar rises above it, the second
        // hangs below it.
        int bar = 0xffa16a8a, white = 0xffffffff;
        // x 200 lies in the first bar and x 650 in the second, while y 150 is above the baseline
        // and y 330 below it.
        assertEquals(bar, bitmap.getPixel(200, 150));
        assertEquals(white, bitmap.getPixel(200, 330));
        assertEquals(white, bitmap.getPixel(650, 150));
        assertEquals(bar, bitmap.getPixel(650, 330));
        assertEquals("图表.png", store.writeChart(" ", array("a"), array(0)).getString("name"));
        String count = "图表需要 1 至 10 个标签和等量的数值。";
        // Labels and values must be equal in number and between 1 and 10; mismatched, empty and
        // 11-entry inputs are refused.
        assertRefused(count, () -> store.writeChart("t", array("a"), array()));
        assertRefused(count, () -> store.writeChart("t", array(), array()));
        assertRefused(count, () -> store.writeChart("t", new JSONArray(Collections.nCopies(11, "a")),
                new JSONArray(Collections.nCopies(11, 1))));
        assertRefused("图表数值超出范围。", () -> store.writeChart("t", array("a"), array(2e12)));
    }

    private JSONObject pick(String name, byte[] data) throws Exception {
        Uri uri = Uri.parse("content://picked/" + name);
        // Each pick registers a fresh stream, which importFile reads only once.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return store.importFile(uri);
    }

    private static JSONArray array(Object... values) {
        return new JSONArray(Arrays.asList(values));
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void assertRefused(String message, Callable<?> action) {
        try {
            action.call();
            // fail throws an AssertionError, which is not an Exception, so an accepted action
            // escapes the catch and fails the test.
            fail("accepted; expected " + message);
        } catch (Exception refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap; PNG ignores the quality value of 100.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] docx(String... paragraphs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String paragraph : paragraphs)
            body.append("<w:p><w:r><w:t>").append(paragraph).append("</w:t></w:r></w:p>");
        // The only entry is word/document.xml; zip with any other entry gives a DOCX the store
        // cannot read.
        return zip("word/document.xml",
                "<w:document xmlns:w=\"w\"><w:body>" + body + "</w:body></w:document>");
    }

    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
