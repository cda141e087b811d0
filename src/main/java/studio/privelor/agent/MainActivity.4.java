package studio.privelor.agent;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts the chat deck and a stack of panel layers drawn over it inside root; the first element of
 * panels is the top layer.
 */
public final class MainActivity extends Activity {
    private static final String VERSION = "0.9.1";

    private enum PanelKind { PAGE, DRAWER, SHEET, DIALOG }

    private NyaStyle ui;
    private Workspace workspace;
    private FrameLayout root;
    private FrameLayout overlay;
    private SwipeDeck deck;
    private View topWindowButton;
    private ActionMenu actionMenu;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private String soloPane = "";
    private boolean pullingDrawer;
    /**
     * Used as a stack: push, peek and poll all work on the head, so peek() is always the topmost
     * open layer.
     */
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();
    private boolean liveAppearance;
    private boolean appearanceDirty;

    /**
     * Adapter so callers only override afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }

    /**
     * One open panel. fromX and fromY are the offset that opening animates from and closing
     * animates back to, so both directions mirror each other.
     */
    private static class PanelLayer {
        boolean sidebar;
        boolean full;
        boolean scale;
        FrameLayout screen;
        LinearLayout shell;
        ScrollView scroll;
        float fromX;
        float fromY;
        float pivotX;
        float pivotY;
        Runnable refresh;
        Runnable returnAction;
        Runnable onClosed;
        TextView phoneStatus;
    }

