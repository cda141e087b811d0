/*
 * Imports user-picked files into an app-private attachments folder, accepting them by their
 * content (PDF header, DOCX zip body, decodable image bounds, strict UTF-8 text). It also builds
 * generated documents, bar charts and data-URL images, then turns stored attachments back into
 * JSON message parts. importFile, writeArtifact, writeChart and storeImage all save bytes through
 * write, which stores them under a UUID-shaped id by writing a temporary file and renaming it.
 * file(id) checks that id shape before any path is built. appendTo reads attachments back and
 * sends images as base64 data URLs, PDFs as a file part or rendered pages depending on provider,
 * and other kinds as extracted text.
 */
package studio.privelor.agent;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class AttachmentStore {
    static final int MAX_FILES = 6;
    /**
     * Size cap for imported files and for every read back from disk; length() also reports files
     * above it as unusable.
     */
    static final int MAX_FILE_BYTES = 6 * 1024 * 1024;
    static final long MAX_TURN_BYTES = 12L * 1024L * 1024L;
    /**
     * Shared limit: UTF-8 bytes for text attachments and artifacts, and characters of extracted
     * DOCX text.
     */
    private static final int TEXT_LIMIT = 128 * 1024;
    private final File folder;
    private final ContentResolver resolver;

    AttachmentStore(Context context) {
        folder = new File(context.getFilesDir(), "attachments");
        resolver = context.getContentResolver();
    }

    JSONObject importFile(Uri source) throws Exception {
        String name = displayName(source);
        int dot = name.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1, so the whole name becomes the extension, e.g.
        // "README" gives "readme"; "Notes.TXT" gives "txt".
        String ext = name.substring(Math.max(0, dot + 1)).toLowerCase(Locale.ROOT);
        // The provider's declared MIME type is only a hint for text detection; the stored mime and
        // kind come from the bytes and extension below.
        String declared = resolver.getType(source);
        String id = Workspace.id();
        byte[] data;
        try (InputStream input = resolver.openInputStream(source)) {
            // read throws as soon as the stream exceeds MAX_FILE_BYTES, so oversized files never
            // fully load.
            data = read(input, MAX_FILE_BYTES);
        }
        if (data.length == 0) throw new IOException("文件为空。");
        String mime;
        String kind;
        // Checks run in this order: PDF magic bytes win over any extension, then a .docx name,
        // then image header sniffing, then text.
        if (startsPdf(data)) {
            mime = "application/pdf";
            kind = "pdf";
        } else if ("docx".equals(ext)) {
            // Called only to validate: it throws when the zip has no readable body text, and the
            // extracted text is discarded.
            readDocx(data);
            kind = "docx";
            mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode reads the header for size and type without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth > 0 && options.outHeight > 0
                    && options.outMimeType != null
                    && options.outMimeType.matches("image/(jpeg|png|gif|webp)")) {
                long pixels = (long) options.outWidth * options.outHeight;
                // Both sides and the area are capped, e.g. 10000 x 6000 = 60,000,000 pixels is
                // rejected although each side is under 15000.
                if (options.outWidth > 15000 || options.outHeight > 15000 || pixels > 50_000_000L) {
                    throw new IOException("图片分辨率过大。");
                }
                mime = options.outMimeType;
                kind = "image";
            } else {
                // && binds tighter than ||, so either a text/ declared type or a listed extension
                // is enough.
                boolean text = declared != null && declared.startsWith("text/")
                        || ext.matches("txt|md|csv|tsv|json|jsonl|xml|yaml|yml|log|html|css|js|ts|py|java|kt|sql|toml|ini|c|cpp|rs|go|sh");
                if (!text) throw new IOException("支持 JPEG、PNG、GIF、WebP、PDF、DOCX 和 UTF-8 文本文件。");
                // Validates UTF-8 and size only; the decoded text is not kept, the raw bytes are
                // stored.
                readText(data);
                mime = "text/plain";
                kind = "text";
            }
        }
        // Writing happens only after validation, so a rejected file leaves nothing in the folder.
        write(id, data);
        return new JSONObject().put("id", id).put("name", name).put("mime", mime)
                .put("kind", kind).put("size", data.length);
    }

    /**
     * Falls back to "附件" when the provider query throws, returns no row or gives a blank name. The
     * result is only a label in the JSON, because the disk path comes from the id.
     */
    private String displayName(Uri source) {
        String result = null;
        try (Cursor cursor = resolver.query(source, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) result = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        String safe = result == null || result.trim().isEmpty() ? "附件" : result;
        // Control characters and both slash kinds become underscores before truncation to 120
        // characters.
        safe = safe.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        return safe.substring(0, Math.min(safe.length(), 120));
    }

    static boolean validId(String value) {
        // Accepts only lowercase hex in the 8-4-4-4-12 layout, so a value such as "../x" can never
        // become a path inside the folder.
        return value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    File file(String id) throws IOException {
        if (!validId(id)) throw new IOException("附件标识无效。");
        return new File(folder, id);
    }

    boolean available(JSONObject attachment) {
        return length(attachment) > 0L;
    }

    /**
     * Returns -1 for an invalid id, a missing file or one above MAX_FILE_BYTES. An empty file
     * returns 0, which available() also treats as missing.
     */
    long length(JSONObject attachment) {
        try {
            File file = file(attachment.optString("id"));
            return file.isFile() && file.length() <= MAX_FILE_BYTES ? file.length() : -1L;
        } catch (IOException error) {
            return -1L;
        }
    }

    byte[] bytes(String id) throws IOException {
        try (FileInputStream input = new FileInputStream(file(id))) {
            return read(input, MAX_FILE_BYTES);
        }
    }

    synchronized void write(String id, byte[] data) throws IOException {
        // isDirectory is checked again after a failed mkdirs, because the folder may have been
        // created in the meantime.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("无法创建附件目录。");
        }
        File destination = file(id);
        // The temporary file sits in the same folder, so renameTo moves it within one file system.
        File temporary = File.createTempFile("attachment-", ".tmp", folder);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data);
            }
            if (!temporary.renameTo(destination)) throw new IOException("无法保存附件。");
        } finally {
            // After a successful rename the temporary file no longer exists; this removes it only
            // when writing or renaming failed.
            if (temporary.exists()) temporary.delete();
        }
    }

    JSONObject writeArtifact(String id, String name, String content) throws Exception {
        // The stem is 1–76 letters, digits, spaces, underscores, dots or hyphens, followed by one
        // of four extensions; a leading dot is refused separately.
        if (!name.matches("[\\p{L}\\p{N} _.-]{1,76}\\.(md|txt|csv|json)")
                || name.startsWith(".")) {
            throw new IOException("请使用普通的 .md、.txt、.csv 或 .json 文件名。");
        }
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        if (data.length == 0 || data.length > TEXT_LIMIT) {
            throw new IOException("文档须为非空，大小最多 128 KB。");
        }
        write(id, data);
        // The caller supplies the id, and write rejects it through file() unless it has the UUID
        // shape.
        return artifact(id, name, "text/plain", "text", data.length);
    }

    JSONObject writeChart(String title, JSONArray labels, JSONArray values) throws Exception {
        int count = labels.length();
        if (count < 1 || count != values.length() || count > 10) {
            throw new IOException("图表需要 1 至 10 个标签和等量的数值。");
        }
        // Starting both bounds at 0 keeps the zero baseline inside the plotted range even when all
        // values share one sign.
        double min = 0.0;
        double max = 0.0;
        for (int i = 0; i < count; i++) {
            double value = values.getDouble(i);
            if (!Double.isFinite(value) || Math.abs(value) > 1.0e12) {
                throw new IOException("图表数值超出范围。");
            }
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // When every value is 0, range falls back to 1 to avoid division by zero; zero then sits
        // at top.
        double range = max > min ? max - min : 1.0;
        int width = 900;
        int height = 440;
        int left = 36;
        int top = 52;
        int area = 310;
        // Vertical position of the zero baseline; bars grow up or down from it.
        float zero = (float) (max / range) * area + top;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(25f);
            paint.setColor(0xff342738);
            canvas.drawText(Workspace.clipped(title, 30), left, 37f, paint);
            paint.setColor(0xffd8d3dd);
            canvas.drawLine(left, zero, width - left, zero, paint);
            // Horizontal width per bar, e.g. 4 labels give (900 - 72) / 4 = 207 px.
            float slot = (float) (width - left * 2) / count;
            for (int i = 0; i < count; i++) {
                float x = left + i * slot;
                // Example with values 5 and -5: range 10 and zero = 207, so 5 maps to y = 52 and
                // -5 maps to y = 362; each bar spans from y to zero.
                float y = (float) ((max - values.getDouble(i)) / range) * area + top;
                paint.setColor(0xffa16a8a);
                // A value of exactly 0 would give a zero-height rectangle, so none is drawn.
                if (y != zero) {
                    canvas.drawRoundRect(x + 8f, Math.min(y, zero), x + slot - 8f,
                            Math.max(y, zero), 6f, 6f, paint);
                }
                paint.setColor(0xff342738);
                paint.setTextSize(Math.min(20f, slot / 4f));
                canvas.drawText(Workspace.clipped(labels.getString(i), 7), x + 8f, 405f, paint);
            }
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            byte[] data = output.toByteArray();
            String id = Workspace.id();
            write(id, data);
            String safe = Workspace.clipped(title.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim(), 50);
            return artifact(id, (safe.isEmpty() ? "图表" : safe) + ".png", "image/png",
                    "image", data.length);
        } finally {
            // Recycling in finally frees the pixel memory even when compression or write throws.
            bitmap.recycle();
        }
    }

    /**
     * Returns null instead of throwing when the prefix, length or decoded image is unacceptable.
     * Malformed base64 makes Base64.decode throw instead.
     */
    JSONObject storeImage(String dataUrl, String title) throws Exception {
        int comma = dataUrl.indexOf(',');
        if (comma < 0 || dataUrl.length() > 8 * 1024 * 1024
                || !dataUrl.substring(0, comma).matches("data:image/(png|jpeg|webp);base64")) {
            return null;
        }
        byte[] data = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The declared prefix and the real format may differ; only the decoded header's type must
        // be PNG, JPEG or WebP, and it also sets the extension.
        if (data.length > MAX_FILE_BYTES || options.outWidth < 1 || options.outHeight < 1
                || (long) options.outWidth * options.outHeight > 24_000_000L
                || options.outMimeType == null
                || !options.outMimeType.matches("image/(png|jpeg|webp)")) {
            return null;
        }
        String id = Workspace.id();
        // "image/jpeg" gives the extension "jpeg".
        String extension = options.outMimeType.substring("image/".length());
        write(id, data);
        return artifact(id, title + "." + extension, options.outMimeType, "image", data.length);
    }

    private JSONObject artifact(String id, String name, String mime, String kind, int size)
            throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("mime", mime)
                .put("kind", kind).put("size", size);
    }

    /**
     * An invalid id is ignored silently, and a missing file is not an error.
     */
    void discard(String id) {
        try {
            file(id).delete();
        } catch (IOException ignored) {
        }
    }

    Bitmap preview(JSONObject attachment, int size) throws IOException {
        File file = file(attachment.optString("id"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int scale = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / scale > size * 2) scale *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    Bitmap previewPdf(JSONObject attachment) throws Exception {
        File file = file(attachment.getString("id"));
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(descriptor);
                PdfRenderer.Page page = renderer.openPage(0)) {
            // Only the first page is rendered for the preview.
            return renderPage(page);
        }
    }

    private static Bitmap renderPage(PdfRenderer.Page page) {
        // Scales so the longer side is 1250 px, e.g. a 612 x 792 page becomes 966 x 1250; Math.max
        // keeps each side at least 1.
        float scale = 1250f / Math.max(page.getWidth(), page.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)),
                Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        // The page draws onto this bitmap, so areas it leaves unpainted stay white instead of
        // transparent when later saved as JPEG.
        bitmap.eraseColor(Color.WHITE);
        try {
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException error) {
            // The bitmap is released on failure; on success the caller owns it and must recycle
            // it.
            bitmap.recycle();
            throw error;
        }
    }

    String textPreview(JSONObject attachment) throws Exception {
        byte[] data = bytes(attachment.getString("id"));
        // Re-parses the stored bytes each time; kinds other than docx and text yield an empty
        // string.
        switch (attachment.optString("kind")) {
            case "docx":
                return readDocx(data);
            case "text":
                return readText(data);
            default:
                return "";
        }
    }

    void appendTo(JSONArray parts, JSONObject attachment, String provider)
            throws Exception {
        String id = attachment.getString("id");
        String name = attachment.optString("name");
        switch (attachment.optString("kind")) {
            case "image": {
                String mime = attachment.optString("mime");
                // GIF is accepted here because importFile can store GIFs, while storeImage never
                // produces them.
                if (!mime.matches("image/(jpeg|png|webp|gif)")) {
                    throw new IOException("图片格式无效。");
                }
                parts.put(image(bytes(id), mime));
                break;
            }
            case "pdf":
                // Only these providers receive the PDF itself as a base64 file part; all others
                // get each page as a JPEG image.
                if ("openai".equals(provider) || "custom".equals(provider)) {
                    parts.put(new JSONObject().put("type", "file").put("file",
                            new JSONObject().put("filename", name)
                                    .put("file_data", dataUrl(bytes(id), "application/pdf"))));
                } else {
                    appendPages(parts, id, name);
                }
                break;
            default:
                // Covers docx and text, prefixed with a label naming the file; any other kind
                // sends only that label.
                parts.put(text("附件 " + name + " 的内容\n" + textPreview(attachment)));
                break;
        }
    }

    private void appendPages(JSONArray parts, String id, String name) throws Exception {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file(id),
                ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(descriptor)) {
            // The page count is checked before any page is rendered, so nothing is appended for
            // longer documents.
            if (renderer.getPageCount() > 8) throw new IOException("此服务商的 PDF 图片模式支持最多 8 页。");
            for (int index = 0; index < renderer.getPageCount(); index++) {
                // Each page is closed before the next opens, because PdfRenderer allows only one
                // open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(index)) {
                    Bitmap bitmap = renderPage(page);
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 83, output);
                        // A text label precedes each page image so the model can tell pages apart.
                        parts.put(text(name + " · 第 " + (index + 1) + " 页"));
                        parts.put(image(output.toByteArray(), "image/jpeg"));
                    } finally {
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    private static boolean startsPdf(byte[] data) {
        return data.length >= 5
                && new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-");
    }

    static JSONObject text(String value) throws Exception {
        return new JSONObject().put("type", "text").put("text", value);
    }

    private static JSONObject image(byte[] data, String mime) throws Exception {
        return new JSONObject().put("type", "image_url").put("image_url",
                new JSONObject().put("url", dataUrl(data, mime)));
    }

    private static String dataUrl(byte[] data, String mime) {
        return "data:" + mime + ";base64,"
                + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String readText(byte[] data) throws Exception {
        if (data.length > TEXT_LIMIT) throw new IOException("文本附件最多 128 KB。");
        for (byte current : data) {
            // A NUL byte is taken as a sign of a non-UTF-8 encoding such as UTF-16 and is rejected
            // before decoding.
            if (current == 0) throw new IOException("请选择 UTF-8 编码的文本文件。");
        }
        try {
            // A fresh decoder reports malformed input as CharacterCodingException instead of
            // substituting characters; a leading byte-order mark is stripped.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(data)).toString()
                    .replaceFirst("^\\uFEFF", "");
        } catch (CharacterCodingException error) {
            throw new IOException("请选择 UTF-8 编码的文本文件。");
        }
    }

    private static String readDocx(byte[] data) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int entries = 0;
            long total = 0;
            ZipEntry entry;
            // Entry count and total inflated size are capped to guard against zip bombs.
            while ((entry = zip.getNextEntry()) != null) {
                // Past 200 entries the loop stops and falls through to the "无法读取" error.
                if (++entries > 200) break;
                if (!"word/document.xml".equals(entry.getName())) {
                    // Other entries are inflated and discarded only to count their bytes towards
                    // the 18 MiB total.
                    while (true) {
                        int read = zip.read(buffer);
                        if (read == -1) break;
                        total += read;
                        if (total > 18L * 1024L * 1024L) {
                            throw new IOException("DOCX 解压大小超出限制。");
                        }
                    }
                    continue;
                }
                // The body XML is capped separately at MAX_FILE_BYTES and not added to total.
                byte[] xml = read(zip, MAX_FILE_BYTES);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
                StringBuilder result = new StringBuilder();
                for (int event = parser.getEventType();
                     event != XmlPullParser.END_DOCUMENT;
                     event = parser.next()) {
                    // Text content of each t element is appended, and each closing p adds a
                    // newline, so paragraphs become lines.
                    if (event == XmlPullParser.START_TAG && "t".equals(parser.getName())) {
                        result.append(parser.nextText());
                    }
                    if (event == XmlPullParser.END_TAG && "p".equals(parser.getName())) {
                        result.append('\n');
                    }
                    if (result.length() > TEXT_LIMIT) {
                        throw new IOException("DOCX 正文过长，请拆成较短的文档。");
                    }
                }
                // The first body entry found decides the result; blank text is an error, not an
                // empty string.
                if (result.toString().trim().isEmpty()) throw new IOException("DOCX 中没有可读取的正文。");
                return result.toString().trim();
            }
        }
        throw new IOException("无法读取 DOCX 正文。");
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        // openInputStream can return null, which is reported here as an unopenable file.
        if (input == null) throw new IOException("文件无法打开。");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checking before each write allows exactly limit bytes and fails on the first chunk
            // that would pass it.
            if (output.size() + read > limit) {
                throw new IOException("附件或文档正文超出大小限制。");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
