/*
 * Tests Workspace's placement moves directly, without views: split and unsplit on tiles, minimize
 * and restore, archive, openHere, closeBackground and branch. talk() appends text messages with
 * fresh ids, so a chat counts as having content. Each test builds its own Workspace and checks
 * tiles, active, minimized, history and chats after each move.
 */
package studio.privelor.agent;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The placement rules of Workspace: a chat sits in one tile pane, the minimized list or history. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * Returns the chat, so creating and filling it fit in one expression.
     */
    private static Workspace.Chat talk(Workspace.Chat chat, String... texts) throws Exception {
        for (String text : texts) chat.messages.put(new JSONObject().put("id", Workspace.id()).put("text", text));
        return chat;
    }

    @Test
    public void splitGroupsTwoChatsAndUnsplitGivesEachItsTile() {
        Workspace workspace = new Workspace();
        Workspace.Chat a = workspace.create(), b = workspace.create(), c = workspace.create();
        // Three created chats make three tiles, and split(a, c) moves c into a's tile, which
        // leaves two.
        workspace.split(a, c);
        assertEquals(2, workspace.tiles.size());
        Workspace.Tile pair = workspace.tiles.get(0);
        assertEquals(List.of(a, c), pair.panes);
        assertSame(pair, workspace.active);
        assertSame(a, pair.focus);
        // A full tile, a chat with itself and a chat in no tile are refused.
        workspace.split(a, b);
        workspace.split(b, b);
        workspace.minimize(b);
        workspace.split(b, a);
        assertEquals(List.of(a, c), pair.panes);
        assertEquals(List.of(b), workspace.minimized);
        // Unsplitting c puts it in a new tile after the pair's, and that tile becomes active.
        workspace.unsplit(c);
        assertEquals(2, workspace.tiles.size());
        assertEquals(List.of(a), workspace.tiles.get(0).panes);
        assertEquals(List.of(c), workspace.active.panes);
        assertSame(workspace.tiles.get(1), workspace.active);
    }

    @Test
    public void minimizeRestoreAndArchiveMoveChatsBetweenPlaces() throws Exception {
        Workspace workspace = new Workspace();
        Workspace.Chat a = talk(workspace.create(), "hello"), b = workspace.create(), c = workspace.create();
        workspace.restore(b);
        workspace.minimize(b);
        // The emptied tile goes and the active tile moves to the one now at its place.
        assertSame(c, workspace.active.focus);
        assertEquals(List.of(b), workspace.backgroundWindows().subList(1, 2));
        workspace.restore(b);
        // Restore adds b as a new last tile rather than at its old middle place, giving the order
        // a, c, b.
        assertEquals(List.of(a, c, b), List.of(workspace.tiles.get(0).focus, workspace.tiles.get(1).focus, workspace.tiles.get(2).focus));
        assertTrue(workspace.minimized.isEmpty());
        b.draft = "草稿";
        // Archiving depends on content. a, which has a message, goes to history. b, which has only
        // a draft, is minimized. c, which is empty, leaves chats entirely.
        workspace.archive(a);
        workspace.archive(b);
        workspace.archive(c);
        assertEquals(List.of(a), workspace.history);
        assertEquals(List.of(b), workspace.minimized);
        assertFalse(workspace.chats.containsKey(c.id));
        assertTrue(workspace.tiles.isEmpty());
        assertNull(workspace.active);
        // Opening a chat over a running one keeps the running one open, minimized.
        Workspace.Chat running = workspace.create();
        // A message with status running makes this chat count as running.
        running.messages.put(new JSONObject().put("id", "r").put("status", "running"));
        workspace.openHere(a);
        assertSame(a, workspace.active.focus);
        // The running chat is minimized ahead of b, and a leaves history once it is open.
        assertEquals(List.of(running, b), workspace.minimized);
        assertTrue(workspace.history.isEmpty());
        // A background chat closed with only a draft is kept in history as a closed draft.
        workspace.closeBackground(b);
        assertTrue(b.closedDraft);
        assertSame(b, workspace.history.get(0));
    }

    @Test
    public void branchCopiesMessagesThroughTheIndexWithNewIds() throws Exception {
        Workspace workspace = new Workspace();
        Workspace.Chat source = talk(workspace.create(), "one", "two", "three");
        // The running second message is left out of any branch.
        source.messages.getJSONObject(1).put("status", "running");
        source.title = "一个很长很长很长很长很长很长很长很长很长的标题";
        // Index 1 copies only the messages before it, so the branch holds just "one".
        Workspace.Chat branch = workspace.branch(source, 1);
        assertEquals(1, branch.messages.length());
        assertEquals("one", branch.messages.getJSONObject(0).getString("text"));
        assertNotEquals(source.messages.getJSONObject(0).getString("id"), branch.messages.getJSONObject(0).getString("id"));
        // seenReply holds the new id of the last copied message.
        assertEquals(branch.messages.getJSONObject(0).getString("id"), branch.seenReply);
        // The title is the source title clipped to 23, plus a marker, and it is flagged as custom.
        assertEquals(Workspace.clipped(source.title, 23) + " · 分支", branch.title);
        assertTrue(branch.customTitle);
        assertSame(branch, workspace.active.focus);
        branch.messages.getJSONObject(0).put("text", "changed");
        // The copy is deep: changing the branch's message leaves the source's text unchanged.
        assertEquals("one", source.messages.getJSONObject(0).getString("text"));
        // An index past the end takes every message that is not running.
        assertEquals(2, workspace.branch(source, 99).messages.length());
    }
}
