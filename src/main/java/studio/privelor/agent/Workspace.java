/*
 * Holds a chat workspace in memory and converts it to and from a JSON backup. The workspace is a
 * map of chats keyed by id, three placement lists (on-screen tiles, minimized, history) and
 * display settings. read validates and clamps the backup fields and rebuilds the chats. It then
 * gives each chat to at most one placement by removing it from a shared map of unclaimed chats.
 * json writes the same shape back, storing placements as id lists. The layout methods call detach
 * first, so a chat moves between placements rather than being listed twice.
 */
package studio.privelor.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Workspace {
    /**
     * Insertion-ordered map of every known chat by id. json writes conversations in this order and
     * related scans it. The tiles, minimized and history lists hold references to these same Chat
     * objects.
     */
    final Map<String, Chat> chats = new LinkedHashMap<>();
    /**
     * On-screen tiles in display order. read caps each tile at two panes, and split only adds a
     * pane to a tile that has exactly one.
     */
    final List<Tile> tiles = new ArrayList<>();
    /**
     * minimize, archive and openHere insert at index 0, so the front holds the most recent entry.
     * read appends in backup order instead.
     */
    final List<Chat> minimized = new ArrayList<>();
    /**
     * archive and closeBackground insert at index 0. read appends chats listed in the backup, then
     * any chats nobody claimed.
     */
    final List<Chat> history = new ArrayList<>();
    /**
     * Tile shown in front, or null when there are no tiles. detach moves it to a neighbouring tile
     * when its own tile empties.
     */
    Tile active;
    /**
     * These defaults match the fallbacks read uses for missing backup keys.
     */
    String theme = "system", palette = "plain", font = "source", themePreset = "nya", accent = "", background = "", wallpaperId = "", windowMode = "stage", memory = "";
    boolean memoryEnabled, historyReference, automaticTitle = true, showActivity = true, activityDetail = true;
    /**
     * read clamps this to the range -2..4, and a missing key gives 0.
     */
    int fontSize;
    boolean compact = true, blur = true, shadows = true, motion = true, haptic = true;
/**
 * One conversation. messages is a JSONArray of message objects, and a status of "running" marks a
 * reply still in progress. files holds the draft's attachments.
 */
static class Chat {
    String id;
    String title = "新对话", draft = "", mcpId = "", skillId = "", effort = "auto", seenReply = "", titleJob = "";
    JSONArray files = new JSONArray();
    long created = System.currentTimeMillis(), updated = created;
    JSONArray messages = new JSONArray();
    boolean web, assistants, phone, customTitle, closedDraft;

    Chat(String id) {
        this.id = id;
    }

    JSONObject json() throws JSONException {
        // Uses the keys read expects, so the field phone is stored under "agent".
        return new JSONObject().put("id", id).put("title", title).put("draft", draft).put("mcpId", mcpId).put("skillId", skillId).put("files", files).put("effort", effort).put("seenReply", seenReply).put("web", web).put("assistants", assistants).put("agent", phone).put("customTitle", customTitle).put("created", created).put("updated", updated).put("messages", messages).put("titleJob", titleJob).put("closedDraft", closedDraft);
    }

    boolean hasDraft() {
        // Whitespace-only text with no files counts as no draft. For example, a draft of "  " with
        // an empty files array gives false.
        return !draft.trim().isEmpty() || files.length() > 0;
    }

    // A conversation exists once any message carries text or attached files.
    boolean hasConversation() {
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null) continue;
            JSONArray attached = message.optJSONArray("files");
            if (!message.optString("text").trim().isEmpty() || attached != null && attached.length() > 0) return true;
        }
        return false;
    }

    JSONObject last() {
        // Returns null for an empty transcript, because org.json's optJSONObject gives null for an
        // out-of-range index such as -1.
        return messages.optJSONObject(messages.length() - 1);
    }

    boolean running() {
        // Checks only the last message, so a running message earlier in the list is ignored.
        return last() != null && last().optString("status").equals("running");
    }
}
    static String id() {
        // A random UUID string, used for chat ids, tile ids and the message ids in a branch copy.
        return UUID.randomUUID().toString();
    }

    /**
     * Rejects a backup only when its conversation list is missing or has more than 1000 entries.
     * Other fields are normalized to defaults rather than rejected.
     */
    static Workspace read(JSONObject backup) throws JSONException {
        final Workspace workspace = new Workspace();
        JSONArray chats = backup.optJSONArray("conversations");
        if (chats == null) throw new JSONException("备份缺少对话列表");
        if (chats.length() > 1000) throw new JSONException("备份最多可包含 1000 段对话");
        workspace.theme = backup.optString("theme", "system");
        workspace.palette = backup.optString("palette", "plain");
        workspace.font = backup.optString("font", "source");
        // For example, 9 becomes 4, -5 becomes -2, and a missing value becomes 0.
        workspace.fontSize = Math.max(-2, Math.min(4, backup.optInt("fontSize")));
        workspace.themePreset = backup.optString("themePreset", "nya");
        workspace.accent = Workspace.color(backup.optString("accent"));
        workspace.background = Workspace.color(backup.optString("background"));
        String backupWallpaper = backup.optString("wallpaperId");
        // Anything other than 1 to 80 letters, digits, underscores or hyphens leaves wallpaperId
        // as "".
        if (backupWallpaper.matches("[a-zA-Z0-9_-]{1,80}")) workspace.wallpaperId = backupWallpaper;
        // Any value other than "carousel", including a missing one, becomes "stage".
        workspace.windowMode = "carousel".equals(backup.optString("windowMode")) ? "carousel" : "stage";
        workspace.memory = Workspace.clipped(backup.optString("memory"), 4000);
        workspace.memoryEnabled = backup.optBoolean("memoryEnabled");
        workspace.historyReference = backup.optBoolean("historyReference");
        workspace.automaticTitle = backup.optBoolean("automaticTitle", true);
        workspace.showActivity = backup.optBoolean("showActivity", true);
        workspace.activityDetail = backup.optBoolean("activityDetail", true);
        workspace.compact = backup.optBoolean("compact", true);
        workspace.blur = backup.optBoolean("blur", true);
        workspace.shadows = backup.optBoolean("shadows", true);
        workspace.motion = backup.optBoolean("motion", true);
        workspace.haptic = backup.optBoolean("haptic", true);
        for (int index = 0; index < chats.length(); index++) {
            final JSONObject item = chats.optJSONObject(index);
            if (item == null) continue;
            final String id = item.optString("id");
            // Skips entries with an empty id and any repeat of an id, so the first occurrence
            // wins.
            if (id.isEmpty() || workspace.chats.containsKey(id)) continue;
            final Workspace.Chat chat = new Workspace.Chat(id);
            chat.title = item.optString("title", "新对话");
            chat.draft = item.optString("draft");
            chat.phone = item.optBoolean("agent");
            chat.customTitle = item.optBoolean("customTitle");
            chat.titleJob = item.optString("titleJob");
            chat.closedDraft = item.optBoolean("closedDraft");
            chat.created = item.optLong("created", chat.created);
            // When the key is missing, this falls back to the created value just read, not to the
            // current time.
            chat.updated = item.optLong("updated", chat.created);
            chat.mcpId = item.optString("mcpId", "");
            chat.skillId = item.optString("skillId", "");
            chat.effort = item.optString("effort", "auto");
            final JSONArray files = item.optJSONArray("files");
            // The backup's array is used directly rather than copied.
            if (files != null) chat.files = files;
            final JSONArray transcript = item.optJSONArray("messages");
            // Entries in the transcript that are not objects are dropped.
            if (transcript != null)
                for (int m = 0; m < transcript.length(); m++) {
                  JSONObject entry = transcript.optJSONObject(m);
                  if (entry != null) chat.messages.put(entry);
                }
            chat.web = item.optBoolean("web");
            chat.assistants = item.optBoolean("assistants");
            if (item.has("seenReply")) chat.seenReply = item.optString("seenReply");
            else {
                final JSONObject last = chat.last();
                chat.seenReply = last == null ? "" : last.optString("id");
            }
            workspace.chats.put(id, chat);
        }
        // Chats not yet claimed by a tile, the minimized list or the history list.
        final Map<String, Workspace.Chat> loose = new LinkedHashMap<>(workspace.chats);
        final JSONArray tiles = backup.optJSONArray("tiles");
        if (tiles != null)
            for (int index = 0; index < tiles.length(); index++) {
                final JSONObject layout = tiles.optJSONObject(index);
                if (layout == null) continue;
                final JSONArray paneIds = layout.optJSONArray("panes");
                if (paneIds == null) continue;
                // A tile with no stored id gets a fresh one. Workspace.id() is evaluated even when
                // an id is present.
                final Workspace.Tile tile = new Workspace.Tile(layout.optString("id", Workspace.id()));
                // Unknown ids, and chats already claimed by an earlier tile, return null from
                // remove and are skipped. A chat listed in two tiles therefore appears only in the
                // first.
                for (int paneIndex = 0; paneIndex < paneIds.length() && tile.panes.size() < 2; paneIndex++) {
                  final Workspace.Chat pane = loose.remove(paneIds.optString(paneIndex));
                  if (pane != null) tile.panes.add(pane);
                }
                // A tile whose panes all failed to resolve is dropped, and it cannot become
                // active.
                if (tile.panes.isEmpty()) continue;
                tile.focus = tile.panes.get(0);
                for (Workspace.Chat pane : tile.panes) if (pane.id.equals(layout.optString("focus"))) tile.focus = pane;
                // For example, a stored ratio of 0.9 becomes 0.72, and a missing ratio becomes
                // 0.5.
                tile.ratio = (float) Math.max(0.28, Math.min(0.72, layout.optDouble("ratio", .5)));
                workspace.tiles.add(tile);
                // If no kept tile matches activeTile, active stays null.
                if (tile.id.equals(backup.optString("activeTile"))) workspace.active = tile;
            }
        // Order sets the priority: tiles claim chats first, then minimized, then history. Chats
        // that nothing listed are added to the end of history.
        place(backup.optJSONArray("minimized"), workspace.minimized, loose);
        place(backup.optJSONArray("history"), workspace.history, loose);
        workspace.history.addAll(loose.values());
        for (final Iterator<Workspace.Chat> iterator = workspace.history.iterator(); iterator.hasNext(); ) {
            final Workspace.Chat chat = iterator.next();
            // A history chat with no conversation stays only if it was a closed draft that still
            // has draft content. Otherwise a chat with a draft moves to minimized, and a fully
            // empty chat is deleted. For example, a chat with draft text but closedDraft false is
            // moved to minimized.
            if (!chat.hasConversation() && (!chat.closedDraft || !chat.hasDraft())) {
                iterator.remove();
                if (chat.hasDraft()) workspace.minimized.add(chat);
                else workspace.chats.remove(chat.id);
            }
        }
        return workspace;
    }

    /**
     * Moves the chats named by ids from loose into destination in list order. Unknown or
     * already-claimed ids are ignored.
     */
    private static void place(JSONArray ids, List<Workspace.Chat> destination, Map<String, Workspace.Chat> loose) {
        if (ids == null) return;
        for (int index = 0; index < ids.length(); index++) {
            final Workspace.Chat chat = loose.remove(ids.optString(index));
            if (chat != null) destination.add(chat);
        }
    }

    JSONObject json() throws JSONException {
        final JSONArray conversations = new JSONArray();
        final JSONArray tiles = new JSONArray();
        final JSONArray minimized = new JSONArray();
        final JSONArray history = new JSONArray();
        for (Workspace.Chat chat : chats.values()) conversations.put(chat.json());
        for (Workspace.Tile tile : this.tiles) tiles.put(tile.json());
        for (Workspace.Chat chat : this.minimized) minimized.put(chat.id);
        for (Workspace.Chat chat : this.history) history.put(chat.id);
        // activeTile is written as JSON null when there is no active tile, and read then leaves
        // active unset.
        return new JSONObject().put("version", 2).put("conversations", conversations).put("tiles", tiles).put("minimized", minimized).put("history", history).put("activeTile", active == null ? JSONObject.NULL : active.id).put("palette", palette).put("font", font).put("fontSize", fontSize).put("compact", compact).put("theme", theme).put("blur", blur).put("motion", motion).put("shadows", shadows).put("haptic", haptic).put("themePreset", themePreset).put("accent", accent).put("background", background).put("wallpaperId", wallpaperId).put("windowMode", windowMode).put("memory", memory).put("memoryEnabled", memoryEnabled).put("historyReference", historyReference).put("automaticTitle", automaticTitle).put("showActivity", showActivity).put("activityDetail", activityDetail);
    }

    static String color(String value) {
        // Keeps only "#" followed by six hex digits, such as "#1a2B3c". Anything else becomes "".
        return value.matches("#[0-9a-fA-F]{6}") ? value : "";
    }

    // Truncates to at most limit code points without splitting surrogate pairs.
    static String clipped(String value, int limit) {
        // For "a😀b" with a limit of 2, the code point count is 3 and the offset of 2 code points
        // is 3 chars, giving "a😀". An empty string stays empty.
        return value.substring(0, value.offsetByCodePoints(0, Math.min(limit, value.codePointCount(0, value.length()))));
    }

    List<Workspace.Chat> backgroundWindows() {
        // Collects the panes of every tile except the active one, in tile order, followed by the
        // minimized chats.
        List<Workspace.Chat> windows = new ArrayList<>();
        for (Workspace.Tile tile : tiles)
            if (tile != active) windows.addAll(tile.panes);
        windows.addAll(minimized);
        return windows;
    }

    void closeBackground(Workspace.Chat chat) {
        detach(chat);
        // A chat with no messages but an unsent draft is flagged closedDraft, which lets read keep
        // it in history. An empty chat is dropped from the map.
        chat.closedDraft = !chat.hasConversation() && chat.hasDraft();
        if (chat.hasConversation() || chat.closedDraft) history.add(0, chat);
        else chats.remove(chat.id);
    }

    /**
     * Copies messages 0..throughIndex and returns a new chat that create opens as a tile right
     * after the active one. An index past the end copies everything.
     */
    Workspace.Chat branch(Workspace.Chat source, int throughIndex) throws JSONException {
        final JSONArray messages = new JSONArray();
        for (int index = 0; index <= throughIndex && index < source.messages.length(); index++) {
            JSONObject message = source.messages.optJSONObject(index);
            if (message == null || "running".equals(message.optString("status"))) continue;
            // The toString round-trip makes a separate copy, and the fresh id keeps branch message
            // ids distinct from the source's. Null and running messages are left out.
            messages.put(new JSONObject(message.toString()).put("id", id()));
        }
        final Workspace.Chat branch = create();
        branch.messages = messages;
        // The title is clipped to 23 code points before the suffix is added. customTitle is set so
        // the chat keeps this title.
        branch.title = clipped(source.title, 23) + " · 分支";
        branch.customTitle = true;
        branch.seenReply = branch.last() == null ? "" : branch.last().optString("id");
        return branch;
    }

    // Scores other conversations by how many query tokens (words, or Han bigrams) they contain and returns the top three.
    JSONArray related(Workspace.Chat excluded, String query) throws JSONException {
        JSONArray references = new JSONArray();
        // Returns an empty array when history reference is off or the query is empty.
        if (!historyReference || query.isEmpty()) return references;
        final LinkedHashSet<String> tokens = new LinkedHashSet<>();
        // Matches ASCII word runs of three or more characters and Han runs of two or more,
        // collecting at most 28 distinct tokens. A four-character Han run yields three overlapping
        // bigrams.
        final Matcher matcher = Pattern.compile("[a-zA-Z0-9_]{3,}|[\\p{IsHan}]{2,}").matcher(query);
        while (matcher.find() && tokens.size() < 28) {
            final String token = matcher.group().toLowerCase(Locale.ROOT);
            if (token.matches("[a-z0-9_]+")) tokens.add(token);
            else for (int index = 0; index + 1 < token.length() && tokens.size() < 28; index++) tokens.add(token.substring(index, index + 2));
        }
        // Reverse key order makes iteration start from the highest score.
        final TreeMap<Integer, List<JSONObject>> ranked = new TreeMap<>(Collections.reverseOrder());
        for (Workspace.Chat candidate : chats.values()) {
            if (candidate == excluded || !candidate.hasConversation()) continue;
            final StringBuilder conversation = new StringBuilder();
            // Only the last six messages are read, each trimmed and clipped to 210 code points.
            for (int index = Math.max(0, candidate.messages.length() - 6); index < candidate.messages.length(); index++) {
                JSONObject message = candidate.messages.optJSONObject(index);
                if (message == null || "running".equals(message.optString("status"))) continue;
                conversation.append(clipped(message.optString("text").trim(), 210)).append('\n');
            }
            final String haystack = (candidate.title + "\n" + conversation).toLowerCase(Locale.ROOT);
            int score = 0;
            // The score counts distinct tokens present, not how many times they occur. For
            // example, 2 of 5 tokens found gives a score of 2.
            for (String token : tokens) if (haystack.contains(token)) score++;
            if (score > 0) ranked.computeIfAbsent(score, ignored -> new ArrayList<>()).add(new JSONObject().put("title", clipped(candidate.title, 60)).put("excerpt", clipped(conversation.toString().trim(), 800)).put("updated", candidate.updated));
        }
        // Within a score, the newest updated chat comes first. The loop stops once three
        // references are collected.
        for (List<JSONObject> group : ranked.values()) {
            group.sort((left, right) -> Long.compare(right.optLong("updated"), left.optLong("updated")));
            for (JSONObject item : group) {
                references.put(item);
                if (references.length() == 3) return references;
            }
        }
        return references;
    }

    Workspace.Chat create() {
        // Registers the chat, then restore opens it as its own tile after the active one.
        final Workspace.Chat chat = new Workspace.Chat(id());
        chats.put(chat.id, chat);
        restore(chat);
        return chat;
    }
    Workspace.Chat createHere() {
        // Registers the chat, then openHere puts it in place of the active tile's focused pane.
        final Workspace.Chat chat = new Workspace.Chat(id());
        chats.put(chat.id, chat);
        openHere(chat);
        return chat;
    }

    void openHere(Workspace.Chat chat) {
        chat.closedDraft = false;
        // With no active tile, or when the chat is already in a tile, this falls back to restore,
        // which just activates that tile.
        if (active == null || containing(chat) != null) {
            restore(chat);
            return;
        }
        // Replace the focused pane of the active tile; the displaced chat is minimized while running, else archived.
        final Workspace.Tile tile = active;
        final Workspace.Chat previous = tile.focus;
        // The chat is known not to be in a tile here, so detach only removes it from minimized or
        // history.
        detach(chat);
        tile.panes.set(tile.panes.indexOf(previous), chat);
        tile.focus = chat;
        // previous is no longer in any tile, so the detach inside minimize or archive leaves the
        // tiles unchanged.
        if (previous.running()) minimize(previous);
        else archive(previous);
    }

    Workspace.Tile containing(Workspace.Chat chat) {
        // Returns the first tile whose panes hold the chat, or null.
        for (Workspace.Tile tile : tiles) if (tile.panes.contains(chat)) return tile;
        return null;
    }

    void restore(Workspace.Chat chat) {
        chat.closedDraft = false;
        Workspace.Tile tile = containing(chat);
        if (tile == null) {
            // The index is taken before detach. Since the chat is in no tile, detach cannot shift
            // the tiles list.
            int index = active == null ? tiles.size() : tiles.indexOf(active) + 1;
            detach(chat);
            tiles.add(index, tile = new Workspace.Tile(chat));
        }
        active = tile;
        tile.focus = chat;
    }

    /**
     * Does nothing unless first sits alone in a tile and second is a different chat. If second was
     * alone in another tile, detach removes that tile.
     */
    void split(Workspace.Chat first, Workspace.Chat second) {
        Workspace.Tile tile = containing(first);
        if (first == second || tile == null || tile.panes.size() != 1) return;
        detach(second);
        tile.panes.add(second);
        tile.focus = first;
        tile.ratio = .5f;
        active = tile;
    }

    /**
     * Replaces a split tile, in place, with one new single-pane tile per pane. Each gets a fresh
     * id and the default ratio, and chat's new tile becomes active.
     */
    void unsplit(Workspace.Chat chat) {
        Workspace.Tile tile = containing(chat);
        if (tile == null || tile.panes.size() < 2) return;
        int index = tiles.indexOf(tile);
        tiles.remove(tile);
        for (Workspace.Chat paneChat : tile.panes) {
            Workspace.Tile independent = new Workspace.Tile(paneChat);
            tiles.add(index++, independent);
            if (paneChat == chat) active = independent;
        }
    }

    void move(Workspace.Tile tile, int i) {
        tiles.remove(tile);
        // The index is clamped after removal. For example, with three tiles, moving one to
        // position 10 puts it last.
        tiles.add(Math.max(0, Math.min(i, tiles.size())), tile);
    }
    void minimize(Workspace.Chat chat) {
        detach(chat);
        // Goes to the front of minimized whatever its contents, unlike archive.
        minimized.add(0, chat);
    }
    void archive(Workspace.Chat chat) {
        // A chat with a conversation goes to the front of history, one with only a draft goes to
        // the front of minimized, and an empty chat is dropped.
        detach(chat);
        if (chat.hasConversation()) history.add(0, chat);
        else if (chat.hasDraft()) minimized.add(0, chat);
        else chats.remove(chat.id);
    }
    void delete(Workspace.Chat chat) {
        // Removes the chat from every placement and from the map.
        detach(chat);
        chats.remove(chat.id);
    }

    /**
     * Removes the chat from its tile, minimized and history, but not from the map. When its tile
     * empties, the tile is removed and active moves to the tile now at that index, or to the last
     * one. With [A,B,C] and active B emptied, active becomes C; if C is emptied instead, B.
     */
    private void detach(Workspace.Chat chat) {
        Workspace.Tile tile = containing(chat);
        if (tile != null) {
            tile.panes.remove(chat);
            if (tile.panes.isEmpty()) {
                int index = tiles.indexOf(tile);
                tiles.remove(index);
                if (active == tile) active = tiles.isEmpty() ? null : tiles.get(Math.min(index, tiles.size() - 1));
            } else if (tile.focus == chat) tile.focus = tile.panes.get(0);
        }
        minimized.remove(chat);
        history.remove(chat);
    }
    static class Tile {
        final String id;
        final List<Workspace.Chat> panes = new ArrayList<>();
        Workspace.Chat focus;
        /**
         * read clamps this to 0.28..0.72, and split resets it to 0.5.
         */
        float ratio = .5f;

        Tile(String id) {
            this.id = id;
        }

        /**
         * Builds a single-pane tile with a fresh id, focused on that chat.
         */
        Tile(Workspace.Chat chat) {
            this(Workspace.id());
            panes.add(chat);
            focus = chat;
        }

        JSONObject json() throws JSONException {
            final JSONArray paneIds = new JSONArray();
            for (Workspace.Chat pane : panes) paneIds.put(pane.id);
            // focus must be set before this is called, since its id is read here.
            return new JSONObject().put("id", id).put("panes", paneIds).put("focus", focus.id).put("ratio", ratio);
        }
    }
}
