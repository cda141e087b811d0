/*
 * Packs a workspace and its attachment files into a zip archive, and restores either such an
 * archive or a bare JSON manifest back into a workspace. write puts the workspace JSON first, then
 * one entry per stored attachment referenced by chats, messages or the wallpaper. read checks the
 * first two bytes for a zip signature. For an archive, it stores each attachment under a fresh id
 * and rewrites the workspace's references to match. The returned Restore keeps those staged ids so
 * the caller can delete them if the restore is abandoned.
 */
package studio.privelor.agent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkspaceBackup {
    /**
     * 256 MiB cap on manifest plus attachment bytes, checked before writing and on the running
     * uncompressed total while reading.
     */
    private static final long MAX_ARCHIVE = 256L * 1024L * 1024L;
    /**
     * 8 MiB cap on the manifest JSON alone.
     */
    private static final int MAX_WORKSPACE = 8 * 1024 * 1024;
    private static final String MANIFEST = "workspace.json";
    private static final String FILES = "attachments/";

    static void write(
            OutputStream output,
            Workspace workspace,
            AttachmentStore store
    ) throws Exception {
        byte[] manifest = new JSONObject()
                .put("format", "NyaLLM")
                .put("version", 3)
                .put("workspace", workspace.json())
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        if (manifest.length > MAX_WORKSPACE) {
            throw new IOException("对话数据超过备份上限。");
        }
        // A set, so an attachment referenced from several places is stored once; items that
        // store.available rejects are left out.
        Set<String> ids = new HashSet<>();
        visitAttachments(workspace, item -> {
            if (store.available(item)) ids.add(item.optString("id"));
        });
        if (AttachmentStore.validId(workspace.wallpaperId)
                && store.file(workspace.wallpaperId).isFile()) {
            ids.add(workspace.wallpaperId);
        }
        // The total is checked before the ZipOutputStream opens, so an oversize backup fails
        // without writing any zip output.
        long total = manifest.length;
        for (String id : ids) total += store.file(id).length();
        if (total > MAX_ARCHIVE) throw new IOException("备份超过 256 MB。");
        // Closing the ZipOutputStream also closes the caller's output stream.
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            add(zip, MANIFEST, manifest);
            for (String id : ids) add(zip, FILES + id, store.bytes(id));
        }
    }

    private static void add(
            ZipOutputStream zip,
            String name,
            byte[] data
    ) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    static Restore read(InputStream input, AttachmentStore store) throws Exception {
        if (input == null) throw new IOException("文件无法读取。");
        try (BufferedInputStream source = new BufferedInputStream(input)) {
            // Two bytes are peeked and then reset. A stream shorter than two bytes gets -1 from
            // read and is treated as JSON.
            source.mark(4);
            // "PK" starts a zip local header. Anything else is parsed as plain manifest JSON with
            // no attachments.
            boolean zip = source.read() == 'P' && source.read() == 'K';
            source.reset();
            if (!zip) {
                byte[] data = AttachmentStore.read(source, MAX_WORKSPACE);
                return new Restore(parse(data), store, new ArrayList<>());
            }
            return readArchive(source, store);
        }
    }

    private static Restore readArchive(
            InputStream input,
            AttachmentStore store
    ) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ZipEntry first = zip.getNextEntry();
            // The manifest must be the first entry, so every referenced id is known before any
            // attachment is read.
            if (first == null || !MANIFEST.equals(first.getName())) {
                throw new IOException("备份缺少对话数据。");
            }
            byte[] manifest = AttachmentStore.read(zip, MAX_WORKSPACE);
            Workspace workspace = parse(manifest);
            // Maps backup id to new id. An empty value means the id is referenced but not yet seen
            // in the archive; a filled value means it has been consumed.
            Map<String, String> ids = new HashMap<>();
            visitAttachments(workspace, item -> {
                String old = item.optString("id");
                if (AttachmentStore.validId(old)) ids.put(old, "");
            });
            if (AttachmentStore.validId(workspace.wallpaperId)) {
                ids.put(workspace.wallpaperId, "");
            }
            ArrayList<String> staged = new ArrayList<>();
            try {
                long total = manifest.length;
                int count = 0;
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    String old = name.startsWith(FILES)
                            ? name.substring(FILES.length())
                            : "";
                    // Rejects entries outside attachments/, ids the manifest never references,
                    // repeats, and more entries than distinct ids. Example: with ids {a, b}, a
                    // second attachments/a fails because a's value is no longer empty.
                    if (++count > ids.size()
                            || !ids.containsKey(old)
                            || !ids.get(old).isEmpty()) {
                        throw new IOException("备份包含无效或重复的附件。");
                    }
                    // Each entry is limited by MAX_FILE_BYTES, and the running sum guards the
                    // total decompressed size.
                    byte[] data = AttachmentStore.read(zip, AttachmentStore.MAX_FILE_BYTES);
                    total += data.length;
                    if (total > MAX_ARCHIVE) throw new IOException("备份解压大小超过 256 MB。");
                    // Each file is stored under a new id from Workspace.id rather than its backup
                    // id; the map records the pairing.
                    String replacement = Workspace.id();
                    store.write(replacement, data);
                    staged.add(replacement);
                    ids.put(old, replacement);
                }
                // A reference whose file never appeared still maps to an empty value, and an
                // unknown id gets the default, so either way it becomes empty.
                visitAttachments(workspace, item -> {
                    try {
                        // JSONException is checked, so it is wrapped to leave the lambda, and the
                        // catch below then removes staged files.
                        item.put("id", ids.getOrDefault(item.optString("id"), ""));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                });
                workspace.wallpaperId = ids.getOrDefault(workspace.wallpaperId, "");
                return new Restore(workspace, store, staged);
            } catch (Exception e) {
                for (String id : staged) store.discard(id);
                throw e;
            }
        }
    }

    private static Workspace parse(byte[] data) throws Exception {
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // Accepts a wrapper object holding a "workspace" key or a bare workspace object.
        return Workspace.read(root.has("workspace") ? root.getJSONObject("workspace") : root);
    }

    /**
     * Visits chat-level files plus each message's files and artifacts arrays; missing arrays and
     * non-object elements are skipped.
     */
    private static void visitAttachments(
            Workspace workspace,
            Consumer<JSONObject> visitor
    ) {
        for (Workspace.Chat chat : workspace.chats.values()) {
            visit(chat.files, visitor);
            for (int index = 0; index < chat.messages.length(); index++) {
                JSONObject message = chat.messages.optJSONObject(index);
                if (message != null) {
                    visit(message.optJSONArray("files"), visitor);
                    visit(message.optJSONArray("artifacts"), visitor);
                }
            }
        }
    }

    private static void visit(JSONArray array, Consumer<JSONObject> visitor) {
        if (array == null) return;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) visitor.accept(item);
        }
    }

    static final class Restore {
        final Workspace workspace;
        private final AttachmentStore store;
        private final ArrayList<String> staged;

        Restore(
                Workspace workspace,
                AttachmentStore store,
                ArrayList<String> staged
        ) {
            this.workspace = workspace;
            this.store = store;
            this.staged = staged;
        }

        /**
         * Deletes the staged files and clears the list, so a second call deletes nothing more.
         */
        void discard() {
            for (String id : staged) store.discard(id);
            staged.clear();
        }
    }
}