    /**
     * Builds a panel, pushes it as the new top layer and returns the empty content column for the
     * caller to fill.
     */
    private LinearLayout panel(String title, PanelKind kind) {
        boolean sidebar = kind == PanelKind.DRAWER;
        boolean full = kind == PanelKind.PAGE;
        boolean dialog = kind == PanelKind.DIALOG;
        // Captured before the action menu closes so a full page can grow out of the control that
        // opened it.
        View returnAnchor = ui.lastAction;
        closeActionMenu();
        hideKeyboard();
        PanelLayer parent = panels.peek();
        // Hides the layer below from accessibility; updateBackdrop later sets the new top layer
        // back to AUTO.
        if (parent != null) {
            parent.screen.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        PanelLayer layer = new PanelLayer();
        layer.sidebar = sidebar;
        layer.full = full;
        layer.scale = full || dialog;
        layer.screen = new FrameLayout(this) {
            // Only the top layer takes touches, and none while an action menu is open, so a layer
            // still animating out underneath ignores taps.
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                return panels.peek() == layer && actionMenu == null && super.dispatchTouchEvent(event);
            }
        };
        layer.screen.setClipChildren(false);
        // Each layer sits 2dp above the one below: the first at 20dp, the second at 22dp.
        layer.screen.setElevation(ui.dp(20 + panels.size() * 2));
        if (!full) {
            layer.screen.setBackgroundColor(ui.dark ? 0x72000000 : 0x29000000);
            layer.screen.setOnClickListener(value -> {
                // Checks the stack so that tapping the scrim of a layer that is no longer on top
                // cannot close a different one.
                if (panels.peek() == layer) closePanel();
            });
        } else {
            // Full pages have no scrim to close them, but they still swallow touches so the layers
            // below never receive them.
            layer.screen.setClickable(true);
        }
        root.addView(layer.screen, ui.fp(-1, -1, Gravity.FILL));
        // Pushed before updateBackdrop so the new layer is treated as the top.
        panels.push(layer);
        overlay = layer.screen;
        updateBackdrop();

        LinearLayout shell = sidebar ? new DrawerShell(layer) : ui.column();
        shell.setClickable(true);
        layer.shell = shell;
        ui.surface(shell, full || sidebar ? ui.grouped : ui.surface, full ? 0 : 17,
                full ? 0 : ui.line, full ? 0 : 10);
        int side = sidebar ? 13 : 16;
        shell.setClipChildren(false);
        ui.pad(shell, side, full ? 7 : 10, side, 10);
        int bodyWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        // Root has no width before its first layout, so the display width stands in.
        if (bodyWidth <= 0) {
            bodyWidth = getResources().getDisplayMetrics().widthPixels;
        }
        int limit = sidebar ? 340 : dialog ? 364 : 536;
        // Caps the width and leaves an edge margin. On a 360dp-wide body a sheet gets min(536, 360
        // − 24) = 336dp; the width is never below 150dp.
        int side_width = Math.min(ui.dp(limit), bodyWidth - ui.dp(sidebar ? 28 : 24));
        FrameLayout.LayoutParams shell_params = new FrameLayout.LayoutParams(full
                ? FrameLayout.LayoutParams.MATCH_PARENT
                : Math.max(ui.dp(150), side_width),
                full || sidebar ? FrameLayout.LayoutParams.MATCH_PARENT
                        : FrameLayout.LayoutParams.WRAP_CONTENT,
                full ? Gravity.FILL
                        : sidebar ? Gravity.START | Gravity.TOP
                                : dialog
                                        ? Gravity.CENTER
                                        : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (!full) {
            shell_params.topMargin = ui.dp(sidebar ? 0 : dialog ? 12 : 36);
            shell_params.bottomMargin = ui.dp(sidebar ? 0 : 12);
        }
        layer.screen.addView(shell, shell_params);

        LinearLayout header = ui.row();
        int start = full || sidebar ? 5 : 0;
        ui.pad(header, start, 3, 7, 3);
        if (full || sidebar) ui.surface(header, ui.surface, 17, ui.line, 2);
        if (!dialog) header.addView(ui.icon(sidebar ? "close" : "back", sidebar
                ? "关闭侧栏" : "返回", false, this::closePanel), ui.lp(44, 44));
        TextView heading = ui.text(title, full ? 19 : 17, ui.ink);
        ui.pad(heading, dialog ? 2 : 10, dialog ? 4 : 0, 0, dialog ? 4 : 0);
        header.addView(heading, ui.weight(true));
        shell.addView(header, ui.lp(-1, -2));
        ui.space(shell, full || sidebar ? 7 : 4);

        ScrollView scroll = scroll();
        scroll.setFillViewport(false);
        layer.scroll = scroll;
        shell.addView(scroll, full || sidebar ? ui.weight(false) : ui.lp(-1, -2));
        LinearLayout content = ui.column();
        ui.pad(content, 2, 5, 2, 16);
        scroll.addView(content, ui.lp(-1, -2));

        // A drawer starts one full width off the left edge. A sheet starts at least 140dp down, or
        // the root height less its 36dp top margin.
        layer.fromX = sidebar ? -side_width : 0;
        layer.fromY = dialog ? ui.dp(10) : kind == PanelKind.SHEET
                ? Math.max(ui.dp(140), root.getHeight() - ui.dp(36)) : 0;
        if (full) {
            // Full pages grow out of the control that opened them.
            int[] frameAt = new int[2];
            int[] anchorAt = new int[2];
            root.getLocationOnScreen(frameAt);
            if (returnAnchor != null && returnAnchor.isAttachedToWindow()) {
                returnAnchor.getLocationOnScreen(anchorAt);
                // Padding is subtracted because the shell is laid out inside root's padding.
                layer.pivotX = anchorAt[0] - frameAt[0] - root.getPaddingLeft()
                        + returnAnchor.getWidth() / 2f;
                layer.pivotY = anchorAt[1] - frameAt[1] - root.getPaddingTop()
                        + returnAnchor.getHeight() / 2f;
            } else {
                layer.pivotX = bodyWidth / 2f;
                layer.pivotY = ui.dp(52);
            }
            // Starts offset 10% toward the anchor. With a body width of 1080 and pivotX 900, fromX
            // = (900 − 540) × 0.1 = 36px.
            layer.fromX = (layer.pivotX - bodyWidth / 2f) * .10f;
            layer.fromY = (layer.pivotY - root.getHeight() / 2f) * .10f;
            shell.setPivotX(layer.pivotX);
            shell.setPivotY(layer.pivotY);
        }

        // A pulled drawer is placed closed and transparent, and no animation is started here.
        if (sidebar && pullingDrawer) {
            shell.setTranslationX(layer.fromX);
            layer.screen.setAlpha(0f);
        } else if (workspace.motion && !liveAppearance) {
            shell.setTranslationX(layer.fromX);
            shell.setTranslationY(layer.fromY);
            if (layer.scale) {
                shell.setScaleX(.92f);
                shell.setScaleY(.92f);
                shell.setAlpha(0f);
            }
            if (!full) layer.screen.setAlpha(0f);
            shell.animate().translationX(0).translationY(0).scaleX(1).scaleY(1)
                    .alpha(1).setDuration(sidebar ? 285 : 325)
                    .setInterpolator(NyaStyle.EASE).start();
            layer.screen.animate().alpha(1).setDuration(245)
                    .setInterpolator(NyaStyle.EASE).start();
        }
        return content;
    }

    private void closePanel() {
        closePanel(true);
    }

    /**
     * With runReturn false, returnAction is skipped. changePlacement uses this so a menu is not
     * reopened over the new layout.
     */
    private void closePanel(boolean runReturn) {
        PanelLayer layer = panels.poll();
        if (layer == null) return;
        hideKeyboard();
        PanelLayer parent = panels.peek();
        // Runs after the poll so the next layer regains accessibility and the blur is recomputed
        // for the new depth.
        updateBackdrop();
        closeLayer(layer, parent == null);
        if (runReturn && layer.returnAction != null) {
            layer.returnAction.run();
        }
    }

    private void dismissPanels() {
        closeActionMenu();
        hideKeyboard();
        PanelLayer layer;
        while ((layer = panels.poll()) != null) closeLayer(layer, panels.isEmpty());
        updateBackdrop();
    }

    /**
     * Runs onClosed and immediately stops clicks and accessibility, while the view stays until its
     * exit animation ends.
     */
    private void closeLayer(PanelLayer layer, boolean rebuild) {
        if (layer.onClosed != null) {
            layer.onClosed.run();
        }
        layer.screen.setClickable(false);
        layer.screen.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Cancels running animations so the exit starts from wherever the shell currently is.
        layer.shell.animate().cancel();
        layer.screen.animate().cancel();
        layer.screen.setVisibility(View.VISIBLE);
        // Root is captured now, so the check in remove can tell whether root was replaced before
        // the exit ends.
        FrameLayout parent = root;
        Runnable remove = () -> {
            parent.removeView(layer.screen);
            if (rebuild && parent == root && panels.isEmpty()
                    && (ui.dark != dark() || appearanceDirty)) {
                build();
            }
        };
        // Without motion the view is removed at once.
        if (!workspace.motion) {
            remove.run();
            return;
        }
        layer.screen.animate().alpha(0).setDuration(235)
                .setInterpolator(NyaStyle.RETURN).start();
        layer.shell.animate().translationX(layer.fromX).translationY(layer.fromY)
                .scaleX(layer.scale ? .92f : 1f).scaleY(layer.scale ? .92f : 1f)
                .setDuration(245).setInterpolator(NyaStyle.RETURN)
                .withEndAction(remove).start();
    }

    /**
     * Call after any change to panels or actionMenu; it recomputes overlay, accessibility and
     * blur.
     */
    private void updateBackdrop() {
        PanelLayer top = panels.peek();
        overlay = top == null ? null : top.screen;
        if (top != null) {
            top.screen.setImportantForAccessibility(actionMenu == null
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else if (hasWindowFocus()) {
            // With no panel open and the window focused, every visible pane counts as seen.
            for (ChatPane pane : panes.values()) markSeen(pane.chat);
        }
        deck.setImportantForAccessibility(top == null && actionMenu == null
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 31) {
            // Blur is applied only on API 31 and up, only with exactly one non-full panel, and
            // only when the workspace enables it.
            deck.setRenderEffect(top == null || top.full || panels.size() != 1
                    || !workspace.blur ? null
                    : RenderEffect.createBlurEffect(ui.dp(12), ui.dp(12),
                            Shader.TileMode.CLAMP));
        }
    }

    private void confirm(String title, String body, String action, Runnable run) {
        LinearLayout box = panel(title, PanelKind.DIALOG);
        box.addView(ui.text(body, 13, ui.muted));
        ui.space(box, 16);
        LinearLayout row = ui.row();
        row.addView(ui.button("取消", ui.tinted, ui.ink, this::closePanel), ui.weight(true));
        ui.spaceHorizontal(row, 8);
        row.addView(ui.button(action, ui.pinkWash, ui.danger, run), ui.weight(true));
        box.addView(row);
    }

    private void showHistory() {
        LinearLayout list = panel("NyaLLM", true);
        LinearLayout actions = ui.row();
        actions.addView(ui.button("新对话", ui.primary, ui.primaryInk, this::newChat), ui.weight(true));
        ui.spaceHorizontal(actions, 8);
        actions.addView(ui.button("后台窗口", ui.tinted, ui.ink, this::showWindows), ui.weight(true));
        list.addView(actions);
        ui.space(list, 12);
        EditText search = ui.input("", "搜索对话标题", true);
        list.addView(search, ui.lp(-1, -2));
        LinearLayout results = ui.column();
        list.addView(results, ui.lp(-1, -2));
        Runnable show = () -> renderHistory(results, search.getText().toString());
        // Stored on the layer that panel just pushed, so the refresh belongs to this list.
        panels.peek().refresh = show;
        show.run();
        search.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { show.run(); }
        });

        LinearLayout nav = ui.row();
        nav.setClipToOutline(true);
        ui.surface(nav, ui.surface, 17, ui.line, 5);
        nav.addView(preference("设置", "", "settings", this::showSettings), ui.lp(-1, -2));
        // Added to the shell below the scroll view, so it stays put while the list scrolls.
        panels.peek().shell.addView(nav, ui.lp(-1, -2));
    }

    private void renderHistory(LinearLayout target, String query) {
        target.removeAllViews();
        ArrayList<Workspace.Chat> windows = new ArrayList<>();
        for (Workspace.Tile tile : workspace.tiles) windows.addAll(tile.panes);
        historyGroup(target, "当前窗口", windows, query);
        historyGroup(target, "已最小化", workspace.minimized, query);
        historyGroup(target, "历史记录", workspace.history, query);
        historyGroup(target, "草稿", workspace.history, query);
        if (target.getChildCount() == 0) {
            ui.space(target, 16);
            target.addView(ui.text("没有匹配的对话", 12, ui.muted));
        }
    }

    private void historyGroup(LinearLayout target, String title,
            Iterable<Workspace.Chat> source, String query) {
        ArrayList<View> rows = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (Workspace.Chat chat : source) {
            // The drafts group keeps only closed chats that have a draft. Every other group keeps
            // only chats that have a conversation.
            boolean draft = "草稿".equals(title) && chat.closedDraft && chat.hasDraft();
            if (!draft && ("草稿".equals(title) || !chat.hasConversation())) continue;
            // Matching is case-insensitive under Locale.ROOT, and an empty query matches every
            // title.
            if (!chat.title.toLowerCase(Locale.ROOT).contains(needle)) continue;
            LinearLayout line = ui.row();
            line.addView(preference(chat.title, chat.running()
                    ? "正在处理" : "", chat.phone ? "phone" : "chat",
                    () -> openChat(chat, true)), ui.weight(true));
            line.addView(ui.icon("dots", "管理 " + chat.title, false,
                    () -> showChatActions(chat, ui.lastAction)), ui.lp(44, 44));
            rows.add(line);
        }
        if (!rows.isEmpty()) {
            settingsGroup(target, title, rows.toArray(new View[0]));
        }
    }

    private void showWindow(Workspace.Chat chat) {
        showWindow(chat, topWindowButton);
    }

    private void showWindow(Workspace.Chat chat, View anchor) {
        if (chat == null) return;
        Workspace.Tile tile = workspace.containing(chat);
        openActionMenu(anchor, 218, true, "窗口操作",
                menuRow("新窗口", "window", ui.ink, this::newWindow),
                menuRow(tile != null && tile.panes.size() == 2 ? "解除分组"
                        : "与对话分组", "split", ui.ink, () -> showSplit(chat)),
                menuRow(chat.id.equals(soloPane) ? "退出独占全屏" : "此窗口独占全屏",
                        "focus", ui.ink, () -> toggleSolo(chat)),
                menuRow("重命名对话", "edit", ui.ink,
                        () -> openFromMenu(() -> showRenameChat(chat), () -> showWindow(chat, anchor))),
                menuRow("收起到任务栏", "min", ui.ink,
                        () -> changePlacement(() -> workspace.minimize(chat), -2)),
                menuRow("关闭窗口", "close", ui.danger,
                        () -> changePlacement(() -> workspace.archive(chat))));
    }

    private void openActionMenu(View anchor, int actualDp, boolean glass,
            String description, View... rows) {
        // No-op unless the anchor is attached and shown.
        if (anchor == null || !anchor.isShown() || !anchor.isAttachedToWindow()) return;
        closeActionMenu();
        actionMenu = new ActionMenu(ui, anchor, actualDp, glass, description,
                this::closeActionMenu, rows);
        // Sits at 19 + 2n dp, just above the top layer (18 + 2n) and below any panel opened next
        // (20 + 2n).
        actionMenu.setElevation(ui.dp(19 + panels.size() * 2));
        root.addView(actionMenu, ui.fp(-1, -1, Gravity.FILL));
        updateBackdrop();
    }

    private void closeActionMenu() {
        ActionMenu menu = actionMenu;
        if (menu == null) return;
        // Cleared before close so that updateBackdrop, and anything called during the close, see
        // no menu.
        actionMenu = null;
        FrameLayout parent = root;
        menu.close(() -> parent.removeView(menu));
        updateBackdrop();
    }

    /**
     * If open pushed a new layer, that layer's return action becomes restore. If nothing was
     * pushed, nothing is linked.
     */
    private void openFromMenu(Runnable open, Runnable restore) {
        PanelLayer current = panels.peek();
        open.run();
        PanelLayer next = panels.peek();
        if (next != null && next != current) next.returnAction = restore;
    }

    private View menuRow(String text, String icon, int color, Runnable action) {
        return menuRow(text, "", icon, null, color, action);
    }

    private View menuRow(String primary, String secondary, String icon,
            String trailing, int color, Runnable action) {
        return ui.actionRow(primary, secondary, true, icon, trailing, color, () -> {
            // The menu is closed first so the action runs with it gone.
            closeActionMenu();
            action.run();
        });
    }

    private View menuDivider() {
        FrameLayout row = new FrameLayout(this);
        View line = new View(this);
        line.setBackgroundColor(ui.line);
        FrameLayout.LayoutParams params = ui.fp(-1, 1, Gravity.CENTER_VERTICAL);
        params.setMargins(ui.dp(14), 0, ui.dp(14), 0);
        // Gives the 1px line, inset 14dp on each side, a 7dp row to centre in.
        row.setMinimumHeight(ui.dp(7));
        row.addView(line, params);
        return row;
    }

    private void changePlacement(Runnable edit) {
        changePlacement(edit, 0);
    }

    /**
     * If the page shown changes, saved page routes are cleared because they referred to the old
     * layout.
     */
    private void changePlacement(Runnable edit, int position) {
        String page = currentPage();
        closePanel(false);
        edit.run();
        save();
        vibe();
        if (!page.equals(currentPage())) pageRoutes.clear();
        showPage(position);
    }

    private void showSplit(Workspace.Chat current) {
        Workspace.Tile tile = workspace.containing(current);
        if (tile == null) return;
        // Two panes already grouped are ungrouped at once, with no picker shown.
        if (tile.panes.size() == 2) {
            changePlacement(() -> workspace.unsplit(current));
            return;
        }
        LinearLayout group = panel("与另一段对话分组", false, true);
        // Back from the picker reopens the window menu for this chat.
        panels.peek().returnAction = () -> showWindow(current);
        settingsGroup(group, "",
                preference("新建对话并分组", "", "add",
                        () -> changePlacement(() -> workspace.split(current,
                                workspace.create()))));
        ArrayList<View> rows = new ArrayList<>();
        for (Workspace.Chat chat : workspace.chats.values()) {
            if (chat == current) continue;
            rows.add(preference(chat.title, chat.running() ? "正在生成" : "", "chat",
                    () -> changePlacement(() -> workspace.split(current, chat))));
        }
        if (!rows.isEmpty()) {
            settingsGroup(group, "已有对话", rows.toArray(new View[0]));
        }
    }

}
