package studio.privelor.agent;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private enum PanelKind { PAGE, DRAWER, SHEET, DIALOG }

    private static class PageLocation {
        final String tile, chat;

        PageLocation(String tile, String chat) {
            this.tile = tile;
            this.chat = chat;
        }

        boolean matches(PageLocation location) {
            return tile.equals(location.tile) && chat.equals(location.chat);
        }
    }

    private NyaStyle ui;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private TextView toolbarTitle;
    private FrameLayout overlay;
    private JSONObject config = new JSONObject();
    private AgentEngine engine;
    private final Map<String, StageCard> stageCards = new HashMap<>();
    private PanelLayer windowsPanel;
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final Set<String> readingFiles = new HashSet<>();

    /**
     * Finds the message by reference, not by content, so only the exact object shown in the pane
     * counts. If it is no longer in the chat, no menu opens.
     */
    private void showMessageActions(Workspace.Chat chat, JSONObject message, View anchor) {
        int index = -1;
        for (int i = 0; i < chat.messages.length(); i++) {
            if (chat.messages.optJSONObject(i) == message) {
                index = i;
                break;
            }
        }
        final int item = index;
        if (item < 0) return;
        boolean user = "user".equals(message.optString("role"));
        // Reopens this same menu when a sub-panel opened from it is dismissed.
        Runnable reopen = () -> showMessageActions(chat, message, anchor);
        ArrayList<View> rows = new ArrayList<>();
        if (user && !chat.running()) {
            rows.add(menuRow("编辑消息", "edit", ui.ink, () -> openFromMenu(() -> editMessage(chat, item), reopen)));
        }
        // Regenerate is offered only on the final message, and only when it is not a user message
        // and nothing is running.
        if (!user && item == chat.messages.length() - 1 && !chat.running()) {
            rows.add(menuRow("重新生成", "cycle", ui.ink, () -> retry(chat)));
        }
        rows.add(menuRow("从此处分支", "branch", ui.ink, () -> {
            try {
                // The current location is read before branching so the route goes back to the page
                // the user was on.
                PageLocation location = location();
                workspace.branch(chat, item);
                route(location, 1, null);
            } catch (Exception error) {
                toast("无法建立分支");
            }
        }));
        if (!chat.running()) {
            rows.add(menuRow("删除消息", "trash", ui.danger, () -> openFromMenu(() -> confirm("删除这条消息？", "其余消息保留在当前对话。", "删除", () -> {
                // The dialog can stay open while the chat changes. If a job started or the message
                // at this index is no longer the same object, nothing is deleted.
                if (chat.running() || chat.messages.optJSONObject(item) != message) {
                    closePanel(false);
                    return;
                }
                chat.messages.remove(item);
                // Once the last conversational message is gone, an automatic title no longer
                // describes anything, so it is reset. A user-set title is kept.
                if (!chat.hasConversation() && !chat.customTitle) {
                    chat.title = "新对话";
                    chat.titleJob = "";
                }
                closePanel(false);
                refreshTitles();
                ChatPane pane = panes.get(chat.id);
                if (pane != null) pane.renderMessages(true);
                save();
                for (StageCard card : stageCards.values()) card.refresh();
            }), reopen)));
        }
        openActionMenu(anchor, 192, true, "消息操作", rows.toArray(new View[0]));
    }

    private void refreshTitles() {
        if (workspace.active != null && toolbarTitle != null) {
            toolbarTitle.setText(workspace.active.focus.title);
        }
        for (ChatPane pane : panes.values()) {
            pane.title.setText(pane.chat.title);
        }
    }

    private void showArtifacts(LinearLayout stack, JSONArray artifacts) {
        if (artifacts == null || artifacts.length() == 0) return;
        LinearLayout form = formCard(stack, "产物");
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.optJSONObject(i);
            if (artifact == null) continue;
            // Remote images open their URL in the browser and get no inline preview.
            if ("remote-image".equals(artifact.optString("kind"))) {
                form.addView(preference(artifact.optString("name"), "", "image",
                    () -> openWeb(artifact.optString("url"))));
                continue;
            }
            form.addView(attachmentCard(artifact, null), ui.lp(-1, 46));
            // A preview that fails to decode is skipped, and the attachment card above still
            // shows.
            if ("image".equals(artifact.optString("kind"))) try {
                ImageView preview = new ImageView(this);
                preview.setAdjustViewBounds(true);
                preview.setContentDescription(artifact.optString("name"));
                preview.setImageBitmap(engine.attachments.preview(artifact, 640));
                ui.bind(preview, () -> showAttachment(artifact));
                form.addView(preview, ui.lp(-1, -2));
                ui.space(form, 6);
            } catch (Exception ignored) {}
        }
    }

    private void copy(String value) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("NyaLLM", value));
        // Android 13 (API 33) and later shows its own clipboard confirmation, so the toast is only
        // needed below that.
        if (Build.VERSION.SDK_INT < 33) toast("已复制");
    }

    private void send(Workspace.Chat chat, String text, boolean retry) {
        send(chat, text, retry, chat.messages.length());
    }

    // count: number of existing messages kept; a smaller value replaces the message at that index
    private void send(Workspace.Chat chat, String text, boolean retry, int count) {
        String input = text.trim();
        // With a count below the message total, this is an edit: the edited message's own files
        // are resent instead of the chat's draft files.
        boolean edit = !retry && count < chat.messages.length();
        JSONObject editedMessage = edit ? chat.messages.optJSONObject(count) : null;
        JSONArray messageFiles = edit && editedMessage != null
            ? editedMessage.optJSONArray("files") : chat.files;
        // An empty send is allowed only as a retry, or when files are attached.
        if (chat.running() || (!retry && input.isEmpty()
            && (messageFiles == null || messageFiles.length() == 0))) return;
        if (chat.web && input.isEmpty()) {
            toast("联网搜索需要输入问题");
            return;
        }
        // Only a fresh send waits for pending attachment reads. Retry and edit reuse files already
        // stored on messages.
        if (!retry && !edit && readingFiles.contains(chat.id)) {
            toast("附件正在读取，请稍等");
            return;
        }
        if (!connected()) {
            showModel();
            return;
        }
        if (chat.phone && PhoneAccessibilityService.connected() == null) {
            showPhone(chat);
            return;
        }
        try {
            JSONArray previous = new JSONArray(), model = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject message = chat.messages.getJSONObject(i);
                // On retry, a trailing assistant reply is dropped so it can be generated again.
                // Only the last kept index is checked.
                if (retry && i == count - 1 && message.optString("role").equals("assistant")) break;
                previous.put(message);
            }
            if (!retry) {
                JSONObject entry = new JSONObject()
                    .put("role", "user").put("id", Workspace.id()).put("text", input);
                if (messageFiles != null && messageFiles.length() > 0) entry.put("files", messageFiles);
                previous.put(entry);
            }
            for (int i = 0; i < previous.length(); i++) {
                JSONObject message = previous.getJSONObject(i);
                boolean user = message.optString("role").equals("user");
                // Only finished model replies go to the model. Running, stopped, failed or
                // non-model assistant entries are left out of the history.
                if (!user && (!message.optString("source").equals("model")
                    || !message.optString("status").equals("done"))) continue;
                JSONObject item = new JSONObject()
                    .put("role", user ? "user" : "assistant")
                    .put("content", message.optString("text"));
                if (user && message.optJSONArray("files") != null) {
                    item.put("files", message.optJSONArray("files"));
                }
                model.put(item);
            }
            String job = Workspace.id();
            // Read before messages are replaced, so an automatic title is only requested for the
            // first exchange of a chat.
            boolean autoTitle = workspace.automaticTitle
                && chat.messages.length() == 0 && !chat.customTitle && !chat.phone;
            JSONObject reply = new JSONObject().put("id", job).put("role", "assistant")
                .put("source", "model").put("model", config.optString("model"))
                .put("modelLabel", activeModelName()).put("provider", config.optString("provider"))
                .put("agent", chat.phone).put("mcp", !chat.phone && !chat.mcpId.isEmpty())
                .put("status", "running").put("text", "");
            engine.start(new JSONObject().put("id", job).put("cid", chat.id).put("messages", model)
                .put("agent", chat.phone).put("mcpId", chat.phone ? "" : chat.mcpId)
                .put("skillId", chat.skillId).put("effort", chat.effort)
                .put("web", chat.web).put("assistants", chat.assistants)
                .put("compact", workspace.compact).put("autoTitle", autoTitle)
                .put("memory", workspace.memoryEnabled ? workspace.memory : "")
                .put("references", workspace.related(chat, input)));
            if (chat.messages.length() == 0 && !chat.customTitle) {
                // With no text, the first attached file's name becomes the title.
                if (input.isEmpty() && messageFiles != null && messageFiles.optJSONObject(0) != null) input = messageFiles.optJSONObject(0).optString("name");
                chat.title = input.isEmpty() ? "新对话" : Workspace.clipped(input, 26);
                if (autoTitle) chat.titleJob = job;
            }
            // Everything after count is discarded here, so an edit drops all later messages. The
            // new reply is appended last and becomes chat.last().
            chat.messages = previous.put(reply);
            chat.updated = System.currentTimeMillis();
            // The draft text and files are cleared only for a fresh send. Retry and edit leave the
            // user's unsent draft alone.
            if (!retry && !edit) {
                chat.draft = "";
                chat.files = new JSONArray();
            }
            closePanel(false);
            hideKeyboard();
            refreshTitles();
            ChatPane pane = panes.get(chat.id);
            if (pane != null) {
                pane.title.setText(chat.title);
                if (!retry && !edit && pane.input.length() != 0) pane.input.setText("");
                pane.refreshDraftFiles();
                pane.renderMessages(false);
                pane.scroll.positionAfterLayout(Integer.MAX_VALUE);
            }
            save();
            // A phone-agent task needs the device, so the app moves itself to the background.
            if (chat.phone) moveTaskToBack(true);
        } catch (Exception error) {
            toast(error.getMessage() == null ? "无法发送消息" : error.getMessage());
        }
    }

    private void retry(Workspace.Chat chat) {
        for (int i = chat.messages.length() - 1; i >= 0; i--) {
            JSONObject item = chat.messages.optJSONObject(i);
            if (item == null || !item.optString("role").equals("user")) continue;
            String text = item.optString("text");
            // A phone task acts on the device again, so it asks for confirmation first. Plain
            // chats retry at once.
            if (chat.phone) confirm("重新执行手机任务？", text, "重新执行", () -> send(chat, text, true));
            else send(chat, text, true);
            return;
        }
    }

    private void editMessage(Workspace.Chat chat, int index) {
        JSONObject message = chat.messages.optJSONObject(index);
        if (message == null || chat.running()) return;
        LinearLayout stack = panel("编辑消息", false);
        EditText input = ui.input(message.optString("text"), "消息内容", false);
        // Caps the edited text at 4000 characters.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4000)});
        stack.addView(input, ui.lp(-1, -2));
        ui.space(stack, 12);
        stack.addView(ui.text("重新发送会替换这条消息之后的对话。", 12.0F, ui.muted));
        ui.space(stack, 12);
        stack.addView(ui.button("保存并重新发送", ui.primary, ui.primaryInk,
            () -> send(chat, input.getText().toString(), false, index)), ui.lp(-1, -2));
    }

    private void stop(Workspace.Chat chat) {
        JSONObject last = chat.last();
        if (chat.running() && last != null) engine.cancel(last.optString("id"));
        // Polls at once so the stopped state shows without waiting for the next poll.
        poll();
    }

    private void poll() {
        try {
            JSONArray jobs = engine.snapshots();
            // Collects every job id the engine still reports, so chats waiting on vanished jobs
            // can be found below.
            Set<String> known = new HashSet<>();
            boolean changed = false;
            boolean panelChanged = false;
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject snapshot = jobs.getJSONObject(i);
                String job = snapshot.optString("id"), state = snapshot.optString("status");
                known.add(job);
                Workspace.Chat chat = workspace.chats.get(snapshot.optString("cid"));
                if (chat == null) continue;
                // A title job is finished once the title is ready or the job ended in error or was
                // stopped. Either way titleJob is cleared so polling stops tracking it.
                if (job.equals(chat.titleJob) && (snapshot.optBoolean("titleReady") || "error".equals(state) || "stopped".equals(state))) {
                    String generated = snapshot.optString("title");
                    if (!chat.customTitle && !generated.isEmpty()) {
                        chat.title = generated;
                        refreshTitles();
                    }
                    chat.titleJob = "";
                    changed = panelChanged = true;
                }
                JSONObject last = chat.last();
                // Only the job that owns the chat's last message updates the chat. Older jobs are
                // ignored here.
                if (last == null || !last.optString("id").equals(job)) continue;
                ChatPane pane = panes.get(chat.id);
                if (pane != null) pane.renderApproval(job, state.equals("running") ? snapshot.optJSONObject("approval") : null);
                // Skips work when none of these fields changed. Sources, metrics, model label and
                // activities are only copied along with one of these.
                if (state.equals(last.optString("status"))
                    && snapshot.optString("text").equals(last.optString("text"))
                    && snapshot.optString("error").equals(last.optString("error"))
                    && snapshot.optString("logs").equals(last.optString("logs"))
                    && snapshot.optString("reasoning").equals(last.optString("reasoning"))
                    && snapshot.optBoolean("reasoningSummary") == last.optBoolean("reasoningSummary")
                    && snapshot.optString("artifacts").equals(last.optString("artifacts"))) continue;
                if (!state.equals(last.optString("status"))) panelChanged = true;
                for (String key : new String[] {"status", "text", "error", "logs", "sources",
                    "metrics", "reasoning", "reasoningSummary", "modelLabel", "activities", "artifacts"
                }) last.put(key, snapshot.opt(key));
                ChatPane open = panes.get(chat.id);
                if (open != null) {
                    // Marks the chat seen only when the user can actually see it: no overlay open
                    // and the window has focus.
                    if (overlay == null && hasWindowFocus()) markSeen(chat);
                    open.renderMessages(false);
                }
                changed = true;
            }
            for (Workspace.Chat chat : workspace.chats.values()) {
                if (!chat.titleJob.isEmpty() && !known.contains(chat.titleJob)) {
                    chat.titleJob = "";
                    changed = true;
                }
                // A running chat whose job the engine no longer reports is marked stopped, with a
                // message inviting regeneration, so it does not stay running forever.
                if (chat.running() && !known.contains(chat.last().optString("id"))) {
                    chat.last().put("status", "stopped").put("error", "此前的任务已中断，可以重新生成。");
                    ChatPane pane = panes.get(chat.id);
                    if (pane != null) {
                        if (overlay == null && hasWindowFocus()) markSeen(chat);
                        pane.renderMessages(false);
                    }
                    changed = true;
                }
            }
            if (changed) {
                for (StageCard card : stageCards.values()) card.refresh();
                refreshMinimizedButton();
                // Saving is deferred because polling repeats while jobs stream.
                saveSoon();
            }
            // The windows panel is rebuilt only on a status change, and only while it is on the
            // panel stack.
            if (panelChanged && windowsPanel != null && panels.contains(windowsPanel)) windowsPanel.refresh.run();
        } catch (Exception ignored) {}
    }

    private LinearLayout panel(String title, boolean drawer) {
        // A false drawer flag opens a sheet. Page takes precedence in the three-argument form.
        return panel(title, drawer ? PanelKind.DRAWER : PanelKind.SHEET);
    }

    private LinearLayout panel(String title, boolean drawer, boolean page) {
        return panel(title, page ? PanelKind.PAGE : drawer ? PanelKind.DRAWER : PanelKind.SHEET);
    }
}
