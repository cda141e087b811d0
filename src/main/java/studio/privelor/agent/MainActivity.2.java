package studio.privelor.agent;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NyaStyle ui;
    private AgentEngine engine;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private final Map<String, StageCard> stageCards = new HashMap<>();
    private String soloPane = "";

    private TextView toolbarTitle;
    private View topWindowButton;
    private ScrollView rail;
    private LinearLayout stageWindow;
    private FrameLayout overlay;
    private PanelLayer windowsPanel;
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();
    private boolean focusedStage;
    private boolean keyboardVisible;

    private void updateStageInsets() {
        if (rail == null || stageWindow == null) return;
        // The rail shows only outside a focused stage, outside carousel mode, and when at least
        // one card exists.
        boolean showRail = !focusedStage && !carousel() && !stageCards.isEmpty();
        int right = ui.dp(9);
        int setRailVisibility = showRail ? View.VISIBLE : View.GONE;
        if (rail.getVisibility() != setRailVisibility) rail.setVisibility(setRailVisibility);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stageWindow.getLayoutParams();
        int left = ui.dp(showRail ? railWidth() + 2 : 9);
        // Margins start at 0, so a zero topMargin means they were never applied. Otherwise, skip
        // setLayoutParams when the left margin is unchanged, to avoid a needless relayout.
        if (params.leftMargin == left && params.topMargin != 0) return;
        params.setMargins(left, ui.dp(5), right, ui.dp(9));
        stageWindow.setLayoutParams(params);
    }

    private void addStageCard(LinearLayout parent, Workspace.Chat chat, Workspace.Tile tile) {
        // The index is the map size before insertion, so cards are numbered in insertion order.
        StageCard card = new StageCard(chat, tile, stageCards.size());
        stageCards.put(chat.id, card);
        LinearLayout.LayoutParams params = ui.lp(MATCH_PARENT, railWidth() > 80 ? 108 : 72);
        params.bottomMargin = ui.dp(12);
        parent.addView(card, params);
    }

    private void startTaskDrag(View anchor, Workspace.Chat chat) {
        vibe();
        View shadow = anchor;
        ClipData data = ClipData.newPlainText("NyaLLM", chat.title);
        // The Chat object travels as the drag's local state, so in-app drop targets get it
        // directly. The clip carries only the title.
        anchor.startDragAndDrop(data, new View.DragShadowBuilder(shadow), chat, 0);
    }

    private boolean carousel() {
        return "carousel".equals(workspace.windowMode);
    }

    private LinearLayout toolbar() {
        LinearLayout bar = ui.row();
        ui.pad(bar, 10, 3, 10, 3);

        bar.addView(ui.icon("history", "\u6253\u5f00\u5386\u53f2\u4fa7\u680f",
            false, this::showHistory), ui.lp(43, 44));
        toolbarTitle = ui.text(workspace.active.focus.title, 16, ui.ink);
        ui.pad(toolbarTitle, 9, 0, 5, 0);
        toolbarTitle.setSingleLine();
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(toolbarTitle, ui.weight(true));

        topWindowButton = ui.icon("dots", "\u7a97\u53e3\u64cd\u4f5c\uff0c\u957f\u6309\u53ef\u6392\u5e8f",
            false, () -> showWindow(workspace.active.focus, ui.lastAction));
        topWindowButton.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the click action does not also fire.
            showArrange(workspace.active.focus);
            return true;
        });
        bar.addView(topWindowButton, ui.lp(42, 44));
        ui.spaceHorizontal(bar, 5);

        TextView newChat = ui.button("\u65b0\u5bf9\u8bdd", ui.primary,
            ui.primaryInk, this::newChat);
        newChat.setContentDescription("\u65b0\u5efa\u5bf9\u8bdd");
        ui.pad(newChat, 5, 0, 5, 0);
        bar.addView(newChat, ui.lp(63, 44));
        ui.spaceHorizontal(bar, 5);
        bar.addView(ui.icon("stack", "\u540e\u53f0\u7a97\u53e3",
            false, this::showWindows), ui.lp(43, 44));
        return bar;
    }

    private void toggleSolo(Workspace.Chat chat) {
        // Toggling the current solo chat turns solo off; any other chat becomes the solo pane. Its
        // tile focus is set so the single visible pane is this chat.
        boolean next = !chat.id.equals(soloPane);
        Workspace.Tile tile = workspace.containing(chat);
        if (tile != null) {
            tile.focus = chat;
        }
        soloPane = next ? chat.id : "";
        focusedStage = next;
        save();
        showPage(0);
    }

    private void showWindows() {
        LinearLayout panel = panel("\u540e\u53f0\u7a97\u53e3", false, true);
        PanelLayer layer = panels.peek();
        // Uses the layer at the head of panels, which is the one panel() just built.
        windowsPanel = layer;
        layer.onClosed = () -> {
            // Clear only if this layer is still the tracked one, so closing an older windows panel
            // does not drop a newer one.
            if (windowsPanel == layer) windowsPanel = null;
        };
        layer.refresh = () -> {
            panel.removeAllViews();
            ArrayList<View> current = new ArrayList<>();
            ArrayList<View> background = new ArrayList<>();
            ArrayList<View> minimized = new ArrayList<>();
            for (Workspace.Tile tile : workspace.tiles) {
                for (Workspace.Chat chat : tile.panes) {
                    (tile == workspace.active ? current : background).add(windowListRow(chat, tile == workspace.active));
                }
            }
            for (Workspace.Chat chat : workspace.minimized) minimized.add(windowListRow(chat, false));
            if (!current.isEmpty()) {
                settingsGroup(panel, "\u5f53\u524d\u7a97\u53e3", current.toArray(new View[0]));
            }
            if (!background.isEmpty()) {
                settingsGroup(panel, "\u540e\u53f0", background.toArray(new View[0]));
            }
            if (!minimized.isEmpty()) {
                settingsGroup(panel, "\u5df2\u6536\u8d77", minimized.toArray(new View[0]));
            }
            // The clear button appears only when there is something in the background or
            // minimized. Current windows alone get the empty card.
            if (background.isEmpty() && minimized.isEmpty()) {
                LinearLayout card = formCard(panel, "");
                card.addView(ui.text("\u6ca1\u6709\u540e\u53f0\u7a97\u53e3", 13, ui.muted));
                return;
            }
            // The count is fixed when the list is built. The confirm action instead clears
            // whatever backgroundWindows() returns at that moment.
            int hibernating = background.size() + minimized.size();
            panel.addView(ui.button("\u6e05\u9664\u540e\u53f0\u7a97\u53e3",
                ui.accentWash, ui.danger, () -> {
                    confirm("\u6e05\u9664 " + hibernating + " \u4e2a\u540e\u53f0\u7a97\u53e3\uff1f",
                        "\u540e\u53f0\u4efb\u52a1\u4f1a\u505c\u6b62\u3002\u5df2\u6709\u5bf9\u8bdd\u548c\u8349\u7a3f\u4f1a\u4fdd\u5b58\u5728\u4fa7\u680f\u3002",
                        "\u6e05\u9664",
                        () -> {
                            for (Workspace.Chat chat : workspace.backgroundWindows()) {
                                // A running chat is cancelled by the id of its last reply before
                                // its window is closed.
                                if (chat.running()) engine.cancel(chat.last().optString("id"));
                                workspace.closeBackground(chat);
                            }
                            closePanel(false);
                            // Routes may point at tiles that were just closed, so the back history
                            // is dropped.
                            pageRoutes.clear();
                            save();
                            showPage(0);
                            refreshPanels();
                        });
                }), ui.lp(MATCH_PARENT, 44));
        };
        layer.refresh.run();
    }

    private View windowListRow(Workspace.Chat chat, boolean current) {
        JSONObject reply = chat.last();
        // Precedence is running, then error, then stopped, then no label.
        String state = chat.running() ? "\u6b63\u5728\u751f\u6210"
            : reply == null ? "" : "error".equals(reply.optString("status")) ? "\u751f\u6210\u5931\u8d25"
            : "stopped".equals(reply.optString("status")) ? "\u5df2\u505c\u6b62" : "";
        return ui.actionRow(chat.title, state, true, chat.running() ? "activity" : "window",
            current && workspace.active.focus == chat ? "check" : "right", ui.ink, () -> openChat(chat, false));
    }

    private ScrollView scroll() {
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        view.setClipToPadding(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return view;
    }

    private LinearLayout welcome() {
        ZonedDateTime now = ZonedDateTime.now();
        int hour = now.getHour();
        // The hour bands are 0–5, 6–10, 11–13, 14–17 and 18–23. For example, 13:59 gets the third
        // greeting and 14:00 the fourth.
        String greeting = hour < 6 ? "\u591c\u6df1\u4e86"
            : hour < 11 ? "\u65e9\u4e0a\u597d"
            : hour < 14 ? "\u4e2d\u5348\u597d"
            : hour < 18 ? "\u4e0b\u5348\u597d"
            : "\u665a\u4e0a\u597d";
        LinearLayout layout = ui.column();
        layout.setGravity(Gravity.CENTER);
        ui.pad(layout, 12, 0, 12, 0);
        TextView greetingText = ui.text(greeting, 28, ui.ink);
        greetingText.setGravity(Gravity.CENTER);
        layout.addView(greetingText);
        ui.space(layout, 11);
        layout.addView(ui.button(now.format(DateTimeFormatter.ofPattern("HH:mm")) + "  \u00b7  " + now.getZone().getId(),
            0, ui.muted, () -> {
                // The dialog reads the clock again when tapped, since the button label was fixed
                // when the page was built.
                ZonedDateTime current = ZonedDateTime.now();
                LinearLayout panel = panel("\u672c\u5730\u65f6\u95f4", PanelKind.DIALOG);
                panel.addView(ui.text(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm")), 18, ui.ink));
                ui.space(panel, 9);
                panel.addView(ui.text(current.getZone().getId() + "  \u00b7  UTC" + current.getOffset(), 13, ui.muted));
                ui.space(panel, 9);
                panel.addView(ui.button("\u5b8c\u6210", ui.primary, ui.primaryInk, this::closePanel), ui.lp(MATCH_PARENT, 44));
            }), ui.lp(WRAP_CONTENT, 43));
        return layout;
    }

    private void refreshConnectionLabels() {
        for (ChatPane pane : panes.values()) pane.refreshConnection();
    }

    private void addActivePanes() {
        Workspace.Tile tile = workspace.active;
        LinearLayout words = ui.column();
        stageWindow.addView(words, ui.weight(false));
        // Panes sit side by side at 650dp or wider, and are stacked otherwise.
        boolean horizontal = getResources().getConfiguration().screenWidthDp >= 650;
        if (horizontal) {
            words.setOrientation(LinearLayout.HORIZONTAL);
        }
        // In solo mode only the tile's focused chat is built.
        List<Workspace.Chat> visible = soloPane.isEmpty() ? tile.panes : Collections.singletonList(tile.focus);
        boolean split = visible.size() == 2;
        for (int i = 0; i < visible.size(); i++) {
            Workspace.Chat chat = visible.get(i);
            markSeen(chat);
            ChatPane pane = new ChatPane(chat, split);
            panes.put(chat.id, pane);
            // Size 0 on the weighted axis lets the weights share all the space. With ratio 0.6,
            // the first pane gets 0.6 and the second 0.4.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                horizontal ? 0 : MATCH_PARENT,
                horizontal ? MATCH_PARENT : 0,
                split ? (i == 0 ? tile.ratio : 1 - tile.ratio) : 1
            );
            words.addView(pane.container, params);
            // The divider goes between the two panes, so the row's children are pane, divider,
            // pane. addDivider and updateSplitForKeyboard rely on indexes 0, 1 and 2.
            if (i == 0 && split) {
                addDivider(words, tile, horizontal);
            }
        }
    }

    private void addDivider(LinearLayout row, Workspace.Tile tile, boolean horizontal) {
        FrameLayout divider = new FrameLayout(this);
        View line = new View(this);
        ui.surface(line, 0xFFF8E7EF, 2, Color.TRANSPARENT, 0);
        divider.addView(line, ui.fp(horizontal ? 3 : 38, horizontal ? 38 : 3, Gravity.CENTER));
        divider.setContentDescription("\u62d6\u52a8\u8c03\u6574\u5206\u7ec4\u7a97\u53e3\u5927\u5c0f");
        divider.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops parent views from intercepting the drag, for example as a scroll.
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int[] location = new int[2];
                row.getLocationOnScreen(location);
                float position = horizontal
                    ? event.getRawX() - location[0]
                    : event.getRawY() - location[1];
                float total = horizontal ? row.getWidth() : row.getHeight();
                // Clamped to 0.28–0.72. A finger at 200 of 1000px gives 0.2, which becomes 0.28.
                tile.ratio = Math.max(0.28f, Math.min(0.72f, position / total));
                resizePane(row.getChildAt(0), tile.ratio);
                resizePane(row.getChildAt(2), 1 - tile.ratio);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The ratio is saved once on release, not on every move.
                save();
            }
            return true;
        });
        row.addView(divider, ui.lp(horizontal ? 15 : MATCH_PARENT, horizontal ? MATCH_PARENT : 15));
    }

    private void resizePane(View pane, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pane.getLayoutParams();
        params.weight = weight;
        pane.setLayoutParams(params);
    }

    private void updateSplitForKeyboard() {
        Workspace.Tile tile = workspace.active;
        // Applies only to a two-pane split where both panes were built.
        if (tile == null || !soloPane.isEmpty() || tile.panes.size() != 2 || panes.size() != 2) return;
        for (ChatPane pane : panes.values()) {
            // While the keyboard is up and no overlay is shown, only the focused pane stays
            // visible. Child 1, the divider, is hidden with it.
            pane.container.setVisibility(keyboardVisible && overlay == null && pane.chat != tile.focus
                ? View.GONE : View.VISIBLE);
        }
        ChatPane left = panes.get(tile.panes.get(0).id);
        LinearLayout words = (LinearLayout) left.container.getParent();
        if (words != null) {
            words.getChildAt(1).setVisibility(keyboardVisible && overlay == null ? View.GONE : View.VISIBLE);
        }
    }

    private void markSeen(Workspace.Chat chat) {
        JSONObject reply = chat.last();
        // A reply is recorded as seen only once it has finished and its id differs from the stored
        // one.
        if (reply != null && !chat.running() && !reply.optString("id").equals(chat.seenReply)) {
            chat.seenReply = reply.optString("id");
            saveSoon();
        }
    }

    private enum PanelKind {
        PAGE,
        DRAWER,
        SHEET,
        DIALOG
    }

    private static class PanelLayer {
        FrameLayout screen;
        LinearLayout shell;
        ScrollView scroll;
        TextView phoneStatus;
        boolean sidebar;
        Runnable refresh;
        Runnable onClosed;
        Runnable returnAction;
        boolean full;
        boolean scale;
        float fromX;
        float fromY;
        float pivotX;
        float pivotY;
    }

    private static class PageLocation {
        final String tile;
        final String chat;

        PageLocation(String tile, String chat) {
            this.tile = tile;
            this.chat = chat;
        }

        boolean matches(PageLocation other) {
            return tile.equals(other.tile) && chat.equals(other.chat);
        }
    }

    private static class PageRoute {
        final PageLocation from;
        final PageLocation to;
        final int direction;
        final Runnable reveal;

        PageRoute(PageLocation from, PageLocation to, int direction, Runnable reveal) {
            this.from = from;
            this.to = to;
            this.direction = direction;
            this.reveal = reveal;
        }
    }

    private Runnable previousPanel() {
        PanelLayer layer = panels.peek();
        // Only a sidebar on top yields a way back to history. Callers read this before
        // dismissPanels().
        return layer != null && layer.sidebar ? this::showHistory : null;
    }

    private PageLocation location() {
        // An empty id stands for no active tile, so matches() never compares null.
        return new PageLocation(currentPage(), workspace.active == null ? "" : workspace.active.focus.id);
    }

    private String currentPage() {
        return workspace.active == null ? "" : workspace.active.id;
    }

    private void route(PageLocation from, int direction, Runnable reveal) {
        pageRoutes.push(new PageRoute(from, location(), direction, reveal));
        while (pageRoutes.size() > 50) pageRoutes.removeLast();
        save();
        showPage(direction);
    }

    private void newChat() {
        Runnable reveal = previousPanel();
        dismissPanels();
        hideKeyboard();
        PageLocation from = location();
        workspace.createHere();
        vibe();
        route(from, 0, reveal);
    }

    private void newWindow() {
        Runnable reveal = previousPanel();
        dismissPanels();
        hideKeyboard();
        PageLocation from = location();
        workspace.create();
        vibe();
        route(from, 1, reveal);
    }

    private void restore(Workspace.Chat chat) {
        openChat(chat, false);
    }

    private void openChat(Workspace.Chat chat, boolean newWindow) {
        Runnable reveal = previousPanel();
        dismissPanels();
        hideKeyboard();
        PageLocation from = location();
        boolean hibernated = workspace.minimized.contains(chat);
        // A minimized chat is always restored, even when a new window was asked for.
        if (!newWindow || hibernated) workspace.restore(chat);
        else workspace.openHere(chat);
        // If the chat was already in view, nothing moves: no route is recorded and the chat is
        // only marked seen.
        if (from.matches(location())) {
            markSeen(chat);
            save();
            return;
        }
        // Direction is 2 for a restored minimized chat, 0 for the same tile, and 1 for another
        // tile.
        int direction = hibernated ? 2 : from.tile.equals(currentPage()) ? 0 : 1;
        route(from, direction, reveal);
    }

    private void settleSwipe() {
        if (stageWindow == null) return;
        stageWindow.animate().translationX(0).scaleX(1).scaleY(1).alpha(1)
            .setDuration(190).setInterpolator(NyaStyle.RETURN).start();
    }

    private void movePage(int direction) {
        int count = workspace.tiles.size();
        int active = workspace.tiles.indexOf(workspace.active);
        // With fewer than two tiles, or no index change, the swiped stage is only animated back
        // into place.
        if (count < 2) {
            settleSwipe();
            return;
        }
        // Carousel wraps around, e.g. active 0, direction -1, count 3 gives 2. Otherwise the index
        // is clamped to the ends.
        int target = carousel()
            ? Math.floorMod(active + direction, count)
            : Math.max(0, Math.min(count - 1, active + direction));
        if (target == active) {
            settleSwipe();
            return;
        }
        hideKeyboard();
        PageLocation from = location();
        workspace.active = workspace.tiles.get(target);
        PageRoute route = pageRoutes.peek();
        // Moving straight back along the newest route pops it instead of pushing its reverse, so
        // swiping back and forth does not grow the stack. A route carrying a reveal action is
        // never popped here.
        if (route != null && route.to.matches(from) && route.from.matches(location()) && route.reveal == null) {
            pageRoutes.pop();
            save();
            showPage(direction);
        } else {
            route(from, direction, null);
        }
        vibe();
    }

    private View messageIcon(String icon, String description, Runnable action) {
        FrameLayout button = new FrameLayout(MainActivity.this);
        button.setContentDescription(description);
        button.setBackground(ui.states(Color.TRANSPARENT, ui.tinted, 13, 0));
        button.addView(new NyaStyle.Glyph(MainActivity.this, icon, ui.link), ui.fp(17, 17, Gravity.CENTER));
        ui.bind(button, action);
        return button;
    }

    private void expand(View target, boolean open) {
        // The tag holds the running animator. It is cleared before cancel() so that the old
        // animator's onAnimationEnd sees a different tag and returns, instead of snapping the view
        // to its final state.
        ValueAnimator running = (ValueAnimator) target.getTag();
        if (running != null) {
            target.setTag(null);
            running.cancel();
        }
        View parent = (View) target.getParent();
        // Starting from the current height lets a reversal mid-animation continue from where it
        // is. A view that is not visible starts from 0.
        int start = target.getVisibility() == View.VISIBLE ? target.getHeight() : 0;
        // Skip animation when motion is off or the parent has not been laid out yet (width 0). The
        // final state is applied at once.
        if (!workspace.motion || parent.getWidth() == 0) {
            target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            target.setAlpha(1);
            target.setVisibility(open ? View.VISIBLE : View.GONE);
            target.requestLayout();
            return;
        }
        // Measure at the parent's inner width with unspecified height to get the natural open
        // height. The max(1) keeps the spec positive when padding exceeds the width.
        int width = Math.max(1, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
        target.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int end = open ? target.getMeasuredHeight() : 0;
        target.getLayoutParams().height = start;
        target.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        target.setTag(animator);
        animator.setInterpolator(NyaStyle.EASE);
        animator.setDuration(205L);
        animator.addUpdateListener(value -> {
            target.getLayoutParams().height = (int) value.getAnimatedValue();
            // When opening, alpha runs from 0.35 to 1. When closing, it runs from 1 to 0.
            target.setAlpha(open ? 0.35f + 0.65f * value.getAnimatedFraction()
                : 1 - value.getAnimatedFraction());
            target.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ignored) {
                if (target.getTag() != animator) return;
                target.setTag(null);
                // Restore WRAP_CONTENT so later content changes resize the view normally.
                target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                target.setAlpha(1);
                target.setVisibility(open ? View.VISIBLE : View.GONE);
                target.requestLayout();
            }
        });
        animator.start();
    }

}
