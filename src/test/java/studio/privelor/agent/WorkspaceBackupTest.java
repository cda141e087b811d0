/*
 * Exercises WorkspaceBackup.write and read through one AttachmentStore on the Robolectric
 * application: a full round trip, a bare JSON workspace, and archives that must be refused. zip()
 * builds an archive from name and content pairs, so a test controls entry order and content
 * exactly. refusal() turns a read into its refusal message, or "accepted". A restore copies
 * attachments into the store under new ids, and discard() removes them again.
 */
package studio.privelor.agent;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WorkspaceBackup: ZIP and JSON backups, restored with fresh attachment ids; bad archives refused. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceBackupTest {
    /**
     * The same store serves write and read, so restored copies sit beside the originals and can be
     * read back with bytes().
     */
    private final AttachmentStore store = new AttachmentStore(RuntimeEnvironment.getApplication());

    /**
     * Arguments alternate name and text: zip("a", "x", "b", "y") gives entry a, then entry b. An
     * odd count throws on entries[i + 1].
     */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * Lets one assertEquals compare the exact message. "accepted" marks a backup that read without
     * error.
     */
    private String refusal(byte[] backup) {
        try {
            WorkspaceBackup.read(new ByteArrayInputStream(backup), store);
            return "accepted";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void roundTripKeepsChatsLayoutSettingsAndAttachments() throws Exception {
        Workspace workspace = new Workspace();
        Workspace.Chat first = workspace.create(), second = workspace.create();
        // Two attachments, one referenced from a message's files list and one used as the
        // wallpaper, so both kinds of reference are checked after the restore.
        String file = Workspace.id(), wallpaper = Workspace.id();
        store.write(file, "附件内容".getBytes(StandardCharsets.UTF_8));
        store.write(wallpaper, new byte[]{1, 2, 3});
        first.messages.put(new JSONObject().put("id", "m").put("text", "hi")
                .put("files", new JSONArray().put(new JSONObject().put("id", file).put("name", "a.txt"))));
        second.draft = "草稿";
        workspace.split(first, second);
        workspace.theme = "dark";
        workspace.wallpaperId = wallpaper;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkspaceBackup.write(out, workspace, store);
        // A Restore holds the rebuilt workspace and can discard() the attachment copies that read
        // made.
        WorkspaceBackup.Restore restore = WorkspaceBackup.read(new ByteArrayInputStream(out.toByteArray()), store);
        Workspace back = restore.workspace;
        assertEquals("dark", back.theme);
        assertEquals(2, back.active.panes.size());
        assertEquals("草稿", back.active.panes.get(1).draft);
        String restored = back.chats.get(first.id).messages.getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("id");
        // Both references get new ids on restore, while the bytes behind them stay the same.
        // discard() then deletes the copy.
        assertNotEquals(file, restored);
        assertEquals("附件内容", new String(store.bytes(restored), StandardCharsets.UTF_8));
        assertNotEquals(wallpaper, back.wallpaperId);
        assertArrayEquals(new byte[]{1, 2, 3}, store.bytes(back.wallpaperId));
        restore.discard();
        assertFalse(store.file(restored).exists());
        // A bare JSON workspace is read too; a chat it never places with messages goes to history.
        Workspace bare = WorkspaceBackup.read(new ByteArrayInputStream(("{\"conversations\":[{\"id\":\"j\","
                + "\"messages\":[{\"id\":\"m\",\"text\":\"旧\"}]}]}").getBytes(StandardCharsets.UTF_8)), store).workspace;
        assertEquals("j", bare.history.get(0).id);
    }

    @Test
    public void badArchivesAreRefusedAndLeaveNoFiles() throws Exception {
        // other differs from id only where id has an 'a', and it has the same length. The
        // byte-level name swap below needs equal lengths so the archive's offsets stay valid.
        String id = "0a1b2c3d-0000-4000-8000-00000000000a", other = id.replace('a', 'b');
        String manifest = "{\"conversations\":[{\"id\":\"c\",\"messages\":[{\"id\":\"m\",\"text\":\"x\","
                + "\"files\":[{\"id\":\"" + id + "\"},{\"id\":\"" + other + "\"}]}]}]}";
        // With the attachment entry ahead of workspace.json, the backup is refused as missing
        // conversation data.
        assertEquals("备份缺少对话数据。", refusal(zip("attachments/" + id, "x", "workspace.json", manifest)));
        // An entry named attachments/other, which is not one of the manifest's ids, is refused.
        assertEquals("备份包含无效或重复的附件。", refusal(zip("workspace.json", manifest, "attachments/other", "x")));
        // ZipOutputStream refuses a repeated name, so the second name is made equal afterwards.
        String twice = new String(zip("workspace.json", manifest, "attachments/" + id, "x",
                "attachments/" + other, "y"), StandardCharsets.ISO_8859_1);
        assertEquals("备份包含无效或重复的附件。", refusal(twice.replace(other, id)
                .getBytes(StandardCharsets.ISO_8859_1)));
        // An object with no conversations list is refused. new int[1001] gives 1001 zeros, one
        // past the 1000 limit.
        assertEquals("备份缺少对话列表", refusal(zip("workspace.json", "{}")));
        assertEquals("备份最多可包含 1000 段对话", refusal(("{\"conversations\":" + new JSONArray(new int[1001]) + "}")
                .getBytes(StandardCharsets.UTF_8)));
        // The file staged before the duplicate was found is removed again.
        File folder = store.file(id).getParentFile();
        String[] left = folder.list();
        assertTrue(left == null || left.length == 0);
    }
}
