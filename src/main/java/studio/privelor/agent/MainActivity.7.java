package studio.privelor.agent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private AgentEngine engine;
    private boolean focusedStage;
    private boolean liveAppearance;
    private NyaStyle ui;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private JSONObject config = new JSONObject();
    private String soloPane = "";

    private static class PanelLayer {
        FrameLayout screen;
        LinearLayout shell;
        ScrollView scroll;
        TextView phoneStatus;
        Runnable refresh;
        Runnable returnAction;
        Runnable onClosed;
        float fromX;
        float fromY;
        float pivotX;
        float pivotY;
        boolean full;
        boolean sidebar;
        boolean scale;
    }

    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();

    /**
     * No-op stubs, so callers override only afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) { }
    }

    // Accepts empty values or #RRGGBB colors for the accent and background.
    private void applyPaletteColors(EditText accent, EditText background) {
        String mainColor = accent.getText().toString().trim();
        String backgroundColor = background.getText().toString().trim();
        // Both colors are checked before either is assigned, so an invalid second value leaves the
        // first unchanged. An empty value is accepted as it is.
        if ((!mainColor.isEmpty() && Workspace.color(mainColor).isEmpty())
                || (!backgroundColor.isEmpty() && Workspace.color(backgroundColor).isEmpty())) {
            toast("颜色请使用 #RRGGBB 格式"); return;
        }
        workspace.accent = mainColor; workspace.background = backgroundColor;
        hideKeyboard(); applyAppearance(this::showPalette);
    }

    private void clearWallpaper() {
        // The old id is kept so its attachment can be discarded after the field is cleared.
        String previous = workspace.wallpaperId;
        workspace.wallpaperId = ""; engine.attachments.discard(previous);
        applyAppearance(this::showPalette);
    }

    // Rebuilds the screens with the new appearance and restores each open panel's scroll offset.
    private void applyAppearance(Runnable afterApply) {
        // Offsets are read from the oldest panel to the newest, and this same order is used below
        // when matching them to the rebuilt panels by index.
        ArrayList<Integer> offsets = new ArrayList<>();
        for (Iterator<PanelLayer> panelIterator = panels.descendingIterator(); panelIterator.hasNext(); ) {
            PanelLayer panel = panelIterator.next();
            offsets.add(panel.scroll == null ? 0 : panel.scroll.getScrollY());
        }
        // Saved before rebuilding so the new screens read the updated workspace.
        save();
        liveAppearance = true;
        // The finally block clears liveAppearance even if a rebuild step throws.
        try {
            build(); showHistory(); showSettings(); showAppearance();
            if (afterApply != null) afterApply.run();
            int index = 0;
            for (Iterator<PanelLayer> panelIterator = panels.descendingIterator();
                 panelIterator.hasNext() && index < offsets.size(); index++) {
                PanelLayer panel = panelIterator.next();
                int offset = offsets.get(index);
                // Posted because the rebuilt scroll view has not been laid out yet, so scrolling
                // right away would have no effect. A zero offset is skipped.
                if (offset > 0 && panel.scroll != null) panel.scroll.post(() -> panel.scroll.scrollTo(0, offset));
            }
        } finally { liveAppearance = false; }
    }

    private void showWindowMode() {
        LinearLayout page = panel("窗口布局", false, true);
        settingsGroup(page, "", ui.actionRow(
                "多任务", "左侧任务卡与双窗口", true, "stage",
                carousel() ? null : "check", ui.ink,
                () -> setWindowMode("stage")), ui.actionRow(
                "横向循环", "左右滑动切换窗口，首尾相连", true, "cycle",
                carousel() ? "check" : null, ui.ink,
                () -> setWindowMode("carousel")));
    }

    private void setWindowMode(String mode) {
        // Switching mode drops the solo pane and the focused stage, so no stale single-window view
        // remains.
        workspace.windowMode = mode; soloPane = "";
        focusedStage = false; closePanel(false);
        save(); showPage(0);
    }

    private void showMemory() {
        LinearLayout page = panel("记忆与历史", false, true);
        settingsGroup(page, "发送时的参考",
                ui.switchControl("使用本机记忆", workspace.memoryEnabled, value -> {
                    workspace.memoryEnabled = value; saveSoon();
                }),
                ui.switchControl("参考相关历史对话", workspace.historyReference, value -> {
                    workspace.historyReference = value; saveSoon();
                }));
        EditText memory = field(formCard(page, "记忆"), "偏好或长期事项", workspace.memory,
                "填写希望模型记住的内容", false);
        // The 4000 limit applies while typing, and each edit schedules a save.
        memory.setMinLines(5); memory.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4000)});
        memory.addTextChangedListener(new Watcher() { @Override public void afterTextChanged(Editable value) {
            workspace.memory = value.toString(); saveSoon();
        }});
    }

    private void showAccess() {
        LinearLayout page = panel("浏览器与 SSH", false, true);
        LinearLayout webGroup = formCard(page, "浏览器");
        EditText url = field(webGroup, "网页地址", "", "https://example.com", true);
        webGroup.addView(ui.button("在浏览器打开", ui.primary, ui.primaryInk,
                () -> openWeb(url.getText().toString().trim())), ui.lp(-1, 44));
        LinearLayout sshGroup = formCard(page, "SSH");
        EditText ssh = field(sshGroup, "SSH 地址", "", "user@host:22", true);
        sshGroup.addView(ui.button("打开 SSH 客户端", ui.tinted, ui.ink, () -> {
            String value = ssh.getText().toString().trim();
            try {
                // The scheme is added when it is missing, so "user@host:22" parses with a host,
                // user info and port.
                URI uri = new URI(value.startsWith("ssh://") ? value : "ssh://" + value);
                // Rejects input with no host, a user name outside 1 to 40 letters, digits, "_",
                // "." or "-", any path, query or fragment, and port 0 or above 65535. A missing
                // port gives -1 and is allowed.
                if (uri.getHost() == null || (uri.getUserInfo() != null
                        && !uri.getUserInfo().matches("[a-zA-Z0-9_.-]{1,40}")) || uri.getQuery() != null
                        || uri.getFragment() != null || (uri.getPath() != null
                        && !uri.getPath().isEmpty()) || uri.getPort() == 0 || uri.getPort() > 65535) {
                    throw new IllegalArgumentException("请使用 user@host:端口。");
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())));
            } catch (ActivityNotFoundException missing) {
                toast("当前设备没有可处理 SSH 地址的客户端。");
            } catch (Exception invalid) { toast("请填写有效的 SSH 地址。"); }
        }), ui.lp(-1, 44));
        LinearLayout tools = formCard(page, "本地工具");
        tools.addView(ui.text("对话工具可创建文档、表格和 PNG 图表。配置 Tavily 后，可确认授权模型读取公开网页。",
                13, ui.muted));
    }

    private void openWeb(String value) {
        if (!WebSearch.publicLink(value)) { toast("请填写有效的网页地址。"); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (ActivityNotFoundException missing) { toast("当前设备没有可打开链接的浏览器。"); }
    }


    /**
     * Scroll positions are recorded first so the re-render keeps each pane's place.
     */
    private void refreshChatRows() {
        rememberScroll();
        for (ChatPane pane : panes.values()) pane.renderMessages(true);
    }

    private void showConversationSettings() {
        LinearLayout page = panel("生成与上下文", false, true);
        settingsGroup(page, "生成",
                ui.switchControl("自动总结对话标题", workspace.automaticTitle, value -> {
                    workspace.automaticTitle = value; saveSoon();
                }),
                ui.switchControl("自动压缩较早上下文", workspace.compact, value -> {
                    workspace.compact = value; saveSoon();
                }));
        settingsGroup(page, "回复中的活动",
                ui.switchControl("显示当前步骤", workspace.showActivity, value -> {
                    workspace.showActivity = value; refreshChatRows(); saveSoon();
                }),
                ui.switchControl("允许展开活动详情", workspace.activityDetail, value -> {
                    workspace.activityDetail = value; refreshChatRows(); saveSoon();
                }));
        EditText prompt = field(page, "系统提示词", config.optString("systemPrompt"), "", false);
        EditText steps = field(page, "手机任务步数上限",
                String.valueOf(config.optInt("maxSteps", 12)), "12", true);
        steps.setInputType(InputType.TYPE_CLASS_NUMBER); steps.setTypeface(ui.font);
        // An array is used so the switch lambdas can change the values. Both flags stay local
        // until the save button is pressed.
        boolean[] confirm = {config.optBoolean("confirmEach", true),
                config.optBoolean("vision", false)};
        settingsGroup(page, "手机任务",
                ui.switchControl("执行每个动作前确认", confirm[0], value -> confirm[0] = value),
                ui.switchControl("允许发送屏幕截图", confirm[1], value -> confirm[1] = value));
        page.addView(ui.button("保存生成设置", ui.primary, ui.primaryInk, () -> {
            try {
                // An empty field falls back to 12. Too many digits overflow parseInt and show the
                // invalid-steps toast. The number input type blocks a minus sign.
                int maxSteps = steps.length() == 0 ? 12 : Integer.parseInt(steps.getText().toString());
                engine.config.saveExecution(
                        prompt.getText().toString(), maxSteps, confirm[0], confirm[1]);
                readConfig(); closePanel();
            } catch (NumberFormatException invalid) { toast("请输入有效步数"); }
        }), ui.lp(-1, 44));
    }

    private void showDataSettings() {
        LinearLayout page = panel("数据控制", false, true);
        settingsGroup(page, "对话备份",
                preference("导出备份", "ZIP", "copy", this::exportBackup),
                preference("导入备份", "ZIP / JSON", "add", this::importBackup));
        page.addView(ui.button("清空对话", ui.surface, ui.danger, () -> confirm(
                "清空所有对话？", "所有窗口、历史和草稿将从本机删除。", "清空对话", () -> {
                    // Jobs are cleared before the chats they belong to. Scroll positions and page
                    // routes are reset so none point at removed chats.
                    engine.clearJobs(); workspace.chats.clear(); workspace.tiles.clear();
                    workspace.history.clear(); workspace.minimized.clear();
                    workspace.active = null; scrollPositions.clear(); pageRoutes.clear();
                    changePlacement(() -> { });
                })), ui.lp(-1, 46));
    }

    private void showHelp() {
        LinearLayout page = panel("使用帮助", false, true);
        helpText(page, "新对话与新窗口", "新对话在当前窗口开始。新窗口会多开"
                + "一个独立位置，方便同时运行任务。");
        helpText(page, "侧栏与任务栏", "点左上菜单，或在顶部栏向左划打开侧栏。"
                + "点左侧任务卡切换，长按并拖入主区可以分组。");
        helpText(page, "窗口菜单", "点每段对话右上角的「窗口」。可以分组、只看当前"
                + "窗口、收起或关闭。");
        helpText(page, "模型与工具", "输入区点模型名称可切换服务商。点「工具」可选"
                + "技能、MCP、手机助手和思考强度。");
    }

        private void helpText(LinearLayout page, String heading, String body) {
        LinearLayout card = ui.column(); ui.pad(card, 14, 12, 14, 12);
        card.addView(ui.text(heading, 14, ui.ink)); ui.space(card, 5);
        card.addView(ui.text(body, 12, ui.muted));
        settingsGroup(page, "", card);
    }

    /**
     * Sets the shadow flag and refreshes every descendant view, depth first.
     */
    private void updateShadows(View view, boolean entering) {
        ui.shadows = entering; ui.refreshShadow(view);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) updateShadows(group.getChildAt(i), entering);
    }

    private void section(LinearLayout page, String label) {
        TextView heading = ui.text(label, 12, ui.muted); ui.pad(heading, 8, 2, 0, 9);
        page.addView(heading);
    }

    private EditText field(LinearLayout page, String label, String value, String hint,
            boolean single) {
        page.addView(ui.text(label, 12, ui.muted)); ui.space(page, 6);
        EditText input = ui.input(value, hint, single); input.setContentDescription(label);
        page.addView(input, ui.lp(-1, -2)); ui.space(page, 13); return input;
    }


    private void showModelSwitcher(View anchor) {
        readConfig(); ArrayList<JSONObject> ready = new ArrayList<>();
        for (ProviderPreset preset : ProviderPreset.values()) {
            try {
                JSONObject profile = engine.config.forProvider(preset);
                // A provider is listed only when it has a model and a base URL, plus a key or
                // headers unless its preset needs no key. A profile that throws is skipped.
                if (!profile.optString("model").isEmpty()
                        && !profile.optString("baseUrl").isEmpty()
                        && (profile.optBoolean("hasKey") || profile.optBoolean("hasHeaders")
                        || !preset.needsKey())) ready.add(profile);
            } catch (Exception unused) { }
        }
        // With nothing ready, the full provider page opens instead of an empty menu.
        if (ready.isEmpty()) { showModel(); return; }
        ArrayList<View> rows = new ArrayList<>();
        String current = config.optString("provider");
        for (JSONObject profile : ready) {
            ProviderPreset preset = ProviderPreset.find(profile.optString("provider"));
            String title = profile.optString("modelLabel");
            // Falls back to the model id when no label is set.
            if (title.isEmpty()) title = profile.optString("model");
            rows.add(menuRow(title, preset.label, preset.icon(),
                    preset.id.equals(current) ? "check" : null, ui.ink, () -> {
                try { engine.config.saveProfile(profile, true); readConfig();
                    refreshConnectionLabels(); }
                catch (Exception error) { toast(error.getMessage()); }
            }));
        }
        rows.add(menuDivider());
        rows.add(menuRow("配置服务商", "", "settings", "right", ui.ink, () -> openFromMenu(
                this::showModel, () -> showModelSwitcher(anchor))));
        openActionMenu(anchor, 248, true, "切换模型", rows.toArray(new View[0]));
    }

    private void showModel() {
        readConfig(); LinearLayout page = panel("模型服务商", false, true);
        Runnable content = () -> {
            // Clears first so running the refresh again does not duplicate rows.
            page.removeAllViews();
        ArrayList<View> rows = new ArrayList<>();
        for (ProviderPreset preset : ProviderPreset.values()) {
            String detail = "";
            try {
                JSONObject profile = engine.config.forProvider(preset);
                // Unlike the switcher, this marks a preset configured without checking the base
                // URL. A keyless preset needs a model.
                if (profile.optBoolean("hasKey") || profile.optBoolean("hasHeaders")
                        || (!preset.needsKey() && !profile.optString("model").isEmpty())) {
                    detail = preset.id.equals(config.optString("provider")) ? "使用中" : "已配置";
                }
            } catch (Exception ignored) { }
            rows.add(preference(preset.label, detail, preset.icon(),
                    () -> showProvider(preset)));
        }
        settingsGroup(page, "服务商", rows.toArray(new View[0]));
        };
        // Kept on the head panel so a later refresh redraws this list in place.
        panels.peek().refresh = content; content.run();
    }
}
