package studio.privelor.agent;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private FrameLayout root;
    private LinearLayout stageWindow;
    private NyaStyle ui;
    private AgentEngine engine;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private JSONObject config = new JSONObject();
    private String exportArtifactId = "";
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final Set<String> readingFiles = new HashSet<>();

    private void readAttachmentResult(String chatId, Intent data) {
        Workspace.Chat chat = workspace.chats.get(chatId);
        // Only one import runs per chat at a time. A second pick for the same chat is dropped
        // until the UI-thread callback below removes the id from readingFiles.
        if (chat == null || !readingFiles.add(chatId)) return;
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null)
            for (int index = 0; index < Math.min(clip.getItemCount(), 6); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        // Single-item picks arrive through getData rather than ClipData, so it is checked as well
        // and deduplicated against the clip items.
        if (data.getData() != null && !uris.contains(data.getData())) uris.add(data.getData());
        new Thread(() -> {
            ArrayList<JSONObject> imported = new ArrayList<>();
            String error = "";
            // A failing file does not stop the rest. Only the last error message is kept for the
            // toast.
            for (Uri uri : uris)
                try {
                    imported.add(engine.attachments.importFile(uri));
                } catch (Exception exception) {
                    error = exception.getMessage() == null ? "无法读取此附件。" : exception.getMessage();
                }
            String message = error;
            runOnUiThread(() -> {
                // This is cleared before the early return, so a later pick for this chat is never
                // blocked.
                readingFiles.remove(chatId);
                // This compares by identity. If the chat was removed or replaced while the files
                // were importing, the stored copies are discarded so none are left without an
                // owner.
                if (isDestroyed() || workspace.chats.get(chatId) != chat) {
                    for (JSONObject attachment : imported)
                        engine.attachments.discard(attachment.optString("id"));
                    return;
                }
                boolean skipped = false;
                long total = 0;
                // The running total starts from the files already attached, so the cap covers the
                // whole message and not just this batch.
                for (int index = 0; index < chat.files.length(); index++) {
                    JSONObject current = chat.files.optJSONObject(index);
                    if (current != null) total += current.optLong("size");
                }
                for (JSONObject attachment : imported) {
                    long size = attachment.optLong("size");
                    // At most 6 files and 12 MB in total per message.
                    if (chat.files.length() >= 6 || total + size > 12582912L) {
                        engine.attachments.discard(attachment.optString("id"));
                        skipped = true;
                        continue;
                    }
                    chat.files.put(attachment);
                    total += size;
                }
                // An import error takes precedence over the limit notice, so only one toast is
                // shown.
                if (!message.isEmpty()) toast(message);
                else if (skipped) toast("单条消息最多 6 个附件，合计最多 12 MB");
                ChatPane pane = panes.get(chatId);
                if (pane != null) pane.refreshDraftFiles();
                save();
            });
        }, "nya-attachment").start();
    }

    private View attachmentCard(JSONObject attachment, Runnable remove) {
        LinearLayout card = ui.row();
        ui.pad(card, 7, 2, 3, 2);
        ui.surface(card, ui.surface, 13, ui.line, 0);
        boolean image = "image".equals(attachment.optString("kind"));
        FrameLayout preview = new FrameLayout(this);
        ui.surface(preview, image ? ui.pinkWash : ui.accentWash, 8, 0, 0);
        if (!image || !engine.attachments.available(attachment))
            preview.addView(
                            new NyaStyle.Glyph(this, image ? "image" : "skill", ui.muted),
                            ui.fp(17, 17, Gravity.CENTER));
        else {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // If the thumbnail fails, the ImageView stays empty instead of falling back to the
            // glyph.
            try {
                view.setImageBitmap(engine.attachments.preview(attachment, ui.dp(35f)));
            } catch (Exception ignored) {
            }
            preview.setClipToOutline(true);
            preview.addView(view, ui.fp(-1, -1, Gravity.FILL));
        }
        card.addView(preview, ui.lp(30, 30));
        String name = attachment.optString("name", "附件");
        TextView label = ui.text(name, 11, ui.ink);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        // The label is narrower when a remove button shares the row, and it takes the remaining
        // width only when there is no button.
        label.setMaxWidth(ui.dp(remove == null ? 210f : 132f));
        ui.pad(label, 7, 2, 6, 2);
        card.addView(label, remove == null ? ui.weight(true) : ui.lp(-2, -2));
        ui.bind(card, () -> showAttachment(attachment));
        if (remove != null)
            card.addView(ui.icon("close", "移除 " + name, false, remove), ui.lp(36, 42));
        return card;
    }

    private void showAttachment(JSONObject attachment) {
        LinearLayout content = panel(attachment.optString("name", "附件"), false, true);
        if (engine.attachments.available(attachment)) {
            content.addView(
                    ui.button("保存文件", ui.primary, ui.primaryInk, () -> exportArtifact(attachment)),
                    ui.lp(-1, 44));
            ui.space(content, 11);
        }
        long size = attachment.optLong("size");
        LinearLayout info = formCard(content, "");
        info.addView(ui.text(Formatter.formatShortFileSize(this, size), 12, ui.muted));
        ui.space(info, 10);
        // Without the stored file, only the size is shown. No preview thread is started.
        if (!engine.attachments.available(attachment)) {
            info.addView(ui.text("此设备上找不到附件文件。", 14, ui.danger));
            return;
        }
        TextView preview = ui.text("正在读取…", 13, ui.muted);
        info.addView(preview);
        new Thread(
                        () -> {
                            try {
                                String kind = attachment.optString("kind");
                                if ("image".equals(kind) || "pdf".equals(kind)) {
                                    Bitmap bitmap =
                                            "image".equals(kind)
                                                    ? engine.attachments.preview(attachment, 650)
                                                    : engine.attachments.previewPdf(attachment);
                                    // Neither a missing image nor a missing PDF page is shown. A
                                    // null bitmap goes to the shared error text.
                                    if (bitmap == null) throw new IOException("无法预览此文件");
                                    runOnUiThread(
                                            () -> {
                                                // The panel may have closed while decoding. The
                                                // bitmap is then recycled at once, because no view
                                                // will hold it.
                                                if (!content.isAttachedToWindow()) {
                                                    bitmap.recycle();
                                                    return;
                                                }
                                                preview.setText(
                                                        "pdf".equals(kind)
                                                                ? "PDF · 第 1 页预览"
                                                                : "");
                                                ImageView image = new ImageView(this);
                                                image.setAdjustViewBounds(true);
                                                image.setImageBitmap(bitmap);
                                                ui.surface(image, ui.tinted, 13, ui.line, 0);
                                                image.setClipToOutline(true);
                                                info.addView(
                                                        image,
                                                        ui.lp(-1, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            });
                                } else {
                                    String text = engine.attachments.textPreview(attachment);
                                    // At most 12,000 characters are shown. The note is added only
                                    // when the text was actually cut.
                                    String excerpt = text.substring(0, Math.min(text.length(), 12_000));
                                    runOnUiThread(
                                            () -> {
                                                if (!content.isAttachedToWindow()) return;
                                                preview.setText(
                                                        excerpt
                                                                + (excerpt.length() < text.length()
                                                                        ? "\n… 其余正文可随文件发送"
                                                                        : ""));
                                                preview.setTextIsSelectable(true);
                                            });
                                }
                            } catch (Exception exception) {
                                runOnUiThread(
                                        () -> {
                                            if (content.isAttachedToWindow())
                                                preview.setText("无法预览此附件。");
                                        });
                            }
                        },
                        "nya-preview")
                .start();
    }

    private void setWallpaper(Uri uri) {
        new Thread(
                        () -> {
                            try {
                                JSONObject attachment = engine.attachments.importFile(uri);
                                // Non-image files are removed from the store before the error is
                                // raised, so a wrong pick leaves nothing behind.
                                if (!"image".equals(attachment.optString("kind"))) {
                                    engine.attachments.discard(attachment.optString("id"));
                                    throw new IOException("请选择图片文件。");
                                }
                                runOnUiThread(
                                        () -> {
                                            // If the activity is going away, the new image is
                                            // discarded instead of being stored as the wallpaper.
                                            if (isFinishing() || isDestroyed()) {
                                                engine.attachments.discard(
                                                        attachment.optString("id"));
                                                return;
                                            }
                                            String old = workspace.wallpaperId;
                                            workspace.wallpaperId = attachment.optString("id");
                                            // The old wallpaper is discarded only after the new id
                                            // is in place, so the workspace never points at a
                                            // deleted file.
                                            engine.attachments.discard(old);
                                            applyAppearance(this::showPalette);
                                        });
                            } catch (Exception exception) {
                                runOnUiThread(() -> toast(exception.getMessage()));
                            }
                        },
                        "nya-wallpaper")
                .start();
    }

    private void exportArtifact(JSONObject artifact) {
        // The id is kept in a field because the destination URI only comes back after the document
        // picker returns with request code 407.
        exportArtifactId = artifact.optString("id");
        Intent intent =
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType(artifact.optString("mime", "application/octet-stream"))
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(
                                Intent.EXTRA_TITLE,
                                artifact.optString("name", "NyaLLM"));
        try {
            startActivityForResult(intent, 407);
        } catch (ActivityNotFoundException ignored) {
            // This is cleared so a later result cannot export a stale artifact.
            exportArtifactId = "";
            toast("没有可用的文件保存器。");
        }
    }

    private void saveArtifact(Uri uri) {
        String id = exportArtifactId;
        // The pending id is cleared before anything else, so each pick exports at most once. An id
        // that fails validation does nothing, with no message.
        exportArtifactId = "";
        if (!AttachmentStore.validId(id)) return;
        new Thread(
                        () -> {
                            try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                                // openOutputStream can return null. That case is raised so it
                                // reaches the same failure toast as other errors.
                                if (stream == null) throw new IOException("无法打开保存位置。");
                                stream.write(engine.attachments.bytes(id));
                                runOnUiThread(() -> toast("文件已保存"));
                            } catch (Exception exception) {
                                runOnUiThread(() -> toast("保存文件失败"));
                            }
                        },
                        "nya-artifact-export")
                .start();
    }

    private void showQuick(Workspace.Chat chat, View anchor) {
        // This re-shows this same menu. It is handed to each submenu opened from here.
        Runnable open = () -> showQuick(chat, anchor);
        openActionMenu(
                anchor,
                249,
                false,
                "对话工具",
                menuRow(
                        "思考强度",
                        ChatRequestOptions.from(chat.effort).label,
                        "thought",
                        "right",
                        ui.ink,
                        () -> openFromMenu(() -> showEffort(chat), open)),
                menuRow(
                        "本地工具与子 Agent",
                        chat.assistants ? "已启用" : "已关闭",
                        "tools",
                        chat.assistants ? "check" : null,
                        ui.ink,
                        () -> {
                            // Toggling happens in place without leaving the menu. Only the labels
                            // are refreshed, and the save is deferred.
                            chat.assistants = !chat.assistants;
                            refreshToolLabels();
                            saveSoon();
                        }),
                menuDivider(),
                menuRow(
                        "浏览器与 SSH",
                        "",
                        "terminal",
                        "right",
                        ui.ink,
                        () -> openFromMenu(this::showAccess, open)),
                menuRow(
                        "MCP 工具",
                        engine.extensions.get("server", chat.mcpId).optString("name", "选择服务器"),
                        "plug",
                        "right",
                        ui.ink,
                        () -> openFromMenu(() -> chooseExtension(chat, true), open)),
                menuRow(
                        "技能",
                        engine.extensions.get("skill", chat.skillId).optString("name", "选择技能"),
                        "skill",
                        "right",
                        ui.ink,
                        () -> openFromMenu(() -> chooseExtension(chat, false), open)),
                menuRow(
                        "手机助手",
                        chat.phone ? "已启用" : "",
                        "phone",
                        "right",
                        ui.ink,
                        () -> openFromMenu(() -> showPhone(chat), open)));
    }

    private void showSettings() {
        LinearLayout container = panel("设置", false, true);
        LinearLayout groups = ui.column();
        container.addView(groups, ui.lp(-1, -2));
        Runnable renderGroups =
                () -> {
                    groups.removeAllViews();
                    settingsGroup(
                            groups,
                            "连接",
                            preference(
                                    "模型服务商",
                                    connected()
                                            ? ProviderPreset.find(config.optString("provider"))
                                                    .label
                                            : "未选择",
                                    "settings",
                                    this::showModel),
                            preference(
                                    "联网搜索",
                                    engine.config.hasSearchKey() ? "已配置" : "",
                                    "search",
                                    this::showSearchSettings));
                };
        renderGroups.run();
        // peek() has to be the layer just pushed by panel() above. Later refreshes of that panel
        // then redraw only the connection group, which reflects provider and search-key changes
        // made in the sub-screens.
        panels.peek().refresh = renderGroups;

        settingsGroup(
                container,
                "对话与工具",
                preference("生成与上下文", "", "activity", this::showConversationSettings),
                preference(
                        "记忆与历史",
                        workspace.memoryEnabled || workspace.historyReference ? "已启用" : "",
                        "memory",
                        this::showMemory),
                preference("浏览器与 SSH", "", "terminal", this::showAccess),
                preference("手机助手", "", "phone", () -> showPhone(null)),
                preference("MCP 服务器", "", "plug", () -> showExtensions(true)),
                preference("技能", "", "skill", () -> showExtensions(false)));
        settingsGroup(
                container,
                "应用",
                preference("外观与交互", "", "palette", this::showAppearance),
                preference(
                        "窗口布局",
                        carousel() ? "横向循环" : "多任务",
                        "stack",
                        this::showWindowMode),
                preference("数据控制", "", "copy", this::showDataSettings),
                preference("使用帮助", "", "help", this::showHelp));
        TextView version = ui.text("NyaLLM 0.9.1", 11, ui.muted);
        ui.pad(version, 10, 6, 0, 8);
        container.addView(version);
    }

    private void settingsGroup(LinearLayout parent, String title, View... rows) {
        if (!title.isEmpty()) section(parent, title);
        LinearLayout group = ui.column();
        group.setClipToOutline(true);
        ui.surface(group, ui.surface, 17, ui.line, 2);
        for (int index = 0; index < rows.length; index++) {
            // Dividers go only between rows, never above the first. They are inset by 42 dp.
            if (index > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(ui.line);
                LinearLayout.LayoutParams dividerParams = ui.lp(-1, 1);
                dividerParams.leftMargin = ui.dp(42f);
                group.addView(divider, dividerParams);
            }
            group.addView(rows[index], ui.lp(-1, -2));
        }
        parent.addView(group, ui.lp(-1, -2));
        ui.space(parent, 15);
    }

    private LinearLayout formCard(LinearLayout parent, String title) {
        if (!title.isEmpty()) section(parent, title);
        LinearLayout form = ui.column();
        ui.pad(form, 12, 11, 12, 10);
        ui.surface(form, ui.surface, 17, ui.line, 2);
        parent.addView(form, ui.lp(-1, -2));
        ui.space(parent, 14);
        return form;
    }

    private View preference(String title, String value, String icon, Runnable action) {
        return ui.actionRow(title, value, false, icon, "right", ui.ink, action);
    }

    private void showAppearance() {
        LinearLayout container = panel("外观与交互", false, true);

        settingsGroup(
                container,
                "外观",
                preference("字体和大小", "", "skill", this::showTypeSettings),
                preference("配色与背景", paletteLabel(), "palette", this::showPalette));

        // The names and values are parallel arrays. The loop bound of 3 must match their length.
        String[] themeNames = {"跟随系统", "浅色", "深色"};
        String[] themeValues = {"system", "light", "dark"};
        ArrayList<View> modes = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            String value = themeValues[index];
            modes.add(
                    ui.actionRow(
                            themeNames[index],
                            "",
                            false,
                            "palette",
                            value.equals(workspace.theme) ? "check" : null,
                            ui.ink,
                            () -> {
                                // Reselecting the current theme is a no-op, so the appearance is
                                // not reapplied needlessly.
                                if (!workspace.theme.equals(value)) {
                                    workspace.theme = value;
                                    applyAppearance(null);
                                }
                            }));
        }
        settingsGroup(container, "显示模式", modes.toArray(new View[0]));
        settingsGroup(
                container,
                "界面",
                ui.switchControl(
                        "使用壁纸配色",
                        "wallpaper".equals(workspace.palette),
                        on -> {
                            // Turning the switch off always selects "plain", whatever palette was
                            // set before.
                            workspace.palette = on ? "wallpaper" : "plain";
                            applyAppearance(null);
                        }),
                ui.switchControl(
                        "浮层与聊天边缘模糊",
                        workspace.blur,
                        on -> {
                            workspace.blur = on;
                            // Blur only needs the backdrop and stage redrawn. It does not need a
                            // full appearance pass.
                            updateBackdrop();
                            stageWindow.invalidate();
                            saveSoon();
                        }),
                ui.switchControl(
                        "交互阴影",
                        workspace.shadows,
                        on -> {
                            workspace.shadows = on;
                            updateShadows(root, on);
                            saveSoon();
                        }),
                ui.switchControl(
                        "界面动效",
                        workspace.motion,
                        on -> {
                            workspace.motion = on;
                            applyAppearance(null);
                        }),
                ui.switchControl(
                        "触感反馈",
                        workspace.haptic,
                        on -> {
                            // Haptics change no visible state, so only a deferred save is needed.
                            workspace.haptic = on;
                            saveSoon();
                        }));
    }

    private String paletteLabel() {
        // Any unknown or unset preset shows as NyaLLM. Keep this in step with the preset list in
        // showPalette.
        switch (workspace.themePreset) {
            case "chatgpt":
                return "ChatGPT";
            case "gemini":
                return "Gemini";
            case "claude":
                return "Claude";
            default:
                return "NyaLLM";
        }
    }

    private void showPalette() {
        LinearLayout container = panel("配色与背景", false, true);
        // presets and labels are parallel and must stay in the same order.
        String[] presets = {"nya", "chatgpt", "gemini", "claude"};
        String[] labels = {"NyaLLM", "ChatGPT", "Gemini", "Claude"};
        ArrayList<View> presetRows = new ArrayList<>();
        for (int index = 0; index < presets.length; index++) {
            String preset = presets[index];
            presetRows.add(
                    ui.actionRow(
                            labels[index],
                            "",
                            false,
                            "palette",
                            preset.equals(workspace.themePreset) ? "check" : null,
                            ui.ink,
                            () -> _lambda$showPalette$0(preset)));
        }
        settingsGroup(container, "配色预设", presetRows.toArray(new View[0]));

        LinearLayout form = formCard(container, "自定义颜色");
        EditText accent = field(form, "强调色", workspace.accent, "#F0D6E3", true);
        EditText background = field(form, "底色", workspace.background, "#FFFFFF", true);
        form.addView(
                ui.button(
                                "应用颜色",
                                ui.primary,
                                ui.primaryInk,
                                () -> _lambda$showPalette$1(accent, background)),
                ui.lp(-1, 43));

        ArrayList<View> wallpaperRows = new ArrayList<>();
        wallpaperRows.add(
                preference(
                        "从设备选择背景",
                        "",
                        "image",
                        () ->
                                startActivityForResult(
                                        new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                                .setType("image/*")
                                                .addCategory(Intent.CATEGORY_OPENABLE),
                                        406)));
        // The remove row appears only when a wallpaper is set.
        if (!workspace.wallpaperId.isEmpty()) {
            wallpaperRows.add(
                    preference(
                            "移除背景图片",
                            "",
                            "trash",
                            this::_lambda$showPalette$3));
        }
        settingsGroup(container, "聊天背景", wallpaperRows.toArray(new View[0]));
    }

    private void _lambda$showPalette$0(String themePreset) {
        workspace.themePreset = themePreset;
        // Custom colours are cleared so that the chosen preset takes effect instead of being
        // overridden.
        workspace.accent = "";
        workspace.background = "";
        // Appearance is reapplied, and this panel is then rebuilt to show the new check mark.
        applyAppearance(this::showPalette);
    }

}
