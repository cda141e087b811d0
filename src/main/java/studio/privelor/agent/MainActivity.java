package studio.privelor.agent;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String VERSION = "0.9.1";
    private static final int EXPORT = 401;
    private static final int IMPORT = 402;
    private static final int IMPORT_SKILL = 403;
    private static final int PICK_IMAGE = 404;
    private static final int PICK_DOCUMENT = 405;
    private static final int PICK_WALLPAPER = 406;
    private static final int EXPORT_ARTIFACT = 407;
    private static final int TO_DOCK = -2;
    private static final int FROM_DOCK = 2;
    private static final int PHONE_RAIL_DP = 73;

    private static class PanelLayer {
        float fromX;
        float fromY;
        boolean full;
        Runnable onClosed;
        TextView phoneStatus;
        float pivotX;
        float pivotY;
        Runnable refresh;
        Runnable returnAction;
        boolean scale;
        FrameLayout screen;
        ScrollView scroll;
        LinearLayout shell;
        boolean sidebar;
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

    private final Handler main = new Handler();
    private volatile boolean observingJobs;
    private AgentEngine engine;
    private Workspace workspace;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private final Runnable writeState = this::save;
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * Clears the flag before polling, so a notification that arrives during poll() schedules one
     * more frame rather than being lost.
     */
    private final Runnable renderJobs = () -> { refreshQueued.set(false); if (observingJobs) poll(); };
    private final Runnable refreshJobs = () -> {
        // compareAndSet lets only the first notification post a render; later ones are dropped
        // until renderJobs runs, which caps redraws at one per 16 ms burst.
        if (observingJobs && refreshQueued.compareAndSet(false, true)) main.postDelayed(renderJobs, 16);
    };
    private JSONObject config = new JSONObject();
    private NyaStyle ui;
    private FrameLayout root, stage, overlay;
    private SwipeDeck deck;
    private LinearLayout page, stageWindow;
    private PanelLayer windowsPanel;
    private ScrollView rail;
    private final Map<String, StageCard> stageCards = new HashMap<>();
    private String renderedStage = "", soloPane = "";
    private Bitmap wallpaperBitmap;
    private String cachedWallpaperId = "", exportArtifactId = "", pickerChat;
    private View topWindowButton;
    private TextView minimizedButton, toolbarTitle;
    private ActionMenu actionMenu;
    private boolean keyboardVisible, focusedStage, expandMinimized, appearanceDirty, liveAppearance, pullingDrawer;
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();
    private final Set<String> readingFiles = new HashSet<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            pickerChat = state.getString("pickerChat");
            exportArtifactId = state.getString("exportArtifactId", "");
        }
        engine = AgentEngine.get(this);
        workspace = new Workspace();
        try {
            String saved = getPreferences(MODE_PRIVATE).getString("workspace", null);
            // On a parse failure the empty workspace created above is kept.
            if (saved != null) workspace = Workspace.read(new JSONObject(saved));
        } catch (Exception invalidWorkspace) {
            toast("读取本机对话失败");
        }
        readConfig();
        poll();
        build();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("pickerChat", pickerChat);
        state.putString("exportArtifactId", exportArtifactId);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        observingJobs = true;
        engine.addListener(refreshJobs);
        poll();
        for (PanelLayer panel : panels) {
            if (panel.phoneStatus != null) {
                panel.phoneStatus.setText(PhoneAccessibilityService.connected() != null
                        ? "无障碍服务已开启" : "请在系统设置中开启 NyaLLM 手机助手。");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        observingJobs = false;
        engine.removeListener(refreshJobs);
        main.removeCallbacks(renderJobs);
        // The pending render was just removed, so the flag must be reset too; left true,
        // refreshJobs would never post again after resume.
        refreshQueued.set(false);
        save();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds fully only when no panel is open and the resolved theme flipped; otherwise
        // reapplies insets and re-renders if the rail width no longer matches the screen.
        if (panels.isEmpty() && ui.dark != dark()) build(); else {
            root.requestApplyInsets();
            if (panels.isEmpty() && stage != null && rail != null
                    && rail.getLayoutParams().width != ui.dp(railWidth())) showPage(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Lets each open panel run its close callback before pending callbacks are dropped.
        for (PanelLayer panel : panels) if (panel.onClosed != null) panel.onClosed.run();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void save() {
        // Cancels a pending debounced write, since the state is written now.
        main.removeCallbacks(writeState);
        try {
            getPreferences(MODE_PRIVATE).edit()
                    .putString("workspace", workspace.json().toString()).apply();
        } catch (Exception ioFailure) {
            toast("对话保存失败");
        }
    }

    private void saveSoon() {
        main.removeCallbacks(writeState);
        // Each call pushes the write 350 ms further out, so bursts of edits save once.
        main.postDelayed(writeState, 350);
    }

    private void readConfig() {
        try { config = engine.config.publicConfig(); }
        catch (Exception security) { toast("模型配置读取失败"); }
    }

    private boolean connected() {
        // Needs a model and base URL, plus a key or headers unless the provider preset needs no
        // key.
        return !config.optString("model").isEmpty() && !config.optString("baseUrl").isEmpty()
                && (config.optBoolean("hasKey") || config.optBoolean("hasHeaders")
                || !ProviderPreset.find(config.optString("provider")).needsKey());
    }

    private String activeModelName() {
        String label = config.optString("modelLabel");
        return label.isEmpty() ? config.optString("model") : label;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    private void vibe() { if (workspace.haptic && root != null) root.performHapticFeedback(3); }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    private boolean dark() {
        int system = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // "dark" and "light" force a theme; any other value follows the system night mode.
        return workspace.theme.equals("dark") || (!workspace.theme.equals("light")
                && system == Configuration.UI_MODE_NIGHT_YES);
    }

    private void build() {
        // Scroll positions are saved before panes are cleared, so they survive the rebuild.
        rememberScroll();
        panes.clear();
        ui = new NyaStyle(this, dark(), workspace.shadows, workspace.palette, workspace.font,
                workspace.fontSize, workspace.themePreset, workspace.accent, workspace.background);
        appearanceDirty = false;
        ui.motion = workspace.motion;
        panels.clear();
        windowsPanel = null; rail = null; stageWindow = null; stage = null; stageCards.clear();
        overlay = null; actionMenu = null;
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.background);
        root.setClipChildren(false);
        root.setFocusableInTouchMode(true);
        deck = new SwipeDeck();
        deck.setClipChildren(true);
        root.addView(deck, ui.fp(-1, -1, Gravity.FILL));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Light system bars (status and navigation) only on the light theme
        getWindow().getDecorView().setSystemUiVisibility(!ui.dark ? 10000 : 1792);
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int top = windowInsets.getSystemWindowInsetTop();
            int bottom = windowInsets.getSystemWindowInsetBottom();
            int left = windowInsets.getSystemWindowInsetLeft();
            int right = windowInsets.getSystemWindowInsetRight();
            // From API 30 the bottom inset is the larger of the system bars and the IME, so
            // content sits above the keyboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets system = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                top = system.top;
                bottom = Math.max(system.bottom,
                        windowInsets.getInsets(WindowInsets.Type.ime()).bottom);
                left = system.left;
                right = system.right;
                keyboardVisible = windowInsets.isVisible(WindowInsets.Type.ime());
            } else {
                // Before API 30 there is no IME inset, so a bottom inset of at least 100 dp is
                // taken as the keyboard.
                keyboardVisible = bottom >= ui.dp(100.0F);
            }
            root.setPadding(left, top, right, bottom);
            updateSplitForKeyboard();
            updateStageInsets();
            // Padding is already applied here, so insets are consumed to keep children from
            // applying them again.
            return WindowInsets.CONSUMED;
        });
        setContentView(root);
        root.requestApplyInsets();
        showPage(0);
        root.requestFocus();
    }

    private void rememberScroll() {
        for (ChatPane pane : panes.values()) scrollPositions.put(pane.chat.id, pane.scroll.getScrollY());
    }

    private void showPage(int direction) {
        closeActionMenu();
        if (workspace.active == null) workspace.create();
        // Solo mode ends when the active tile's focus is no longer the solo pane.
        if (!soloPane.isEmpty() && !soloPane.equals(workspace.active.focus.id)) {
            soloPane = ""; focusedStage = false;
        }
        rememberScroll();
        LinearLayout previous = page;
        LinearLayout previousWindow = stageWindow;
        String fromStage = renderedStage;
        String toStage = stageKey(workspace.active);
        // Measured before stageCards is cleared and rebuilt, while the rail card being opened is
        // still on screen.
        Rect source = bounds(stageCards.get(toStage));
        // The previous page is no longer in the deck, for example after build() replaced it, so
        // there is nothing to animate from.
        if (previous != null && previous.getParent() != deck) {
            previous = null;
            previousWindow = null;
        }
        // Cancels a running entry animation and clears its end action, so an earlier finish cannot
        // remove a page mid-transition.
        if (previousWindow != null) previousWindow.animate().withEndAction(null).cancel();
        // Removes every deck child except the previous page, including leftover flight layers.
        for (int i = deck.getChildCount() - 1; i >= 0; i--) {
            if (deck.getChildAt(i) != previous) deck.removeViewAt(i);
        }
        panes.clear();
        stageCards.clear();

        page = ui.column();
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setBackgroundColor(ui.background);
        deck.addView(page, ui.fp(-1, -1, Gravity.FILL));
        page.addView(toolbar(), ui.lp(-1, 54));
        View divider = new View(this);
        divider.setBackgroundColor(ui.line);
        page.addView(divider, ui.lp(-1, 1));
        buildStage();
        renderedStage = toStage;

        if (previous == null || previousWindow == null || !workspace.motion) {
            if (previous != null) deck.removeView(previous);
            return;
        }

        final LinearLayout newWindow = stageWindow;
        // Hides the outgoing page from accessibility services while it is still on screen.
        previous.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        newWindow.setAlpha(0f);
        final LinearLayout oldPage = previous;
        final LinearLayout oldStage = previousWindow;
        final String fromKey = fromStage;
        // Posted so the new window and rail cards are laid out before any bounds are measured.
        newWindow.post(() -> {
            // Another showPage ran before this post, so this transition is stale; only the old
            // page is dropped.
            if (newWindow != stageWindow) {
                deck.removeView(oldPage);
                return;
            }
            Rect destination = bounds(stageCards.get(fromKey));
            // A transition opens when the stage changes or a pane is docked; re-rendering the same
            // stage only fades in.
            boolean opening = !toStage.equals(fromKey) || direction == TO_DOCK;
            Runnable finish = () -> deck.removeView(oldPage);
            // Also fades when neither card is visible and no direction was given, since there is
            // nothing to fly from or to.
            if (!opening || (source.isEmpty() && destination.isEmpty() && direction == 0)) {
                newWindow.animate().alpha(1f).setDuration(175)
                        .setInterpolator(NyaStyle.EASE).withEndAction(finish).start();
                return;
            }
            // The destination is the rebuilt rail card for the stage just left; if it is not
            // visible, the old window simply disappears with the old page.
            if (!destination.isEmpty()) {
                // Fly the old conversation window into its card on the rail
                int[] oldLocation = new int[2], rootLocation = new int[2];
                oldStage.getLocationOnScreen(oldLocation);
                deck.getLocationOnScreen(rootLocation);
                ViewGroup from = (ViewGroup) oldStage.getParent();
                from.removeView(oldStage);
                FrameLayout.LayoutParams zero = new FrameLayout.LayoutParams(
                        oldStage.getWidth(), oldStage.getHeight(), Gravity.TOP | Gravity.LEFT);
                // The screen location includes the current translationX, so it is subtracted from
                // the margin; the kept translation then puts the window back where it was, and
                // animateToCard adds that offset back.
                zero.leftMargin = oldLocation[0] - rootLocation[0]
                        - Math.round(oldStage.getTranslationX());
                zero.topMargin = oldLocation[1] - rootLocation[1];
                oldStage.setClickable(false);
                oldStage.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                FrameLayout flight = new FrameLayout(this) {
                    // Returns false for every touch, so taps go to the page underneath while the
                    // old window flies.
                    @Override public boolean dispatchTouchEvent(MotionEvent e) { return false; }
                };
                flight.setClipChildren(false);
                deck.addView(flight, ui.fp(-1, -1, Gravity.FILL));
                flight.addView(oldStage, zero);
                flight.post(() -> {
                    animateToCard(oldStage, destination);
                    // Removes the flight layer 10 ms after the 265 ms flight animation ends.
                    flight.postDelayed(() -> deck.removeView(flight), 275);
                });
            }
            positionAtCard(newWindow, source, direction);
            newWindow.animate().translationX(0f).translationY(0f)
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setInterpolator(NyaStyle.EASE).setDuration(320)
                    .withEndAction(finish).start();
        });
    }

    /**
     * Returns an empty Rect for a missing, hidden, zero-sized or fully clipped card; callers treat
     * empty as "no card".
     */
    private static Rect bounds(View card) {
        if (card == null || !card.isShown() || card.getWidth() == 0 || card.getHeight() == 0)
            return new Rect();
        Rect bounds = new Rect();
        if (!card.getGlobalVisibleRect(bounds)) return new Rect();
        int[] screen = new int[2], window = new int[2];
        card.getLocationOnScreen(screen);
        card.getLocationInWindow(window);
        // getGlobalVisibleRect is window-relative; this offset converts it to screen coordinates
        // to match getLocationOnScreen in the callers.
        bounds.offset(screen[0] - window[0], screen[1] - window[1]);
        return bounds;
    }

    private void positionAtCard(View conversation, Rect card, int direction) {
        int[] screen = new int[2];
        conversation.getLocationOnScreen(screen);
        // Fallback with no card: a slight shrink and a 38 dp sideways start, from the left when
        // direction is negative.
        if (card.isEmpty() || conversation.getWidth() <= 0 || conversation.getHeight() <= 0) {
            conversation.setScaleX(.93f);
            conversation.setScaleY(.96f);
            conversation.setTranslationX(ui.dp(direction < 0 ? -38.0F : 38.0F));
        } else {
            // Pivot at the top-left corner so translating to the card's corner and scaling lines
            // the window up with the card.
            conversation.setPivotX(0);
            conversation.setPivotY(0);
            conversation.setTranslationX(card.left - screen[0]);
            conversation.setTranslationY(card.top - screen[1]);
            // Scale is clamped from below; a 100x60 card against a 1000x2000 window gives 0.10 and
            // 0.03, raised to 0.17 and 0.12.
            conversation.setScaleX(Math.max(.17f, (float) card.width() / conversation.getWidth()));
            conversation.setScaleY(Math.max(.12f, (float) card.height() / conversation.getHeight()));
        }
    }

    private void animateToCard(View conversation, Rect card) {
        int[] screen = new int[2];
        conversation.getLocationOnScreen(screen);
        float offset = conversation.getTranslationX();
        conversation.setPivotX(0);
        conversation.setPivotY(0);
        conversation.animate().translationX(card.left - screen[0] + offset)
                .translationY(card.top - screen[1])
                .scaleX(Math.max(.17f, (float) card.width() / conversation.getWidth()))
                .scaleY(Math.max(.12f, (float) card.height() / conversation.getHeight()))
                .alpha(0f).setInterpolator(NyaStyle.RETURN).setDuration(265).start();
    }

    private String stageKey(Workspace.Tile tile) { return tile == null ? "" : tile.focus.id; }

    private void buildStage() {
        stage = new FrameLayout(this);
        stage.setClipChildren(false);
        stage.setClipToPadding(false);
        page.addView(stage, ui.weight(false));

        stageWindow = ui.column();
        stageWindow.setClipChildren(true);
        stageWindow.setClipToPadding(true);
        Bitmap wallpaper = conversationWallpaper();
        if (wallpaper != null) {
            ImageView picture = new ImageView(this);
            picture.setImageBitmap(wallpaper);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            stage.addView(picture, ui.fp(-1, -1, Gravity.FILL));
        }
        // With a wallpaper, keeps the stage colour's RGB but swaps its alpha so the picture shows
        // through.
        ui.surface(stageWindow, wallpaper == null ? ui.stage
                : ui.stage & 0x00ffffff | (ui.dark ? 0xaf000000 : 0x62000000),
                17.0F, 0, 0.0F);
        stage.addView(stageWindow, ui.fp(-1, -1, Gravity.FILL));

        rail = scroll();
        rail.setFillViewport(false);
        rail.setClipChildren(false);
        rail.setBackground(ui.shape(ui.grouped, 17.0F, 0));
        LinearLayout cards = ui.column();
        cards.setGravity(Gravity.CENTER_HORIZONTAL);
        cards.setClipChildren(false);
        cards.setClipToPadding(false);
        ui.pad(cards, 5, 9, 6, 12);
        rail.addView(cards, ui.lp(-1, -2));
        stage.addView(rail, ui.fp(railWidth(), -1, Gravity.TOP | Gravity.LEFT));

        Workspace.Tile placed = null;
        minimizedButton = null;
        // Only the first minimized chat gets a card unless expanded; the toggle button appears
        // only when there is more than one.
        if (!workspace.minimized.isEmpty()) {
            addStageCard(cards, workspace.minimized.get(0), null);
            if (expandMinimized) {
                for (int i = 1; i < workspace.minimized.size(); i++)
                    addStageCard(cards, workspace.minimized.get(i), null);
            }
            if (workspace.minimized.size() > 1) {
                minimizedButton = ui.button("", ui.tinted, ui.ink, () -> {
                    expandMinimized = !expandMinimized; showPage(0);
                });
                minimizedButton.setTextSize(ui.sp(10.0F));
                ui.pad(minimizedButton, 0, 0, 0, 0);
                cards.addView(minimizedButton, ui.lp(-1, 37));
                refreshMinimizedButton();
            }
        }
        // The card for the stage just left is added ahead of the other tiles.
        for (Workspace.Tile tile : workspace.tiles) {
            if (tile != workspace.active && stageKey(tile).equals(renderedStage)) {
                addStageCard(cards, tile.focus, tile);
                placed = tile;
                break;
            }
        }
        for (Workspace.Tile tile : workspace.tiles) {
            if (tile != workspace.active && tile != placed) addStageCard(cards, tile.focus, tile);
        }
        rail.setOnDragListener((view, event) -> {
            // Declines drags that do not carry a Chat; returning true keeps receiving events for
            // this drag.
            if (!(event.getLocalState() instanceof Workspace.Chat)) return false;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Workspace.Chat chat = (Workspace.Chat) event.getLocalState();
                if (workspace.active != null && workspace.active.panes.contains(chat)) {
                    // Dropping a pane of the active tile on the rail minimizes it.
                    changePlacement(() -> workspace.minimize(chat), TO_DOCK);
                }
            }
            return true;
        });
        stageWindow.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof Workspace.Chat)) return false;
            Workspace.Chat chat = (Workspace.Chat) event.getLocalState();
            if (event.getAction() == DragEvent.ACTION_DROP && workspace.chats.containsKey(chat.id)) {
                Workspace.Tile tile = workspace.active;
                // A chat already in the active tile is declined; with no tile or a full two-pane
                // tile the chat is restored, otherwise it is split in beside the focus.
                if (tile != null && tile.panes.contains(chat)) return false;
                if (tile == null || tile.panes.size() == 2) {
                    restore(chat);
                } else {
                    changePlacement(() -> workspace.split(tile.focus, chat));
                }
            }
            return true;
        });

        addActivePanes();
        updateStageInsets();
    }

    private Bitmap conversationWallpaper() {
        // Cached by id; cachedWallpaperId is updated before loading, so a failed load is cached as
        // null and is not retried until the id changes.
        if (workspace.wallpaperId.equals(cachedWallpaperId)) return wallpaperBitmap;
        cachedWallpaperId = workspace.wallpaperId;
        wallpaperBitmap = null;
        if (cachedWallpaperId.isEmpty()) return null;
        try {
            wallpaperBitmap = engine.attachments.preview(new JSONObject()
                    .put("id", cachedWallpaperId), 1050);
        } catch (Exception missingWallpaper) { /* An unreadable wallpaper leaves the stage without one. */ }
        return wallpaperBitmap;
    }

    private void refreshMinimizedButton() {
        if (minimizedButton == null) return;
        int count = workspace.minimized.size();
        String label = (expandMinimized ? "合上 " : "展开 ") + count;
        // Only sets text when it differs, so identical refreshes do not reset the view.
        if (!label.contentEquals(minimizedButton.getText()))
            minimizedButton.setText(label);
        minimizedButton.setContentDescription((expandMinimized ? "合上" : "展开")
                + count + "个收起的窗口");
    }

    private int railWidth() {
        // Wide screens (650 dp and up) get a 115 dp rail, others 73 dp; onConfigurationChanged
        // compares against this to rebuild the page.
        return getResources().getConfiguration().screenWidthDp >= 650 ? 115 : PHONE_RAIL_DP;
    }

}
