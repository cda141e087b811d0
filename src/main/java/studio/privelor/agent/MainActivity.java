/*
 * Hosts the whole chat interface in one activity: a swipeable page of conversation windows beside
 * a rail of task cards, a stack of panels layered over it, and the settings, provider, attachment,
 * backup and extension screens opened from those panels. The persisted Workspace holds chats,
 * tiles (window slots), the active tile and minimized chats, while the engine runs jobs and poll
 * copies each job snapshot into its chat's last reply before re-rendering panes and cards.
 * Structural edits go through changePlacement or route, which mutate the workspace, save and call
 * showPage, and showPage needs the root, deck and style that build creates. Panels are pushed by
 * panel and popped by closePanel or dismissPanels, and updateBackdrop keeps overlay, accessibility
 * and blur in step with the top layer after each change.
 */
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
import android.view.HapticFeedbackConstants;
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.text.TextUtils;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.content.ClipboardManager;
import android.text.InputFilter;
import android.widget.EditText;
import org.json.JSONArray;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.text.Editable;
import android.text.TextWatcher;
import java.util.Locale;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.InputType;
import android.widget.SeekBar;
import java.util.function.Consumer;
import android.text.format.Formatter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;
import android.graphics.Typeface;
import java.util.Arrays;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.widget.HorizontalScrollView;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.VelocityTracker;
import android.view.ViewOutlineProvider;
import android.widget.ProgressBar;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public final class MainActivity extends Activity {
    /**
     * Version label printed at the foot of the settings page.
     */
    private static final String VERSION = "0.9.1";
    /**
     * Request codes for startActivityForResult; onActivityResult routes each returning result by
     * comparing against these values, so every code must stay distinct.
     */
    private static final int EXPORT_WORKSPACE = 401;
    private static final int IMPORT_WORKSPACE = 402;
    private static final int IMPORT_SKILL = 403;
    private static final int PICK_IMAGE = 404;
    private static final int PICK_DOCUMENT = 405;
    private static final int PICK_WALLPAPER = 406;
    private static final int EXPORT_ARTIFACT = 407;
    /**
     * Page-change directions given to showPage. TO_DOCK marks a window going into the rail and
     * forces the fly-to-card path even when the stage key is unchanged; FROM_DOCK marks restoring
     * a minimized chat. Swipes use -1 and 1, and 0 means no sideways slide. Since onBackPressed
     * replays a route with its direction negated, undoing a FROM_DOCK restore passes -2, which
     * equals TO_DOCK, so the window flies back into the rail.
     */
    private static final int TO_DOCK = -2;
    private static final int FROM_DOCK = 2;
    /**
     * Rail width on narrow screens; railWidth switches to 115dp once the screen is at least 650dp
     * wide, and addStageCard uses short 72dp cards whenever the rail is 80dp or narrower.
     */
    private static final int PHONE_RAIL_DP = 73;

    /**
     * One open panel on the stack; the top layer is the current sheet. fromX and fromY are the
     * offset that opening animates from and closing animates back to, so both directions mirror
     * each other.
     */
    private static class PanelLayer {
        float fromX;
        float fromY;
        /**
         * Set for PanelKind.PAGE: the shell fills the screen with no dimmed backdrop, and
         * updateBackdrop never blurs the deck under a full page.
         */
        boolean full;
        /**
         * Run by closeLayer and, for layers still open, by onDestroy, so whatever the panel holds
         * (an in-flight provider probe, an un-imported backup) is released exactly when the layer
         * goes away.
         */
        Runnable onClosed;
        /**
         * Status line of the phone-assistant sheet; onResume rewrites it because the user usually
         * comes back from the system accessibility settings with the service state changed.
         */
        TextView phoneStatus;
        /**
         * Point in root's padded coordinates that a full page scales from, taken from the centre
         * of the control that opened it so the page appears to grow out of that control.
         */
        float pivotX;
        float pivotY;
        /**
         * Rebuilds the layer's content in place; refreshPanels runs it on every open layer after a
         * setting is saved, and poll runs it on the background windows page when a job's status
         * changes.
         */
        Runnable refresh;
        /**
         * Runs after the layer closes with runReturn true, normally to reopen the action menu it
         * was opened from; openFromMenu and showSplit set it.
         */
        Runnable returnAction;
        /**
         * True for full pages and dialogs, which also zoom between 0.92 and 1 while opening and
         * closing; sheets and drawers only slide.
         */
        boolean scale;
        FrameLayout screen;
        ScrollView scroll;
        LinearLayout shell;
        /**
         * Marks the history drawer layer; previousPanel uses it so navigation that starts from the
         * drawer can reopen it when the user goes back.
         */
        boolean sidebar;
    }

    /**
     * One step of in-app navigation history: the location before the step, the location it led to,
     * the slide direction used, and an optional action to rerun when going back. onBackPressed
     * only replays a route whose to matches where the user is now, and movePage pops the newest
     * route instead of pushing when a swipe simply reverses it.
     */
    private static class PageRoute {
        final PageLocation from;
        final PageLocation to;
        final int direction;
        /**
         * Panel reopener captured by previousPanel before panels are dismissed; null when the step
         * did not start from the history drawer.
         */
        final Runnable reveal;

        PageRoute(PageLocation from, PageLocation to, int direction, Runnable reveal) {
            this.from = from;
            this.to = to;
            this.direction = direction;
            this.reveal = reveal;
        }
    }

    /**
     * Handler on the activity's creating (main) thread, used for the debounced save and for
     * coalesced job rendering; onDestroy removes every pending message on it.
     */
    private final Handler main = new Handler();
    /**
     * True only between onResume and onPause. The engine listener can fire from another thread,
     * hence volatile, and both job runnables check it so nothing is posted or polled while paused.
     */
    private volatile boolean observingJobs;
    private AgentEngine engine;
    private Workspace workspace;
    /**
     * Maps chat id to the pane built for the current page only; showPage and build clear it, so a
     * chat absent here has no visible pane and updates to it skip rendering.
     */
    private final Map<String, ChatPane> panes = new HashMap<>();
    /**
     * Last scroll offset of each chat, recorded by rememberScroll before a rebuild and reapplied
     * by renderMessages(true); a missing entry makes the pane open at the bottom.
     */
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    /**
     * One shared instance so save and saveSoon can cancel a pending debounced write by identity.
     */
    private final Runnable writeState = this::save;
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * Clears the queued flag before polling, so engine notifications arriving during this poll
     * schedule another pass instead of being lost.
     */
    private final Runnable renderJobs = () -> { refreshQueued.set(false); if (observingJobs) poll(); };
    /**
     * Coalesces engine notifications: the first one posts renderJobs 16 ms later and sets the
     * flag, and further ones are dropped until renderJobs clears it, so a burst of streamed chunks
     * produces roughly one poll per frame.
     */
    private final Runnable refreshJobs = () -> {
        if (observingJobs && refreshQueued.compareAndSet(false, true)) main.postDelayed(renderJobs, 16);
    };
    /**
     * Public view of the model configuration from engine.config, refreshed by readConfig after
     * each change; connected, activeModelName and the reply metadata in send all read from it.
     */
    private JSONObject config = new JSONObject();
    private NyaStyle ui;
    /**
     * root holds everything and takes the window insets as padding; deck holds the current page
     * plus, during transitions, the outgoing page and a flight layer; stage is the area under the
     * toolbar; overlay is the top panel's screen or null when nothing covers the page.
     */
    private FrameLayout root, stage, overlay;
    private SwipeDeck deck;
    /**
     * page is the current page column and stageWindow the framed conversation window inside the
     * stage, the view that page transitions move and scale.
     */
    private LinearLayout page, stageWindow;
    /**
     * The background windows layer while it is open, so poll can rebuild it when a reply's status
     * changes; its onClosed clears this field only if it still points at that layer.
     */
    private PanelLayer windowsPanel;
    private ScrollView rail;
    /**
     * Rail cards of the current page keyed by chat id; showPage reads card bounds from it to size
     * the fly-in and fly-out animations.
     */
    private final Map<String, StageCard> stageCards = new HashMap<>();
    /**
     * renderedStage is the focus chat id of the page that was last built and is the key of the
     * window a transition starts from; soloPane is the id of the chat shown alone in its window,
     * or empty.
     */
    private String renderedStage = "", soloPane = "";
    /**
     * Decoded wallpaper, kept with cachedWallpaperId so rebuilds reuse it until the id changes.
     */
    private Bitmap wallpaperBitmap;
    /**
     * exportArtifactId and pickerChat remember the target of a pending document picker until its
     * result arrives; onSaveInstanceState stores both so a recreated activity still knows the
     * target.
     */
    private String cachedWallpaperId = "", exportArtifactId = "", pickerChat;
    private View topWindowButton;
    private TextView minimizedButton, toolbarTitle;
    private ActionMenu actionMenu;
    /**
     * keyboardVisible comes from the inset listener; focusedStage hides the rail while a pane is
     * solo; expandMinimized lists every minimized chat on the rail; appearanceDirty makes the last
     * closing panel rebuild the UI; liveAppearance skips opening animations while applyAppearance
     * reopens panels; pullingDrawer makes the history drawer open parked off-screen so a swipe can
     * drag it in.
     */
    private boolean keyboardVisible, focusedStage, expandMinimized, appearanceDirty, liveAppearance, pullingDrawer;
    /**
     * Open panels with the top layer at the head (push and peek), so descendingIterator walks from
     * the bottom layer up.
     */
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    /**
     * Back-navigation history with the newest route first; route drops the oldest entries beyond
     * 50.
     */
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();
    /**
     * Chat ids whose attachment import is still running on a worker thread; while present,
     * pickAttachments and a new (non-edit, non-retry) send for that chat are refused.
     */
    private final Set<String> readingFiles = new HashSet<>();

    /**
     * Restores the pending picker targets, loads the saved workspace, reads the configuration,
     * merges job snapshots and builds the UI. poll runs before build, so chats already carry the
     * latest job state when their panes first render.
     */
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
            // A missing preference keeps the fresh empty Workspace; malformed JSON also keeps it,
            // after a toast, so the app still opens.
            if (saved != null) workspace = Workspace.read(new JSONObject(saved));
        } catch (Exception invalidWorkspace) {
            toast("读取本机对话失败");
        }
        readConfig();
        poll();
        build();
    }

    /**
     * Both picker targets must outlive the activity, because the document picker's result can come
     * back to a recreated instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("pickerChat", pickerChat);
        state.putString("exportArtifactId", exportArtifactId);
        super.onSaveInstanceState(state);
    }

    /**
     * Starts observing jobs and polls once to pick up anything that changed while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        observingJobs = true;
        engine.addListener(refreshJobs);
        poll();
        // Only the phone-assistant panel sets phoneStatus, and the user typically returns here
        // from system accessibility settings, so its text is re-evaluated on every resume.
        for (PanelLayer panel : panels) {
            if (panel.phoneStatus != null) {
                panel.phoneStatus.setText(PhoneAccessibilityService.connected() != null
                        ? "无障碍服务已开启" : "请在系统设置中开启 NyaLLM 手机助手。");
            }
        }
    }

    /**
     * Stops observing: removes the listener, any queued render and the queued flag so the next
     * resume starts from a clean state, then saves at once instead of waiting for the debounce.
     */
    @Override
    protected void onPause() {
        super.onPause();
        observingJobs = false;
        engine.removeListener(refreshJobs);
        main.removeCallbacks(renderJobs);
        refreshQueued.set(false);
        save();
    }

    /**
     * Rebuilds everything only when no panel is open and the effective dark mode changed.
     * Otherwise insets are reapplied, and a page is rebuilt when the rail width no longer matches,
     * for example after rotating across the 650dp threshold. A dark-mode change with panels open
     * is picked up by closeLayer when the last panel closes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (panels.isEmpty() && ui.dark != dark()) build(); else {
            root.requestApplyInsets();
            if (panels.isEmpty() && stage != null && rail != null
                    && rail.getLayoutParams().width != ui.dp(railWidth())) showPage(0);
        }
    }

    @Override
    protected void onDestroy() {
        // Lets every open layer release what it holds before the handler is cleared, which also
        // drops any debounced save still queued.
        for (PanelLayer panel : panels) if (panel.onClosed != null) panel.onClosed.run();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Writes the whole workspace JSON to this activity's private preferences; apply stores it
     * asynchronously. A pending debounced write is cancelled first because this write supersedes
     * it.
     */
    private void save() {
        main.removeCallbacks(writeState);
        try {
            getPreferences(MODE_PRIVATE).edit()
                    .putString("workspace", workspace.json().toString()).apply();
        } catch (Exception ioFailure) {
            toast("对话保存失败");
        }
    }

    /**
     * Debounce: each call restarts a 350 ms timer, so continuous typing produces one write after
     * the user pauses.
     */
    private void saveSoon() {
        main.removeCallbacks(writeState);
        main.postDelayed(writeState, 350);
    }

    /**
     * A failure keeps the previous config object, so connection checks keep using the last good
     * values.
     */
    private void readConfig() {
        try { config = engine.config.publicConfig(); }
        catch (Exception security) { toast("模型配置读取失败"); }
    }

    /**
     * Ready when both model and base URL are set and either a key or custom headers are stored, or
     * the provider preset needs no key. Example: a preset that needs no key with a model and
     * address filled counts as connected even though hasKey is false.
     */
    private boolean connected() {
        return !config.optString("model").isEmpty() && !config.optString("baseUrl").isEmpty()
                && (config.optBoolean("hasKey") || config.optBoolean("hasHeaders")
                || !ProviderPreset.find(config.optString("provider")).needsKey());
    }

    /**
     * Display name of the active model: the configured label, or the raw model id when the label
     * is empty.
     */
    private String activeModelName() {
        String label = config.optString("modelLabel");
        return label.isEmpty() ? config.optString("model") : label;
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    /**
     * Haptic tick only when the user enabled haptics and a root view exists to perform it.
     */
    private void vibe() { if (workspace.haptic && root != null) root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); }

    /**
     * Hides the soft keyboard for the focused view and clears focus, so the input's focus listener
     * runs and the split layout can show both panes again.
     */
    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    /**
     * Theme "dark" forces dark and "light" forces light; any other value follows the system
     * night-mode flag.
     */
    private boolean dark() {
        int system = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return workspace.theme.equals("dark") || (!workspace.theme.equals("light")
                && system == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Recreates the whole view tree from the workspace's appearance settings: a new style, an
     * empty panel stack, a fresh root with the swipe deck, edge-to-edge system bars and an inset
     * listener, then the current page. Open panels are discarded without their onClosed, so
     * callers that need panels back reopen them afterwards, as applyAppearance does.
     */
    private void build() {
        // Scroll offsets are recorded before panes is cleared so the rebuilt panes can restore
        // them.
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
        root.addView(deck, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Light system bars (status and navigation) only on the light theme
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | (ui.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
        // On API 30 and later the insets come from system bars plus display cutout, and the bottom
        // is the larger of the bar inset and the keyboard inset so content sits above an open
        // keyboard. Older releases infer the keyboard from a bottom inset of at least 100dp.
        // Returning CONSUMED keeps children from applying the same insets again.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int top = windowInsets.getSystemWindowInsetTop();
            int bottom = windowInsets.getSystemWindowInsetBottom();
            int left = windowInsets.getSystemWindowInsetLeft();
            int right = windowInsets.getSystemWindowInsetRight();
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
                keyboardVisible = bottom >= ui.dp(100.0F);
            }
            // The insets become root padding, so the deck, panels and menus inside root all avoid
            // the system bars and keyboard.
            root.setPadding(left, top, right, bottom);
            // Runs after keyboardVisible is updated because the split layout hides the unfocused
            // pane while the keyboard is up.
            updateSplitForKeyboard();
            updateStageInsets();
            return WindowInsets.CONSUMED;
        });
        setContentView(root);
        root.requestApplyInsets();
        showPage(0);
        root.requestFocus();
    }

    private void rememberScroll() {
        // Only panes of the current page are recorded; chats not on screen keep their earlier
        // entry.
        for (ChatPane pane : panes.values()) scrollPositions.put(pane.chat.id, pane.scroll.getScrollY());
    }

    /**
     * Rebuilds the current page into the deck and, when motion is on and an old page exists,
     * animates between them. Direction picks the effect: 0 fades or flies without a side offset,
     * negative values enter from the left, positive from the right, and TO_DOCK forces the
     * fly-into-card path. The old page stays in the deck until an animation's end action removes
     * it.
     */
    private void showPage(int direction) {
        closeActionMenu();
        // An empty workspace (for example right after clearing all chats) gets a fresh chat so the
        // page always has an active tile.
        if (workspace.active == null) workspace.create();
        // Solo mode belongs to one chat; once the active tile's focus is another chat, solo mode
        // and the focused stage are dropped.
        if (!soloPane.isEmpty() && !soloPane.equals(workspace.active.focus.id)) {
            soloPane = ""; focusedStage = false;
        }
        rememberScroll();
        LinearLayout previous = page;
        LinearLayout previousWindow = stageWindow;
        String fromStage = renderedStage;
        String toStage = stageKey(workspace.active);
        // Bounds of the destination chat's card on the old rail, read before the rail is rebuilt;
        // the new window grows out of this rectangle.
        Rect source = bounds(stageCards.get(toStage));
        // An old page no longer inside this deck (build replaced the deck) cannot be animated, so
        // the transition is skipped.
        if (previous != null && previous.getParent() != deck) {
            previous = null;
            previousWindow = null;
        }
        // Clearing the end action before cancelling stops a stale animation from removing pages
        // when it ends.
        if (previousWindow != null) previousWindow.animate().withEndAction(null).cancel();
        // Removes every other deck child, including leftover flight layers from an interrupted
        // transition, keeping only the page being animated out.
        for (int i = deck.getChildCount() - 1; i >= 0; i--) {
            if (deck.getChildAt(i) != previous) deck.removeViewAt(i);
        }
        panes.clear();
        stageCards.clear();

        page = ui.column();
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setBackgroundColor(ui.background);
        deck.addView(page, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        page.addView(toolbar(), ui.lp(MATCH_PARENT, 54));
        View divider = new View(this);
        divider.setBackgroundColor(ui.line);
        page.addView(divider, ui.lp(MATCH_PARENT, 1));
        buildStage();
        renderedStage = toStage;

        // No old page, no old window or motion disabled: the new page simply replaces the old one
        // without animation.
        if (previous == null || previousWindow == null || !workspace.motion) {
            if (previous != null) deck.removeView(previous);
            return;
        }

        final LinearLayout newWindow = stageWindow;
        // Hides the outgoing page from accessibility services for the length of the transition.
        previous.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        newWindow.setAlpha(0f);
        final LinearLayout oldPage = previous;
        final LinearLayout oldStage = previousWindow;
        // Waits for a layout pass so the new rail's cards have bounds. If another showPage
        // replaced stageWindow meanwhile, this transition is abandoned and only the old page is
        // removed.
        newWindow.post(() -> {
            if (newWindow != stageWindow) {
                deck.removeView(oldPage);
                return;
            }
            // Card of the chat that was shown before, now placed on the new rail; the old window
            // flies into it.
            Rect destination = bounds(stageCards.get(fromStage));
            // The same stage with a direction other than TO_DOCK is treated as a refresh and only
            // fades in, as is a change with no card on either side and direction 0.
            boolean opening = !toStage.equals(fromStage) || direction == TO_DOCK;
            Runnable finish = () -> deck.removeView(oldPage);
            if (!opening || (source.isEmpty() && destination.isEmpty() && direction == 0)) {
                newWindow.animate().alpha(1f).setDuration(175)
                        .setInterpolator(NyaStyle.EASE).withEndAction(finish).start();
                return;
            }
            // Reparents the old window into a touch-blocking layer spanning the deck, at its
            // current on-screen position, animates it into its rail card and removes the layer
            // after 275 ms, just after the 265 ms animation ends.
            if (!destination.isEmpty()) {
                // Fly the old conversation window into its card on the rail
                int[] oldLocation = new int[2], rootLocation = new int[2];
                oldStage.getLocationOnScreen(oldLocation);
                deck.getLocationOnScreen(rootLocation);
                ViewGroup from = (ViewGroup) oldStage.getParent();
                from.removeView(oldStage);
                FrameLayout.LayoutParams flightParams = new FrameLayout.LayoutParams(
                        oldStage.getWidth(), oldStage.getHeight(), Gravity.TOP | Gravity.LEFT);
                // getLocationOnScreen includes the window's current translationX, which is
                // subtracted so the margin holds the untranslated position; animateToCard adds
                // that translation back.
                flightParams.leftMargin = oldLocation[0] - rootLocation[0]
                        - Math.round(oldStage.getTranslationX());
                flightParams.topMargin = oldLocation[1] - rootLocation[1];
                oldStage.setClickable(false);
                oldStage.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                FrameLayout flight = new FrameLayout(this) {
                    @Override public boolean dispatchTouchEvent(MotionEvent e) { return false; }
                };
                flight.setClipChildren(false);
                deck.addView(flight, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
                flight.addView(oldStage, flightParams);
                flight.post(() -> {
                    animateToCard(oldStage, destination);
                    flight.postDelayed(() -> deck.removeView(flight), 275);
                });
            }
            // The new window starts over its source card, or slightly shrunk and offset when there
            // is none, and animates to its natural place.
            positionAtCard(newWindow, source, direction);
            newWindow.animate().translationX(0f).translationY(0f)
                    .scaleX(1f).scaleY(1f).alpha(1f)
                    .setInterpolator(NyaStyle.EASE).setDuration(320)
                    .withEndAction(finish).start();
        });
    }

    /**
     * Returns the card's visible rectangle in screen coordinates, or an empty Rect when the card
     * is missing, hidden, not yet laid out or fully clipped. getGlobalVisibleRect is relative to
     * the window, so it is shifted by the gap between screen and window locations, which is zero
     * for a full-screen window.
     */
    private static Rect bounds(View card) {
        if (card == null || !card.isShown() || card.getWidth() == 0 || card.getHeight() == 0)
            return new Rect();
        Rect bounds = new Rect();
        if (!card.getGlobalVisibleRect(bounds)) return new Rect();
        int[] screen = new int[2], window = new int[2];
        card.getLocationOnScreen(screen);
        card.getLocationInWindow(window);
        bounds.offset(screen[0] - window[0], screen[1] - window[1]);
        return bounds;
    }

    /**
     * Sets the start state of the grow-in animation. Without a card the window shrinks slightly
     * and shifts 38dp toward the side it enters from. With a card the pivot moves to the top-left
     * corner and the window is translated and scaled to cover the card, with scale floored at 0.17
     * by 0.12. Example: a 72dp-wide card over a 360dp-wide window gives scaleX 0.2.
     */
    private void positionAtCard(View conversation, Rect card, int direction) {
        int[] screen = new int[2];
        conversation.getLocationOnScreen(screen);
        if (card.isEmpty() || conversation.getWidth() <= 0 || conversation.getHeight() <= 0) {
            conversation.setScaleX(.93f);
            conversation.setScaleY(.96f);
            conversation.setTranslationX(ui.dp(direction < 0 ? -38.0F : 38.0F));
        } else {
            conversation.setPivotX(0);
            conversation.setPivotY(0);
            conversation.setTranslationX(card.left - screen[0]);
            conversation.setTranslationY(card.top - screen[1]);
            conversation.setScaleX(Math.max(.17f, (float) card.width() / conversation.getWidth()));
            conversation.setScaleY(Math.max(.12f, (float) card.height() / conversation.getHeight()));
        }
    }

    /**
     * Reverse of positionAtCard for the outgoing window: moves its top-left corner to the card's
     * corner and shrinks it to the card's size while fading out, using the same scale floors. The
     * current translationX is added back because the screen location already includes it.
     */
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

    /**
     * A tile is identified on the rail by its focus chat's id; null gives the empty key that no
     * card uses.
     */
    private String stageKey(Workspace.Tile tile) { return tile == null ? "" : tile.focus.id; }

    /**
     * Builds the stage under the toolbar: optional wallpaper, the framed window, the left rail of
     * task cards, drop targets on rail and window, then the active panes. Rail order is the first
     * minimized chat (or all of them when expanded) with its toggle, then the tile the user just
     * left, then the other inactive tiles.
     */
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
            stage.addView(picture, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        }
        // Over a wallpaper the stage colour keeps its RGB and takes a fixed alpha, 0xAF in dark
        // mode and 0x62 in light mode, so the picture shows through.
        ui.surface(stageWindow, wallpaper == null ? ui.stage
                : ui.stage & 0x00ffffff | (ui.dark ? 0xaf000000 : 0x62000000),
                17.0F, 0, 0.0F);
        stage.addView(stageWindow, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));

        rail = scroll();
        rail.setFillViewport(false);
        rail.setClipChildren(false);
        rail.setBackground(ui.shape(ui.grouped, 17.0F, 0));
        LinearLayout cards = ui.column();
        cards.setGravity(Gravity.CENTER_HORIZONTAL);
        cards.setClipChildren(false);
        cards.setClipToPadding(false);
        ui.pad(cards, 5, 9, 6, 12);
        rail.addView(cards, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        stage.addView(rail, ui.fp(railWidth(), MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        Workspace.Tile placed = null;
        minimizedButton = null;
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
                cards.addView(minimizedButton, ui.lp(MATCH_PARENT, 37));
                refreshMinimizedButton();
            }
        }
        // The tile whose window was shown before this page goes first, so the outgoing window
        // flies into the top card.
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
        // Dropping one of the active tile's chats on the rail minimizes it. Returning true for any
        // chat drag keeps the rail receiving the later drag events; other drags are refused.
        rail.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof Workspace.Chat)) return false;
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Workspace.Chat chat = (Workspace.Chat) event.getLocalState();
                if (workspace.active != null && workspace.active.panes.contains(chat)) {
                    changePlacement(() -> workspace.minimize(chat), TO_DOCK);
                }
            }
            return true;
        });
        // Dropping a chat that is not already in the active tile: a one-pane tile splits with it,
        // while a full two-pane tile (or no tile) restores the chat as its own window. Drops of
        // chats already shown here are refused.
        stageWindow.setOnDragListener((view, event) -> {
            if (!(event.getLocalState() instanceof Workspace.Chat)) return false;
            Workspace.Chat chat = (Workspace.Chat) event.getLocalState();
            if (event.getAction() == DragEvent.ACTION_DROP && workspace.chats.containsKey(chat.id)) {
                Workspace.Tile tile = workspace.active;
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

    /**
     * Decodes the wallpaper once per id and returns the cached bitmap on later calls; an empty id
     * clears the cache and returns null.
     */
    private Bitmap conversationWallpaper() {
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

    /**
     * Label shows the minimized count with the expand or collapse verb; the text is only reset
     * when it changed, avoiding needless relayouts during polls.
     */
    private void refreshMinimizedButton() {
        if (minimizedButton == null) return;
        int count = workspace.minimized.size();
        String label = (expandMinimized ? "合上 " : "展开 ") + count;
        if (!label.contentEquals(minimizedButton.getText()))
            minimizedButton.setText(label);
        minimizedButton.setContentDescription((expandMinimized ? "合上" : "展开")
                + count + "个收起的窗口");
    }

    private int railWidth() {
        // Wide screens (at least 650dp) get a 115dp rail, narrower ones PHONE_RAIL_DP.
        return getResources().getConfiguration().screenWidthDp >= 650 ? 115 : PHONE_RAIL_DP;
    }

    /**
     * Shows the rail only outside solo and carousel modes and only when it holds cards, and sets
     * the window's left margin just past it (rail width plus 2dp) or to 9dp. The update is skipped
     * when the left margin already matches and margins were applied before, which a non-zero top
     * margin indicates, avoiding a layout pass on every inset callback.
     */
    private void updateStageInsets() {
        if (rail == null || stageWindow == null) return;
        boolean showRail = !focusedStage && !carousel() && !stageCards.isEmpty();
        int right = ui.dp(9);
        int railVisibility = showRail ? View.VISIBLE : View.GONE;
        if (rail.getVisibility() != railVisibility) rail.setVisibility(railVisibility);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stageWindow.getLayoutParams();
        int left = ui.dp(showRail ? railWidth() + 2 : 9);
        if (params.leftMargin == left && params.topMargin != 0) return;
        params.setMargins(left, ui.dp(5), right, ui.dp(9));
        stageWindow.setLayoutParams(params);
    }

    private void addStageCard(LinearLayout parent, Workspace.Chat chat, Workspace.Tile tile) {
        // The running card count becomes the card's index, which StageCard uses to vary its tilt
        // down the rail.
        StageCard card = new StageCard(chat, tile, stageCards.size());
        stageCards.put(chat.id, card);
        LinearLayout.LayoutParams params = ui.lp(MATCH_PARENT, railWidth() > 80 ? 108 : 72);
        params.bottomMargin = ui.dp(12);
        parent.addView(card, params);
    }

    /**
     * The chat object travels as the drag's local state; every drop listener checks for a
     * Workspace.Chat before acting.
     */
    private void startTaskDrag(View anchor, Workspace.Chat chat) {
        vibe();
        ClipData data = ClipData.newPlainText("NyaLLM", chat.title);
        anchor.startDragAndDrop(data, new View.DragShadowBuilder(anchor), chat, 0);
    }

    private boolean carousel() {
        return "carousel".equals(workspace.windowMode);
    }

    /**
     * Toolbar row: history drawer button, the active focus title, the window menu (long press
     * opens the arrange sheet), a new-chat button and the background windows page.
     */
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

    /**
     * Toggles solo mode for the chat. Entering solo also makes the chat its tile's focus, because
     * showPage drops solo mode whenever the focus differs from soloPane.
     */
    private void toggleSolo(Workspace.Chat chat) {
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

    /**
     * Opens the background windows page and registers it as windowsPanel so poll can rebuild it.
     * Its refresh groups rows into the active tile's panes, panes of other tiles, and minimized
     * chats, and offers clearing everything that is not current.
     */
    private void showWindows() {
        LinearLayout panel = panel("\u540e\u53f0\u7a97\u53e3", false, true);
        PanelLayer layer = panels.peek();
        windowsPanel = layer;
        layer.onClosed = () -> {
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
            if (background.isEmpty() && minimized.isEmpty()) {
                LinearLayout card = formCard(panel, "");
                card.addView(ui.text("\u6ca1\u6709\u540e\u53f0\u7a97\u53e3", 13, ui.muted));
                return;
            }
            // The count is captured when the list is built, so the confirmation names the number
            // shown at that moment.
            int hibernating = background.size() + minimized.size();
            panel.addView(ui.button("\u6e05\u9664\u540e\u53f0\u7a97\u53e3",
                ui.accentWash, ui.danger, () -> {
                    confirm("\u6e05\u9664 " + hibernating + " \u4e2a\u540e\u53f0\u7a97\u53e3\uff1f",
                        "\u540e\u53f0\u4efb\u52a1\u4f1a\u505c\u6b62\u3002\u5df2\u6709\u5bf9\u8bdd\u548c\u8349\u7a3f\u4f1a\u4fdd\u5b58\u5728\u4fa7\u680f\u3002",
                        "\u6e05\u9664",
                        () -> {
                            // Running jobs of each background window are cancelled before the
                            // window is closed; routes are dropped afterwards because they can
                            // point at tiles that no longer exist.
                            for (Workspace.Chat chat : workspace.backgroundWindows()) {
                                if (chat.running()) engine.cancel(chat.last().optString("id"));
                                workspace.closeBackground(chat);
                            }
                            closePanel(false);
                            pageRoutes.clear();
                            save();
                            showPage(0);
                            refreshPanels();
                        });
                }), ui.lp(MATCH_PARENT, 44));
        };
        layer.refresh.run();
    }

    /**
     * Status text: generating while running, otherwise taken from the last reply's status (error
     * or stopped), else empty. The trailing check mark goes only on the active tile's focus chat.
     */
    private View windowListRow(Workspace.Chat chat, boolean current) {
        JSONObject reply = chat.last();
        String state = chat.running() ? "\u6b63\u5728\u751f\u6210"
            : reply == null ? "" : "error".equals(reply.optString("status")) ? "\u751f\u6210\u5931\u8d25"
            : "stopped".equals(reply.optString("status")) ? "\u5df2\u505c\u6b62" : "";
        return ui.actionRow(chat.title, state, true, chat.running() ? "activity" : "window",
            current && workspace.active.focus == chat ? "check" : "right", ui.ink, () -> openChat(chat, false));
    }

    /**
     * Shared scroll-view setup: fills the viewport, no scrollbar or overscroll glow, content may
     * draw into the padding.
     */
    private ScrollView scroll() {
        ScrollView view = new ScrollView(this);
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        view.setClipToPadding(false);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return view;
    }

    /**
     * Empty-chat greeting chosen by local hour: before 6, 6 to 10, 11 to 13, 14 to 17, and from 18
     * on. Example: 13:30 falls in the third bucket. The time button opens a dialog with the full
     * date, zone id and UTC offset, where the xxx pattern prints an offset such as +08:00.
     */
    private LinearLayout welcome() {
        ZonedDateTime now = ZonedDateTime.now();
        int hour = now.getHour();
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
                ZonedDateTime current = ZonedDateTime.now();
                LinearLayout panel = panel("\u672c\u5730\u65f6\u95f4", PanelKind.DIALOG);
                panel.addView(ui.text(current.format(DateTimeFormatter.ofPattern("yyyy-MM-dd  HH:mm")), 18, ui.ink));
                ui.space(panel, 9);
                panel.addView(ui.text(current.getZone().getId() + "  \u00b7  UTC" + current.format(DateTimeFormatter.ofPattern("xxx")), 13, ui.muted));
                ui.space(panel, 9);
                panel.addView(ui.button("\u5b8c\u6210", ui.primary, ui.primaryInk, this::closePanel), ui.lp(MATCH_PARENT, 44));
            }), ui.lp(WRAP_CONTENT, 43));
        return layout;
    }

    private void refreshConnectionLabels() {
        for (ChatPane pane : panes.values()) pane.refreshConnection();
    }

    /**
     * Lays out the active tile's panes side by side on screens at least 650dp wide and stacked
     * otherwise; in solo mode only the focus chat is shown. A split gets weights ratio and 1 -
     * ratio with a divider between, so the row's children are pane, divider, pane, the indices
     * addDivider and updateSplitForKeyboard rely on.
     */
    private void addActivePanes() {
        Workspace.Tile tile = workspace.active;
        LinearLayout paneRow = ui.column();
        stageWindow.addView(paneRow, ui.weight(false));
        boolean horizontal = getResources().getConfiguration().screenWidthDp >= 650;
        if (horizontal) {
            paneRow.setOrientation(LinearLayout.HORIZONTAL);
        }
        List<Workspace.Chat> visible = soloPane.isEmpty() ? tile.panes : Collections.singletonList(tile.focus);
        boolean split = visible.size() == 2;
        for (int i = 0; i < visible.size(); i++) {
            Workspace.Chat chat = visible.get(i);
            markSeen(chat);
            ChatPane pane = new ChatPane(chat, split);
            panes.put(chat.id, pane);
            // A new pane shows a waiting approval only from a poll; the blocked job sends no change.
            if (chat.running()) main.post(this::poll);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                horizontal ? 0 : MATCH_PARENT,
                horizontal ? MATCH_PARENT : 0,
                split ? (i == 0 ? tile.ratio : 1 - tile.ratio) : 1
            );
            paneRow.addView(pane.container, params);
            if (i == 0 && split) {
                addDivider(paneRow, tile, horizontal);
            }
        }
    }

    /**
     * Dragging maps the finger's position in the row to a ratio clamped to 0.28 to 0.72 and
     * rewrites both pane weights live; the ratio is saved when the finger lifts. Example: a finger
     * 300px into a 1000px row gives 0.3, so weights 0.3 and 0.7.
     */
    private void addDivider(LinearLayout row, Workspace.Tile tile, boolean horizontal) {
        FrameLayout divider = new FrameLayout(this);
        View line = new View(this);
        ui.surface(line, NyaStyle.PINK, 2, Color.TRANSPARENT, 0);
        divider.addView(line, ui.fp(horizontal ? 3 : 38, horizontal ? 38 : 3, Gravity.CENTER));
        divider.setContentDescription("\u62d6\u52a8\u8c03\u6574\u5206\u7ec4\u7a97\u53e3\u5927\u5c0f");
        divider.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops ancestors, including the swipe deck, from intercepting the rest of the
                // drag.
                view.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                int[] location = new int[2];
                row.getLocationOnScreen(location);
                float position = horizontal
                    ? event.getRawX() - location[0]
                    : event.getRawY() - location[1];
                float total = horizontal ? row.getWidth() : row.getHeight();
                tile.ratio = Math.max(0.28f, Math.min(0.72f, position / total));
                resizePane(row.getChildAt(0), tile.ratio);
                resizePane(row.getChildAt(2), 1 - tile.ratio);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                save();
            }
            return true;
        });
        row.addView(divider, ui.lp(horizontal ? 15 : MATCH_PARENT, horizontal ? MATCH_PARENT : 15));
    }

    /**
     * Reassigning the layout params makes the row relayout with the new weight.
     */
    private void resizePane(View pane, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pane.getLayoutParams();
        params.weight = weight;
        pane.setLayoutParams(params);
    }

    /**
     * While the keyboard is up and no panel covers the page, a split tile hides its unfocused pane
     * and the divider so the focused composer gets the room; both come back when the keyboard
     * hides. Only applies when both panes of a split are rendered and solo mode is off.
     */
    private void updateSplitForKeyboard() {
        Workspace.Tile tile = workspace.active;
        if (tile == null || !soloPane.isEmpty() || tile.panes.size() != 2 || panes.size() != 2) return;
        for (ChatPane pane : panes.values()) {
            pane.container.setVisibility(keyboardVisible && overlay == null && pane.chat != tile.focus
                ? View.GONE : View.VISIBLE);
        }
        ChatPane left = panes.get(tile.panes.get(0).id);
        LinearLayout paneRow = (LinearLayout) left.container.getParent();
        if (paneRow != null) {
            paneRow.getChildAt(1).setVisibility(keyboardVisible && overlay == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Records the finished last reply as seen; rail cards compare seenReply with the last reply id
     * to show unread or failed badges. Running replies are never marked, so a job that finishes
     * off screen becomes unread.
     */
    private void markSeen(Workspace.Chat chat) {
        JSONObject reply = chat.last();
        if (reply != null && !chat.running() && !reply.optString("id").equals(chat.seenReply)) {
            chat.seenReply = reply.optString("id");
            saveSoon();
        }
    }

    /**
     * PAGE fills the screen, DRAWER slides in from the start edge at full height, SHEET rises from
     * the bottom, DIALOG appears centred.
     */
    private enum PanelKind {
        PAGE,
        DRAWER,
        SHEET,
        DIALOG
    }

    /**
     * Where the user is: the active tile id and its focus chat id, each empty when there is no
     * active tile; matches compares both.
     */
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

    /**
     * When the top layer is the history drawer, returns an action that reopens it, so going back
     * after navigating from the drawer shows the drawer again.
     */
    private Runnable previousPanel() {
        PanelLayer layer = panels.peek();
        return layer != null && layer.sidebar ? this::showHistory : null;
    }

    private PageLocation location() {
        return new PageLocation(currentPage(), workspace.active == null ? "" : workspace.active.focus.id);
    }

    private String currentPage() {
        return workspace.active == null ? "" : workspace.active.id;
    }

    /**
     * Records the step from the given location to the current one, keeps at most the 50 newest
     * routes, saves and shows the page with the given slide.
     */
    private void route(PageLocation from, int direction, Runnable reveal) {
        pageRoutes.push(new PageRoute(from, location(), direction, reveal));
        while (pageRoutes.size() > 50) pageRoutes.removeLast();
        save();
        showPage(direction);
    }

    /**
     * Starts a chat in the current tile (createHere) and records the step with no sideways slide;
     * newWindow instead adds a new tile and slides to it.
     */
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

    /**
     * With newWindow false the chat is restored to its own place; with true it opens in the
     * current tile unless it is minimized, which always restores. If the location did not change,
     * the chat was already shown, so it is only marked seen.
     */
    private void openChat(Workspace.Chat chat, boolean newWindow) {
        Runnable reveal = previousPanel();
        dismissPanels();
        hideKeyboard();
        PageLocation from = location();
        boolean hibernated = workspace.minimized.contains(chat);
        if (!newWindow || hibernated) workspace.restore(chat);
        else workspace.openHere(chat);
        if (from.matches(location())) {
            markSeen(chat);
            save();
            return;
        }
        // Direction is FROM_DOCK for a restored minimized chat, 0 for the same tile, and 1 for
        // another tile.
        int direction = hibernated ? FROM_DOCK : from.tile.equals(currentPage()) ? 0 : 1;
        route(from, direction, reveal);
    }

    /**
     * Springs the stage window back to rest after a swipe that did not change pages.
     */
    private void settleSwipe() {
        if (stageWindow == null) return;
        stageWindow.animate().translationX(0).scaleX(1).scaleY(1).alpha(1)
            .setDuration(190).setInterpolator(NyaStyle.RETURN).start();
    }

    /**
     * Carousel mode wraps with floorMod, so from index 0 with direction -1 among 3 tiles the
     * target is 2; otherwise the index is clamped and the window springs back at either end. When
     * the newest route is exactly the reverse of this move and has no reveal, it is popped instead
     * of pushing another, so swiping back and forth does not grow the history.
     */
    private void movePage(int direction) {
        int count = workspace.tiles.size();
        int active = workspace.tiles.indexOf(workspace.active);
        if (count < 2) {
            settleSwipe();
            return;
        }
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
        if (route != null && route.to.matches(from) && route.from.matches(location()) && route.reveal == null) {
            pageRoutes.pop();
            save();
            showPage(direction);
        } else {
            route(from, direction, null);
        }
        vibe();
    }

    /**
     * Small icon button tinted with the link colour, used for per-message copy and action
     * controls.
     */
    private View messageIcon(String icon, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(description);
        button.setBackground(ui.states(Color.TRANSPARENT, ui.tinted, NyaStyle.CONTROL, 0));
        button.addView(new NyaStyle.Glyph(this, icon, ui.link), ui.fp(17, 17, Gravity.CENTER));
        ui.bind(button, action);
        return button;
    }

    /**
     * Animates target's height from its current height to its measured wrap height (or 0), fading
     * with it, then restores WRAP_CONTENT and the final visibility. The running animator lives in
     * the view's tag, so a new call cancels the old one, and the tag is cleared first so the
     * cancelled animator's end listener returns early. Without motion, or before the parent has a
     * width, it jumps to the end state.
     */
    private void expand(View target, boolean open) {
        ValueAnimator running = (ValueAnimator) target.getTag();
        if (running != null) {
            target.setTag(null);
            running.cancel();
        }
        View parent = (View) target.getParent();
        int start = target.getVisibility() == View.VISIBLE ? target.getHeight() : 0;
        if (!workspace.motion || parent.getWidth() == 0) {
            target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            target.setAlpha(1);
            target.setVisibility(open ? View.VISIBLE : View.GONE);
            target.requestLayout();
            return;
        }
        // Measures at the parent's inner width with unlimited height to learn the opened height
        // before animating to it.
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
            target.setAlpha(open ? 0.35f + 0.65f * value.getAnimatedFraction()
                : 1 - value.getAnimatedFraction());
            target.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ignored) {
                if (target.getTag() != animator) return;
                target.setTag(null);
                target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                target.setAlpha(1);
                target.setVisibility(open ? View.VISIBLE : View.GONE);
                target.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Finds the message by identity rather than equality, so a message replaced or removed since
     * the control was built gives index -1 and no menu opens. Editing is offered for user messages
     * and regenerating for the last reply, each only while idle; branching is always offered and
     * deleting only while idle.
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
        Runnable reopen = () -> showMessageActions(chat, message, anchor);
        ArrayList<View> rows = new ArrayList<>();
        if (user && !chat.running()) {
            rows.add(menuRow("编辑消息", "edit", ui.ink, () -> openFromMenu(() -> editMessage(chat, item), reopen)));
        }
        if (!user && item == chat.messages.length() - 1 && !chat.running()) {
            rows.add(menuRow("重新生成", "cycle", ui.ink, () -> retry(chat)));
        }
        rows.add(menuRow("从此处分支", "branch", ui.ink, () -> {
            try {
                PageLocation location = location();
                workspace.branch(chat, item);
                route(location, 1, null);
            } catch (Exception error) {
                toast("无法建立分支");
            }
        }));
        if (!chat.running()) {
            rows.add(menuRow("删除消息", "trash", ui.danger, () -> openFromMenu(() -> confirm("删除这条消息？", "其余消息保留在当前对话。", "删除", () -> {
                // Rechecks when the user confirms: the chat may have started running, or the list
                // may have shifted, between opening the dialog and tapping delete.
                if (chat.running() || chat.messages.optJSONObject(item) != message) {
                    closePanel(false);
                    return;
                }
                chat.messages.remove(item);
                // Deleting the last real message reverts an automatic title to the default and
                // cancels a pending title job; a user-set title is kept.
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

    /**
     * Updates the toolbar and every visible pane header after a chat title changes.
     */
    private void refreshTitles() {
        if (workspace.active != null && toolbarTitle != null) {
            toolbarTitle.setText(workspace.active.focus.title);
        }
        for (ChatPane pane : panes.values()) {
            pane.title.setText(pane.chat.title);
        }
    }

    /**
     * Lists reply artifacts: a remote image becomes a row that opens its URL, anything else an
     * attachment card, with an inline preview for local images. A preview that cannot be decoded
     * is skipped and the card remains.
     */
    private void showArtifacts(LinearLayout stack, JSONArray artifacts) {
        if (artifacts == null || artifacts.length() == 0) return;
        LinearLayout form = formCard(stack, "产物");
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.optJSONObject(i);
            if (artifact == null) continue;
            if ("remote-image".equals(artifact.optString("kind"))) {
                form.addView(preference(artifact.optString("name"), "", "image",
                    () -> openWeb(artifact.optString("url"))));
                continue;
            }
            form.addView(attachmentCard(artifact, null), ui.lp(MATCH_PARENT, 46));
            if ("image".equals(artifact.optString("kind"))) try {
                ImageView preview = new ImageView(this);
                preview.setAdjustViewBounds(true);
                preview.setContentDescription(artifact.optString("name"));
                preview.setImageBitmap(engine.attachments.preview(artifact, 640));
                ui.bind(preview, () -> showAttachment(artifact));
                form.addView(preview, ui.lp(MATCH_PARENT, WRAP_CONTENT));
                ui.space(form, 6);
            } catch (Exception ignored) {}
        }
    }

    /**
     * From API 33 the system shows its own clipboard confirmation, so the toast only appears on
     * older releases.
     */
    private void copy(String value) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("NyaLLM", value));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("已复制");
    }

    /**
     * Appending variant: keeping every existing message means the new text becomes a new turn.
     */
    private void send(Workspace.Chat chat, String text, boolean retry) {
        send(chat, text, retry, chat.messages.length());
    }

    // count: number of existing messages kept; a smaller value replaces the message at that index
    private void send(Workspace.Chat chat, String text, boolean retry, int count) {
        // The draft text is trimmed before any check, so whitespace-only input counts as empty.
        String input = text.trim();
        // An edit is a non-retry send whose count lands inside the list; the message at count is
        // replaced, everything after it dropped, and that message's own files are resent instead
        // of the draft files.
        boolean edit = !retry && count < chat.messages.length();
        JSONObject editedMessage = edit ? chat.messages.optJSONObject(count) : null;
        JSONArray messageFiles = edit && editedMessage != null
            ? editedMessage.optJSONArray("files") : chat.files;
        // Nothing is sent while the chat is running, or for a new message with no text and no
        // files; a retry may have empty input because it reuses the history.
        if (chat.running() || (!retry && input.isEmpty()
            && (messageFiles == null || messageFiles.length() == 0))) return;
        if (chat.web && input.isEmpty()) {
            toast("联网搜索需要输入问题");
            return;
        }
        if (!retry && !edit && readingFiles.contains(chat.id)) {
            toast("附件正在读取，请稍等");
            return;
        }
        // Without a usable model the provider list opens instead; a phone task without the
        // accessibility service opens the phone-assistant sheet.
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
            // Copies the first count messages as the new history. On retry the loop stops at an
            // assistant message sitting at index count - 1, so the old reply is dropped and
            // regenerated. Example: [user, assistant] with count 2 keeps only the user message.
            for (int i = 0; i < count; i++) {
                JSONObject message = chat.messages.getJSONObject(i);
                if (retry && i == count - 1 && message.optString("role").equals("assistant")) break;
                previous.put(message);
            }
            if (!retry) {
                JSONObject entry = new JSONObject()
                    .put("role", "user").put("id", Workspace.id()).put("text", input);
                if (messageFiles != null && messageFiles.length() > 0) entry.put("files", messageFiles);
                previous.put(entry);
            }
            // Builds the request transcript: user messages always, assistant messages only when
            // they came from the model and finished with status done, so errors, stopped replies
            // and other sources never reach the model.
            for (int i = 0; i < previous.length(); i++) {
                JSONObject message = previous.getJSONObject(i);
                boolean user = message.optString("role").equals("user");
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
            // The job id doubles as the reply id, which is how poll matches engine snapshots to
            // the chat's last message.
            String job = Workspace.id();
            // Automatic titling only for a chat's first message, when enabled, without a user-set
            // title and outside phone mode.
            boolean autoTitle = workspace.automaticTitle
                && chat.messages.length() == 0 && !chat.customTitle && !chat.phone;
            JSONObject reply = new JSONObject().put("id", job).put("role", "assistant")
                .put("source", "model").put("model", config.optString("model"))
                .put("modelLabel", activeModelName()).put("provider", config.optString("provider"))
                .put("agent", chat.phone).put("mcp", !chat.phone && !chat.mcpId.isEmpty())
                .put("status", "running").put("text", "");
            // The engine receives the transcript plus per-chat options. In phone mode the MCP id
            // is sent empty, memory goes only when enabled, and references come from
            // workspace.related for the typed input.
            engine.start(new JSONObject().put("id", job).put("cid", chat.id).put("messages", model)
                .put("agent", chat.phone).put("mcpId", chat.phone ? "" : chat.mcpId)
                .put("skillId", chat.skillId).put("effort", chat.effort)
                .put("web", chat.web).put("assistants", chat.assistants)
                .put("compact", workspace.compact).put("autoTitle", autoTitle)
                .put("memory", workspace.memoryEnabled ? workspace.memory : "")
                .put("references", workspace.related(chat, input)));
            // A first message sets a provisional title: the input clipped to 26 characters, or the
            // first attachment's name when only files are sent. titleJob tells poll to replace it
            // once the engine reports a generated title.
            if (chat.messages.length() == 0 && !chat.customTitle) {
                if (input.isEmpty() && messageFiles != null && messageFiles.optJSONObject(0) != null) input = messageFiles.optJSONObject(0).optString("name");
                chat.title = input.isEmpty() ? "新对话" : Workspace.clipped(input, 26);
                if (autoTitle) chat.titleJob = job;
            }
            // put returns the same array, so messages become the rebuilt history followed by the
            // running reply.
            chat.messages = previous.put(reply);
            chat.updated = System.currentTimeMillis();
            // Only a fresh send consumes the draft; retries and edits leave the composer's text
            // and files as they were.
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
                // New content should end at the bottom of the timeline, so the pane is asked to
                // scroll fully down after the next layout.
                pane.scroll.positionAfterLayout(Integer.MAX_VALUE);
            }
            save();
            if (chat.phone) moveTaskToBack(true);
        } catch (Exception error) {
            toast(error.getMessage() == null ? "无法发送消息" : error.getMessage());
        }
    }

    /**
     * Resends the latest user message. A phone task first asks for confirmation because rerunning
     * it acts on the device again; the send's retry flag drops the old reply.
     */
    private void retry(Workspace.Chat chat) {
        for (int i = chat.messages.length() - 1; i >= 0; i--) {
            JSONObject item = chat.messages.optJSONObject(i);
            if (item == null || !item.optString("role").equals("user")) continue;
            String text = item.optString("text");
            if (chat.phone) confirm("重新执行手机任务？", text, "重新执行", () -> send(chat, text, true));
            else send(chat, text, true);
            return;
        }
    }

    /**
     * Opens an editor for the message; saving sends with count = index, so this message is
     * replaced and everything after it discarded.
     */
    private void editMessage(Workspace.Chat chat, int index) {
        JSONObject message = chat.messages.optJSONObject(index);
        if (message == null || chat.running()) return;
        LinearLayout stack = panel("编辑消息", false);
        EditText input = ui.input(message.optString("text"), "消息内容", false);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4000)});
        stack.addView(input, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        ui.space(stack, 12);
        stack.addView(ui.text("重新发送会替换这条消息之后的对话。", 12.0F, ui.muted));
        ui.space(stack, 12);
        stack.addView(ui.button("保存并重新发送", ui.primary, ui.primaryInk,
            () -> send(chat, input.getText().toString(), false, index)), ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Cancels the job behind the running reply, then polls so the stopped state shows without
     * waiting for a notification.
     */
    private void stop(Workspace.Chat chat) {
        JSONObject last = chat.last();
        if (chat.running() && last != null) engine.cancel(last.optString("id"));
        poll();
    }

    /**
     * Merges engine job snapshots into the workspace. For each snapshot of a known chat it settles
     * a pending title job, shows or clears the approval banner, and when any tracked field differs
     * copies the snapshot into the chat's last reply and re-renders the pane. Chats whose title
     * job or running reply has no snapshot at all are then treated as lost. Any change refreshes
     * the rail and schedules a save; a status change also rebuilds the windows page.
     */
    private void poll() {
        try {
            JSONArray jobs = engine.snapshots();
            Set<String> known = new HashSet<>();
            boolean changed = false;
            boolean panelChanged = false;
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject snapshot = jobs.getJSONObject(i);
                String job = snapshot.optString("id"), state = snapshot.optString("status");
                known.add(job);
                Workspace.Chat chat = workspace.chats.get(snapshot.optString("cid"));
                if (chat == null) continue;
                // A title job is settled when the engine reports the title ready or the job ended
                // in error or stopped; a generated title only replaces a title the user did not
                // set.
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
                // Only the job behind the chat's last message is live; snapshots of older jobs are
                // ignored.
                if (last == null || !last.optString("id").equals(job)) continue;
                ChatPane pane = panes.get(chat.id);
                // The approval banner only shows while the job runs; passing null clears it when
                // the job has finished.
                if (pane != null) pane.renderApproval(job, state.equals("running") ? snapshot.optJSONObject("approval") : null);
                // Skips chats whose tracked fields all match, so unchanged polls do no rendering.
                if (state.equals(last.optString("status"))
                    && snapshot.optString("text").equals(last.optString("text"))
                    && snapshot.optString("error").equals(last.optString("error"))
                    && snapshot.optString("logs").equals(last.optString("logs"))
                    && snapshot.optString("reasoning").equals(last.optString("reasoning"))
                    && snapshot.optBoolean("reasoningSummary") == last.optBoolean("reasoningSummary")
                    && snapshot.optString("artifacts").equals(last.optString("artifacts"))) continue;
                // Status transitions change the windows page labels, so they also flag it for a
                // rebuild.
                if (!state.equals(last.optString("status"))) panelChanged = true;
                for (String key : new String[] {"status", "text", "error", "logs", "sources",
                    "metrics", "reasoning", "reasoningSummary", "modelLabel", "activities", "artifacts"
                }) last.put(key, snapshot.opt(key));
                ChatPane open = panes.get(chat.id);
                if (open != null) {
                    // A reply counts as seen only when no panel covers the page and the window has
                    // focus.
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
                // A reply still marked running whose job the engine no longer knows (for example
                // after the process restarted) is marked stopped with an error, so the user can
                // regenerate.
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
                saveSoon();
            }
            if (panelChanged && windowsPanel != null && panels.contains(windowsPanel)) windowsPanel.refresh.run();
        } catch (Exception ignored) {}
    }

    /**
     * true selects the drawer, false a bottom sheet.
     */
    private LinearLayout panel(String title, boolean drawer) {
        return panel(title, drawer ? PanelKind.DRAWER : PanelKind.SHEET);
    }

    /**
     * page takes precedence over drawer.
     */
    private LinearLayout panel(String title, boolean drawer, boolean page) {
        return panel(title, page ? PanelKind.PAGE : drawer ? PanelKind.DRAWER : PanelKind.SHEET);
    }

    /**
     * Leaves only afterTextChanged for subclasses to implement.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
    }

    /**
     * Pushes a new layer and returns its scrollable content column for the caller to fill. The
     * layer's screen dispatches touches only while it is the top layer and no action menu is open,
     * and tapping the dimmed backdrop of a non-full kind closes it. Elevation rises 2dp per layer
     * so a newer layer always draws above older ones.
     */
    private LinearLayout panel(String title, PanelKind kind) {
        boolean sidebar = kind == PanelKind.DRAWER;
        boolean full = kind == PanelKind.PAGE;
        boolean dialog = kind == PanelKind.DIALOG;
        // Captured first, before anything else changes ui.lastAction, so a full page can grow out
        // of the control that opened it.
        View returnAnchor = ui.lastAction;
        closeActionMenu();
        hideKeyboard();
        PanelLayer parent = panels.peek();
        // Hides the layer underneath from accessibility so screen readers only reach the new top
        // layer.
        if (parent != null) {
            parent.screen.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        PanelLayer layer = new PanelLayer();
        layer.sidebar = sidebar;
        layer.full = full;
        layer.scale = full || dialog;
        layer.screen = new FrameLayout(this) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                return panels.peek() == layer && actionMenu == null && super.dispatchTouchEvent(event);
            }
        };
        layer.screen.setClipChildren(false);
        layer.screen.setElevation(ui.dp(20 + panels.size() * 2));
        if (!full) {
            layer.screen.setBackgroundColor(ui.dark ? 0x72000000 : 0x29000000);
            layer.screen.setOnClickListener(value -> {
                if (panels.peek() == layer) closePanel();
            });
        } else {
            layer.screen.setClickable(true);
        }
        root.addView(layer.screen, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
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
        // Before root has been laid out its width is 0, so the display width stands in.
        int bodyWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        if (bodyWidth <= 0) {
            bodyWidth = getResources().getDisplayMetrics().widthPixels;
        }
        // Widths: drawer up to 340dp, dialog 364dp, sheet 536dp, but never wider than the body
        // less 28dp (drawer) or 24dp, nor narrower than 150dp. Example: a 360dp-wide body gives a
        // 336dp sheet.
        int limit = sidebar ? 340 : dialog ? 364 : 536;
        int shellWidth = Math.min(ui.dp(limit), bodyWidth - ui.dp(sidebar ? 28 : 24));
        FrameLayout.LayoutParams shellParams = new FrameLayout.LayoutParams(full
                ? FrameLayout.LayoutParams.MATCH_PARENT
                : Math.max(ui.dp(150), shellWidth),
                full || sidebar ? FrameLayout.LayoutParams.MATCH_PARENT
                        : FrameLayout.LayoutParams.WRAP_CONTENT,
                full ? Gravity.FILL
                        : sidebar ? Gravity.START | Gravity.TOP
                                : dialog
                                        ? Gravity.CENTER
                                        : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (!full) {
            // Sheets keep a 36dp gap at the top and 12dp at the bottom; dialogs 12dp each; drawers
            // run edge to edge vertically.
            shellParams.topMargin = ui.dp(sidebar ? 0 : dialog ? 12 : 36);
            shellParams.bottomMargin = ui.dp(sidebar ? 0 : 12);
        }
        layer.screen.addView(shell, shellParams);

        LinearLayout header = ui.row();
        int start = full || sidebar ? 5 : 0;
        ui.pad(header, start, 3, 7, 3);
        if (full || sidebar) ui.surface(header, ui.surface, NyaStyle.CARD, ui.line, 2);
        if (!dialog) header.addView(ui.icon(sidebar ? "close" : "back", sidebar
                ? "关闭侧栏" : "返回", false, this::closePanel), ui.lp(44, 44));
        TextView heading = ui.text(title, full ? 19 : 17, ui.ink);
        ui.pad(heading, dialog ? 2 : 10, dialog ? 4 : 0, 0, dialog ? 4 : 0);
        header.addView(heading, ui.weight(true));
        shell.addView(header, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        ui.space(shell, full || sidebar ? 7 : 4);

        ScrollView scroll = scroll();
        scroll.setFillViewport(false);
        layer.scroll = scroll;
        shell.addView(scroll, full || sidebar ? ui.weight(false) : ui.lp(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout content = ui.column();
        ui.pad(content, 2, 5, 2, 16);
        scroll.addView(content, ui.lp(MATCH_PARENT, WRAP_CONTENT));

        // Open and close offsets: a drawer starts one shell width to the left, a dialog 10dp low,
        // and a sheet about a root height down, at least 140dp.
        layer.fromX = sidebar ? -shellWidth : 0;
        layer.fromY = dialog ? ui.dp(10) : kind == PanelKind.SHEET
                ? Math.max(ui.dp(140), root.getHeight() - ui.dp(36)) : 0;
        if (full) {
            // Full pages grow out of the control that opened them.
            int[] frameAt = new int[2];
            int[] anchorAt = new int[2];
            root.getLocationOnScreen(frameAt);
            if (returnAnchor != null && returnAnchor.isAttachedToWindow()) {
                returnAnchor.getLocationOnScreen(anchorAt);
                layer.pivotX = anchorAt[0] - frameAt[0] - root.getPaddingLeft()
                        + returnAnchor.getWidth() / 2f;
                layer.pivotY = anchorAt[1] - frameAt[1] - root.getPaddingTop()
                        + returnAnchor.getHeight() / 2f;
            } else {
                layer.pivotX = bodyWidth / 2f;
                layer.pivotY = ui.dp(52);
            }
            // The page starts shifted by a tenth of the anchor's distance from the centre while
            // scaling up from 0.92, so it drifts out of the anchor.
            layer.fromX = (layer.pivotX - bodyWidth / 2f) * .10f;
            layer.fromY = (layer.pivotY - root.getHeight() / 2f) * .10f;
            shell.setPivotX(layer.pivotX);
            shell.setPivotY(layer.pivotY);
        }

        // A drawer pulled by the swipe deck starts parked off-screen and transparent; SwipeDeck
        // then moves it with the finger.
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
     * Pops the top layer, updates the backdrop for the layer underneath and animates this one out;
     * only the last layer may trigger a rebuild. With runReturn the layer's returnAction reopens
     * whatever it came from.
     */
    private void closePanel(boolean runReturn) {
        PanelLayer layer = panels.poll();
        if (layer == null) return;
        hideKeyboard();
        PanelLayer parent = panels.peek();
        updateBackdrop();
        closeLayer(layer, parent == null);
        if (runReturn && layer.returnAction != null) {
            layer.returnAction.run();
        }
    }

    /**
     * Closes every layer at once, without return actions; only the final one may trigger a
     * rebuild.
     */
    private void dismissPanels() {
        closeActionMenu();
        hideKeyboard();
        PanelLayer layer;
        while ((layer = panels.poll()) != null) closeLayer(layer, panels.isEmpty());
        updateBackdrop();
    }

    /**
     * Detaches the layer: runs onClosed, stops it taking clicks or accessibility focus, cancels
     * its opening animation, slides it back to fromX and fromY (shrinking scale layers) and then
     * removes it. root is captured now, so if build replaces root before the animation ends the
     * removal targets the old root and the rebuild check is skipped.
     */
    private void closeLayer(PanelLayer layer, boolean rebuild) {
        if (layer.onClosed != null) {
            layer.onClosed.run();
        }
        layer.screen.setClickable(false);
        layer.screen.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        layer.shell.animate().cancel();
        layer.screen.animate().cancel();
        layer.screen.setVisibility(View.VISIBLE);
        FrameLayout parent = root;
        Runnable remove = () -> {
            parent.removeView(layer.screen);
            // Deferred appearance changes land here: once no panel remains, a changed dark mode or
            // a flagged appearance triggers a full rebuild.
            if (rebuild && parent == root && panels.isEmpty()
                    && (ui.dark != dark() || appearanceDirty)) {
                build();
            }
        };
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
     * Syncs everything that depends on the top layer: overlay, accessibility (only the top layer,
     * or the deck when no panel or menu is open, is reachable), seen marks for visible panes when
     * the page is uncovered, and on API 31 and later a 12dp blur of the deck while exactly one
     * non-full panel is open and blur is enabled.
     */
    private void updateBackdrop() {
        PanelLayer top = panels.peek();
        overlay = top == null ? null : top.screen;
        if (top != null) {
            top.screen.setImportantForAccessibility(actionMenu == null
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        } else if (hasWindowFocus()) {
            for (ChatPane pane : panes.values()) markSeen(pane.chat);
        }
        deck.setImportantForAccessibility(top == null && actionMenu == null
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            deck.setRenderEffect(top == null || top.full || panels.size() != 1
                    || !workspace.blur ? null
                    : RenderEffect.createBlurEffect(ui.dp(12), ui.dp(12),
                            Shader.TileMode.CLAMP));
        }
    }

    /**
     * Two-button dialog. Cancel closes it; the action button only runs run, which therefore has to
     * close the dialog itself.
     */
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

    /**
     * History drawer with actions, a live title search over the chat groups and a settings row.
     * refresh reruns the search with the current query, so edits elsewhere update the list.
     */
    private void showHistory() {
        LinearLayout list = panel("NyaLLM", true);
        LinearLayout actions = ui.row();
        actions.addView(ui.button("新对话", ui.primary, ui.primaryInk, this::newChat), ui.weight(true));
        ui.spaceHorizontal(actions, 8);
        actions.addView(ui.button("后台窗口", ui.tinted, ui.ink, this::showWindows), ui.weight(true));
        list.addView(actions);
        ui.space(list, 12);
        EditText search = ui.input("", "搜索对话标题", true);
        list.addView(search, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout results = ui.column();
        list.addView(results, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        Runnable show = () -> renderHistory(results, search.getText().toString());
        panels.peek().refresh = show;
        show.run();
        search.addTextChangedListener(new Watcher() {
            @Override public void afterTextChanged(Editable value) { show.run(); }
        });

        LinearLayout nav = ui.row();
        nav.setClipToOutline(true);
        ui.surface(nav, ui.surface, NyaStyle.CARD, ui.line, 5);
        nav.addView(preference("设置", "", "settings", this::showSettings), ui.lp(MATCH_PARENT, WRAP_CONTENT));
        // Added to the shell rather than the scrolling content, so the settings row stays fixed
        // below the list.
        panels.peek().shell.addView(nav, ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Groups: panes of all tiles, minimized chats, history, and drafts. The history list is
     * scanned twice; historyGroup's filter keeps chats with a conversation in the history group
     * and closed drafts in the draft group.
     */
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

    /**
     * In the draft group only chats flagged closedDraft that still have a draft pass; every other
     * group requires a conversation. The title match is a case-insensitive substring test, so an
     * empty query matches everything.
     */
    private void historyGroup(LinearLayout target, String title,
            Iterable<Workspace.Chat> source, String query) {
        ArrayList<View> rows = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (Workspace.Chat chat : source) {
            boolean draft = "草稿".equals(title) && chat.closedDraft && chat.hasDraft();
            if (!draft && ("草稿".equals(title) || !chat.hasConversation())) continue;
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

    /**
     * Window menu for the chat: new window, group or ungroup, toggle solo, rename, minimize to the
     * rail, close. Rename goes through openFromMenu so backing out of the rename page reopens this
     * menu.
     */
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
                        () -> changePlacement(() -> workspace.minimize(chat), TO_DOCK)),
                menuRow("关闭窗口", "close", ui.danger,
                        () -> changePlacement(() -> workspace.archive(chat))));
    }

    /**
     * Ignores anchors that are hidden or detached. Menu elevation 19 + 2n sits just above the top
     * panel, which was pushed at 20 + 2(n - 1), and below any panel opened after it.
     */
    private void openActionMenu(View anchor, int maxWidthDp, boolean rightAligned,
            String description, View... rows) {
        if (anchor == null || !anchor.isShown() || !anchor.isAttachedToWindow()) return;
        closeActionMenu();
        actionMenu = new ActionMenu(ui, anchor, maxWidthDp, rightAligned, description,
                this::closeActionMenu, rows);
        actionMenu.setElevation(ui.dp(19 + panels.size() * 2));
        root.addView(actionMenu, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        updateBackdrop();
    }

    /**
     * The field is cleared first so code run during the close sees no menu; the view is removed
     * once its close animation finishes.
     */
    private void closeActionMenu() {
        ActionMenu menu = actionMenu;
        if (menu == null) return;
        actionMenu = null;
        FrameLayout parent = root;
        menu.close(() -> parent.removeView(menu));
        updateBackdrop();
    }

    /**
     * Runs open and, only if it pushed a new layer, gives that layer restore as its returnAction,
     * so backing out reopens the menu it came from.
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
        // The menu closes before the action runs, so panels opened by the action are not blocked
        // by the menu's touch guard.
        return ui.actionRow(primary, secondary, true, icon, trailing, color, () -> {
            closeActionMenu();
            action.run();
        });
    }

    /**
     * Thin separator row inset 14dp on both sides.
     */
    private View menuDivider() {
        FrameLayout row = new FrameLayout(this);
        View line = new View(this);
        line.setBackgroundColor(ui.line);
        FrameLayout.LayoutParams params = ui.fp(MATCH_PARENT, 1, Gravity.CENTER_VERTICAL);
        params.setMargins(ui.dp(14), 0, ui.dp(14), 0);
        row.setMinimumHeight(ui.dp(7));
        row.addView(line, params);
        return row;
    }

    private void changePlacement(Runnable edit) {
        changePlacement(edit, 0);
    }

    /**
     * Standard path for structural workspace edits: close the top panel without its return action,
     * apply the edit, save, buzz and rebuild the page with the given slide. Routes are cleared
     * when the active tile changed, since they no longer describe how the user reached this page.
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

    /**
     * An already split tile is simply ungrouped; otherwise a page offers grouping with a new chat
     * or with any other chat in the workspace, and backing out reopens the window menu.
     */
    private void showSplit(Workspace.Chat current) {
        Workspace.Tile tile = workspace.containing(current);
        if (tile == null) return;
        if (tile.panes.size() == 2) {
            changePlacement(() -> workspace.unsplit(current));
            return;
        }
        LinearLayout group = panel("与另一段对话分组", false, true);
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

    /**
     * Arrange sheet using drags whose local state is a Workspace.Tile, distinct from chat drags.
     * Tapping a row moves the current tile to that row's index; long-pressing drags the row's tile
     * onto another row to reorder, or onto the history row to archive all of its panes.
     */
    private void showArrange(Workspace.Chat chat) {
        Workspace.Tile tile=workspace.containing(chat);
        if(tile==null) return;
        LinearLayout sheet=panel("移动与排序", true);
        sheet.addView(ui.text("长按对话，拖到目标位置。", 13, ui.muted));
        ui.space(sheet, 12);
        View history=preference("移入历史", "", "history", () -> changePlacement(() -> workspace.archive(chat)));
        history.setOnDragListener((v, event) -> { if(event.getAction()==DragEvent.ACTION_DROP&&event.getLocalState() instanceof Workspace.Tile source) changePlacement(() -> { for(Workspace.Chat moved:new ArrayList<>(source.panes)) workspace.archive(moved);}); return true;});
        settingsGroup(sheet, "", history);
        ArrayList<View> rows=new ArrayList<>();
        for(Workspace.Tile target:new ArrayList<>(workspace.tiles)) {
            View row=preference(target.focus.title, target==tile?"当前窗口":"", "chat", () -> changePlacement(() -> workspace.move(tile, workspace.tiles.indexOf(target))));
            row.setOnLongClickListener(source -> source.startDragAndDrop(ClipData.newPlainText("NyaLLM", ""), new View.DragShadowBuilder(source), target, 0));
            row.setOnDragListener((v, event) -> {
                if(event.getAction()==DragEvent.ACTION_DRAG_ENTERED) v.setAlpha(.65F);
                if(event.getAction()==DragEvent.ACTION_DRAG_EXITED||event.getAction()==DragEvent.ACTION_DRAG_ENDED) v.setAlpha(1F);
                if(event.getAction()==DragEvent.ACTION_DROP&&event.getLocalState() instanceof Workspace.Tile source) changePlacement(() -> workspace.move(source, workspace.tiles.indexOf(target)));
                return true;
            });
            rows.add(row);
        }
        if(!rows.isEmpty()) settingsGroup(sheet, "窗口顺序", rows.toArray(new View[0]));
    }

    private void showChatActions(Workspace.Chat chat, View anchor) {
        openActionMenu(anchor, 196, true, "管理对话",
            menuRow("重命名对话", "edit", ui.ink, () -> openFromMenu(() -> showRenameChat(chat), () -> showChatActions(chat, anchor))),
            menuRow("删除对话", "close", ui.danger, () -> openFromMenu(() -> confirm("删除这段对话？", chat.title, "删除", () -> {
                // The job is stopped and its scroll offset forgotten before the chat is deleted.
                stop(chat);
                scrollPositions.remove(chat.id);
                changePlacement(() -> workspace.delete(chat));
                refreshPanels();
            }), () -> showChatActions(chat, anchor)))
        );
    }

    /**
     * Trims the new name and refuses an empty one; customTitle keeps automatic titling from
     * overwriting it.
     */
    private void showRenameChat(Workspace.Chat chat) {
        LinearLayout sheet=panel("重命名对话", false, true);
        EditText title=field(formCard(sheet, ""), "名称", chat.title, "对话名称", true);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        sheet.addView(ui.button("保存名称", ui.primary, ui.primaryInk, () -> {
            String next=title.getText().toString().trim();
            if(next.isEmpty()){ title.setError("请输入对话名称"); return; }
            changePlacement(() -> { chat.title=next; chat.customTitle=true; });
            refreshPanels();
        }), ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Turning search on without any search key opens the search settings instead of enabling it.
     */
    private void toggleWeb(Workspace.Chat chat) {
        if(!chat.web&&!engine.config.hasSearchKey()){ showSearchSettings(); return; }
        chat.web=!chat.web;
        ChatPane pane=panes.get(chat.id);
        if(pane!=null) pane.refreshWeb();
        saveSoon();
    }

    /**
     * Search settings. Single-element arrays hold the provider and depth so the lambdas can change
     * them, and sync rebuilds the provider row, hint and options. Switching provider clears the
     * typed key because it belongs to the other service. Saving passes the key, or an empty key
     * with clear set to drop the stored one.
     */
    private void showSearchSettings() {
        LinearLayout sheet=panel("联网搜索", false, true);
        LinearLayout serviceCard=formCard(sheet, "服务商");
        final String[] provider={engine.config.searchProvider()};
        final String[] depth={engine.config.searchDepth()};
        EditText key=field(serviceCard, "搜索 API Key", "", "", true);
        key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        key.setTypeface(ui.font);
        final LinearLayout providerRow=ui.column();
        final LinearLayout optionRow=ui.column();
        serviceCard.addView(providerRow, 0);
        LinearLayout searchCard=formCard(sheet, "搜索参数");
        EditText count=numericField(searchCard, "结果数量（1 至 10）", engine.config.searchCount(), "5");
        searchCard.addView(optionRow);
        final Runnable[] sync=new Runnable[1];
        sync[0]=() -> {
            boolean tavily="tavily".equals(provider[0]);
            providerRow.removeAllViews();
            optionRow.removeAllViews();
            providerRow.addView(preference("搜索服务商", tavily?"Tavily":"DeepSeek", "globe", () -> openActionMenu(ui.lastAction, 224, true, "搜索服务商",
                menuRow("DeepSeek", "provider-deepseek", ui.ink, () -> { if(tavily) key.setText(""); provider[0]="deepseek"; sync[0].run();}),
                menuRow("Tavily", "globe", ui.ink, () -> { if(!tavily) key.setText(""); provider[0]="tavily"; sync[0].run();})
            )));
            key.setHint(engine.config.hasSearchKey(provider[0])?"已配置，留空保留":tavily?"填写 Tavily Key":"填写 DeepSeek Key");
            if(!tavily) optionRow.addView(ui.text("DeepSeek 可共用已保存的模型 Key。", 11, ui.muted));
            else optionRow.addView(ui.switchControl("深入搜索", "advanced".equals(depth[0]), value -> depth[0]=value?"advanced":"basic"));
        };
        sync[0].run();
        Consumer<Boolean> save=clear -> {
            try {
                // number accepts 0 to 10; an empty field gives 0, which is saved as the default of
                // 5 results.
                int value=number(count, 10);
                engine.config.saveSearch(provider[0], value==0?5:value, depth[0], clear?"":key.getText().toString(), clear);
                if(clear){ key.setText(""); sync[0].run(); toast("独立 Key 已清除"); }
                else { refreshPanels(); closePanel(); toast("搜索设置已保存");}
            } catch(Exception e){ toast(e.getMessage()); }
        };
        sheet.addView(ui.button("保存搜索设置", ui.primary, ui.primaryInk, () -> save.accept(false)), ui.lp(MATCH_PARENT, 44));
        ui.space(sheet, 8);
        sheet.addView(ui.button("清除独立搜索 Key", ui.tinted, ui.ink, () -> save.accept(true)), ui.lp(MATCH_PARENT, 42));
    }

    /**
     * Font rows rebuild the whole UI through applyAppearance; the size slider runs 0 to 6 and maps
     * to fontSize -2 to 4, resizing the preview live and rebuilding only when the thumb is
     * released.
     */
    private void showTypeSettings() {
        LinearLayout sheet=panel("字体和大小", false, true);
        String[] ids={"source", "system", "serif", "mono"};
        String[] names={"思源黑体 Medium", "系统字体", "衬线", "等宽"};
        ArrayList<View> fonts=new ArrayList<>();
        for(int i=0;i<ids.length;i++){
            final String id=ids[i];
            fonts.add(ui.actionRow(names[i], "", false, "skill", id.equals(workspace.font)?"check":null, ui.ink, () -> {
                if(!workspace.font.equals(id)){ workspace.font=id; applyAppearance(this::showTypeSettings); }
            }));
        }
        settingsGroup(sheet, "字体", fonts.toArray(new View[0]));
        LinearLayout sizeCard=formCard(sheet, "文字大小");
        TextView preview=ui.text("发消息，或继续一段对话。", 13, ui.ink);
        SeekBar size=slider("文字大小", 6, workspace.fontSize+2);
        sizeCard.addView(size, ui.lp(MATCH_PARENT, 47));
        sizeCard.addView(preview);
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags change the size; the preview follows immediately at 13 plus the
            // offset.
            public void onProgressChanged(SeekBar bar, int value, boolean user) { if(user){ workspace.fontSize=value-2; preview.setTextSize(13+workspace.fontSize); saveSoon(); }}
            public void onStartTrackingTouch(SeekBar bar) { }
            public void onStopTrackingTouch(SeekBar bar) { applyAppearance(() -> showTypeSettings()); }
        });
    }

    private SeekBar slider(String description, int maximum, int value) {
        SeekBar slider=new SeekBar(ui.context);
        slider.setMax(maximum);
        slider.setProgress(value);
        slider.setContentDescription(description);
        slider.setThumbTintList(ColorStateList.valueOf(ui.link));
        slider.setProgressTintList(ColorStateList.valueOf(ui.primary));
        return slider;
    }

    /**
     * Adds a sources button listing only links that WebSearch.publicLink accepts, then a metrics
     * footer. Speed uses output tokens when the service reported them, otherwise characters.
     * Example: 300 tokens in 6 seconds shows 50.0 per second. Without characters or a positive
     * duration no footer is drawn.
     */
    private void addReplyFooter(LinearLayout bubble, JSONObject event) {
        JSONArray sources=event.optJSONArray("sources");
        if(sources!=null&&sources.length()>0) bubble.addView(ui.button("查看 "+sources.length()+" 条搜索来源", ui.tinted, ui.link, () -> {
            LinearLayout sheet=panel("搜索来源", false, true);
            ArrayList<View> rows=new ArrayList<>();
            for(int i=0;i<sources.length();i++){
                JSONObject source=sources.optJSONObject(i);
                if(source==null||!WebSearch.publicLink(source.optString("url"))) continue;
                String url=source.optString("url");
                rows.add(ui.actionRow(source.optString("title", url), Uri.parse(url).getHost(), true, "search", "right", ui.ink, () -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch(ActivityNotFoundException e){ toast("找不到可打开链接的应用"); }
                }));
            }
            if(!rows.isEmpty()) settingsGroup(sheet, "", rows.toArray(new View[0]));
        }), ui.lp(MATCH_PARENT, 43));
        JSONObject metrics=event.optJSONObject("metrics");
        if(metrics==null) return;
        int tokens=metrics.optInt("output", -1), inputTokens=metrics.optInt("input", -1), chars=metrics.optInt("chars"); double seconds=metrics.optDouble("seconds", 0);
        if(chars<=0||seconds<=0) return;
        String speed=String.format(Locale.ROOT, "%.1f %s/秒", (tokens>=0?tokens:chars)/seconds, tokens>=0?"token":"字");
        String total=tokens>=0?"输出 "+tokens+" token":chars+" 字 · 服务未提供 token";
        if(inputTokens>=0) total="输入 "+inputTokens+" · "+total;
        View line=new View(this);
        line.setBackgroundColor(ui.line);
        bubble.addView(line, ui.lp(MATCH_PARENT, 1));
        ui.space(bubble, 7);
        TextView footer=ui.text(total+" · "+speed, 10, ui.muted);
        ui.pad(footer, 7, 5, 7, 5);
        ui.surface(footer, ui.tinted, 7, 0, 0);
        bubble.addView(footer, ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Effort slider plus one button per option; tapping a button moves the slider, whose listener
     * then updates the chat's effort and the label.
     */
    private void showEffort(Workspace.Chat chat) {
        LinearLayout sheet=panel("思考强度", false);
        ChatRequestOptions[] values=ChatRequestOptions.values();
        // One note per option, indexed by the option's ordinal in declaration order.
        String[] notes={"由模型选择", "适合短问答", "用于一般分析", "适合复杂任务"};
        int current=ChatRequestOptions.from(chat.effort).ordinal();
        SeekBar slider=slider("思考强度滑块", values.length-1, current);
        TextView label=ui.text(values[current].label+" · "+notes[current], 14, ui.ink);
        sheet.addView(label);
        sheet.addView(slider, ui.lp(MATCH_PARENT, 50));
        LinearLayout row=ui.row();
        for(int i=0;i<values.length;i++) {
            final int index=i;
            row.addView(ui.button(values[i].label, 0, ui.link, () -> {
                slider.setProgress(index);
                chat.effort=values[index].id;
                saveSoon();
            }), ui.weight(true));
        }
        sheet.addView(row);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int index, boolean user){
                chat.effort=values[index].id;
                label.setText(values[index].label+" · "+notes[index]);
                saveSoon();
            }
            public void onStartTrackingTouch(SeekBar bar){}
            public void onStopTrackingTouch(SeekBar bar){ saveSoon(); }
        });
        ui.space(sheet, 10);
        sheet.addView(ui.button("完成", ui.primary, ui.primaryInk, () -> closePanel(false)), ui.lp(MATCH_PARENT, 44));
    }

    /**
     * Attachment menu: image or file pickers, plus pasting the clipboard's first item into the
     * composer as text.
     */
    private void showAttachmentOptions(Workspace.Chat chat, View anchor) {
        openActionMenu(anchor, 218, false, "添加附件",
            menuRow("图片", "image", ui.ink, () -> pickAttachments(chat, true)),
            menuRow("文件", "paperclip", ui.ink, () -> pickAttachments(chat, false)),
            menuDivider(),
            menuRow("粘贴到输入框", "copy", ui.ink, () -> {
                ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData data=clipboard.getPrimaryClip();
                ChatPane pane=panes.get(chat.id);
                if(pane==null) return;
                if(data!=null&&data.getItemCount()>0) pane.input.append(data.getItemAt(0).coerceToText(this));
                else toast("剪贴板没有可粘贴的内容");
            })
        );
    }

    /**
     * Refuses while an import for this chat is running or once the draft holds MAX_FILES files;
     * pickerChat remembers which chat the picked files belong to.
     */
    private void pickAttachments(Workspace.Chat chat, boolean images) {
        if(readingFiles.contains(chat.id)){ toast("正在读取附件"); return; }
        if(chat.files.length()>=AttachmentStore.MAX_FILES){ toast("一条消息最多添加 6 个附件"); return; }
        pickerChat=chat.id;
        Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType(images?"image/*":"*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        hideKeyboard();
        try { startActivityForResult(picker, images?PICK_IMAGE:PICK_DOCUMENT); }
        catch(ActivityNotFoundException e){ pickerChat=null; toast("系统文件选择器不可用"); }
    }

    /**
     * Collects up to MAX_FILES distinct URIs from the clip data plus the single data URI, imports
     * them on a worker thread, then on the UI thread adds them to the draft within the per-message
     * count and byte limits. If the activity is destroyed, or the chat was deleted or replaced
     * meanwhile, every imported file is discarded. readingFiles blocks another import for the same
     * chat until this finishes.
     */
    private void readAttachmentResult(String chatId, Intent data) {
        Workspace.Chat chat = workspace.chats.get(chatId);
        if (chat == null || !readingFiles.add(chatId)) return;
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null)
            for (int index = 0; index < Math.min(clip.getItemCount(), AttachmentStore.MAX_FILES); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        if (data.getData() != null && !uris.contains(data.getData())) uris.add(data.getData());
        new Thread(() -> {
            ArrayList<JSONObject> imported = new ArrayList<>();
            String error = "";
            for (Uri uri : uris)
                try {
                    imported.add(engine.attachments.importFile(uri));
                } catch (Exception exception) {
                    // Only the last failure's message is kept and shown; files imported before or
                    // after it are still added.
                    error = exception.getMessage() == null ? "无法读取此附件。" : exception.getMessage();
                }
            String message = error;
            runOnUiThread(() -> {
                readingFiles.remove(chatId);
                if (isDestroyed() || workspace.chats.get(chatId) != chat) {
                    for (JSONObject attachment : imported)
                        engine.attachments.discard(attachment.optString("id"));
                    return;
                }
                boolean skipped = false;
                long total = 0;
                for (int index = 0; index < chat.files.length(); index++) {
                    JSONObject current = chat.files.optJSONObject(index);
                    if (current != null) total += current.optLong("size");
                }
                for (JSONObject attachment : imported) {
                    long size = attachment.optLong("size");
                    // At most 6 files and 12 MB in total per message.
                    if (chat.files.length() >= AttachmentStore.MAX_FILES || total + size > AttachmentStore.MAX_TURN_BYTES) {
                        engine.attachments.discard(attachment.optString("id"));
                        skipped = true;
                        continue;
                    }
                    chat.files.put(attachment);
                    total += size;
                }
                if (!message.isEmpty()) toast(message);
                else if (skipped) toast("单条消息最多 6 个附件，合计最多 12 MB");
                ChatPane pane = panes.get(chatId);
                if (pane != null) pane.refreshDraftFiles();
                save();
            });
        }, "nya-attachment").start();
    }

    /**
     * Card for a file: a thumbnail for an available image, a glyph otherwise, and a name that gets
     * less room when a remove button is present. Tapping opens the attachment page.
     */
    private View attachmentCard(JSONObject attachment, Runnable remove) {
        LinearLayout card = ui.row();
        ui.pad(card, 7, 2, 3, 2);
        ui.surface(card, ui.surface, NyaStyle.CONTROL, ui.line, 0);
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
            try {
                view.setImageBitmap(engine.attachments.preview(attachment, ui.dp(35f)));
            } catch (Exception ignored) {
            }
            preview.setClipToOutline(true);
            preview.addView(view, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
        }
        card.addView(preview, ui.lp(30, 30));
        String name = attachment.optString("name", "附件");
        TextView label = ui.text(name, 11, ui.ink);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxWidth(ui.dp(remove == null ? 210f : 132f));
        ui.pad(label, 7, 2, 6, 2);
        card.addView(label, remove == null ? ui.weight(true) : ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        ui.bind(card, () -> showAttachment(attachment));
        if (remove != null)
            card.addView(ui.icon("close", "移除 " + name, false, remove), ui.lp(36, 42));
        return card;
    }

    /**
     * Attachment page: a save button and the size, then a preview built on a worker thread (image
     * at 650, first PDF page, or up to 12000 characters of text). Results arriving after the page
     * closed are dropped, and the bitmap is recycled.
     */
    private void showAttachment(JSONObject attachment) {
        LinearLayout content = panel(attachment.optString("name", "附件"), false, true);
        if (engine.attachments.available(attachment)) {
            content.addView(
                    ui.button("保存文件", ui.primary, ui.primaryInk, () -> exportArtifact(attachment)),
                    ui.lp(MATCH_PARENT, 44));
            ui.space(content, 11);
        }
        long size = attachment.optLong("size");
        LinearLayout info = formCard(content, "");
        info.addView(ui.text(Formatter.formatShortFileSize(this, size), 12, ui.muted));
        ui.space(info, 10);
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
                                    if (bitmap == null) throw new IOException("无法预览此文件");
                                    runOnUiThread(
                                            () -> {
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
                                                ui.surface(image, ui.tinted, NyaStyle.CONTROL, ui.line, 0);
                                                image.setClipToOutline(true);
                                                info.addView(
                                                        image,
                                                        ui.lp(MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                            });
                                } else {
                                    String text = engine.attachments.textPreview(attachment);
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

    /**
     * Imports the picked file on a worker thread, discarding it unless it is an image. On success
     * the new id replaces the old wallpaper, whose stored file is discarded, and applyAppearance
     * rebuilds with the palette page reopened.
     */
    private void setWallpaper(Uri uri) {
        new Thread(
                        () -> {
                            try {
                                JSONObject attachment = engine.attachments.importFile(uri);
                                if (!"image".equals(attachment.optString("kind"))) {
                                    engine.attachments.discard(attachment.optString("id"));
                                    throw new IOException("请选择图片文件。");
                                }
                                runOnUiThread(
                                        () -> {
                                            if (isFinishing() || isDestroyed()) {
                                                engine.attachments.discard(
                                                        attachment.optString("id"));
                                                return;
                                            }
                                            String old = workspace.wallpaperId;
                                            workspace.wallpaperId = attachment.optString("id");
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
        // picker returns with EXPORT_ARTIFACT.
        exportArtifactId = artifact.optString("id");
        Intent intent =
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType(artifact.optString("mime", "application/octet-stream"))
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(
                                Intent.EXTRA_TITLE,
                                artifact.optString("name", "NyaLLM"));
        // With no document-creation handler the pending id is cleared so a later result cannot
        // reuse it.
        try {
            startActivityForResult(intent, EXPORT_ARTIFACT);
        } catch (ActivityNotFoundException ignored) {
            exportArtifactId = "";
            toast("没有可用的文件保存器。");
        }
    }

    /**
     * Takes and clears the pending id, ignores ids that AttachmentStore.validId rejects, and
     * copies the stored bytes to the chosen document on a worker thread.
     */
    private void saveArtifact(Uri uri) {
        String id = exportArtifactId;
        exportArtifactId = "";
        if (!AttachmentStore.validId(id)) return;
        new Thread(
                        () -> {
                            try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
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

    /**
     * Tools menu for the chat. Entries that open a page go through openFromMenu so backing out
     * reopens this menu; the local tools toggle changes in place and refreshes the tool labels.
     */
    private void showQuick(Workspace.Chat chat, View anchor) {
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

    /**
     * Settings hub. Only the connection group is redrawn by refresh, so the provider label and
     * search state update after saving elsewhere.
     */
    private void showSettings() {
        LinearLayout container = panel("设置", false, true);
        LinearLayout groups = ui.column();
        container.addView(groups, ui.lp(MATCH_PARENT, WRAP_CONTENT));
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
        TextView version = ui.text("NyaLLM " + VERSION, 11, ui.muted);
        ui.pad(version, 10, 6, 0, 8);
        container.addView(version);
    }

    /**
     * Card of rows separated by 1dp lines inset 42dp, lining up with the text after each row's
     * icon; a non-empty title adds a section heading.
     */
    private void settingsGroup(LinearLayout parent, String title, View... rows) {
        if (!title.isEmpty()) section(parent, title);
        LinearLayout group = ui.column();
        group.setClipToOutline(true);
        ui.surface(group, ui.surface, NyaStyle.CARD, ui.line, 2);
        for (int index = 0; index < rows.length; index++) {
            if (index > 0) {
                View divider = new View(this);
                divider.setBackgroundColor(ui.line);
                LinearLayout.LayoutParams dividerParams = ui.lp(MATCH_PARENT, 1);
                dividerParams.leftMargin = ui.dp(42f);
                group.addView(divider, dividerParams);
            }
            group.addView(rows[index], ui.lp(MATCH_PARENT, WRAP_CONTENT));
        }
        parent.addView(group, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        ui.space(parent, 15);
    }

    /**
     * Padded card that callers fill with labelled fields; a non-empty title adds a section
     * heading.
     */
    private LinearLayout formCard(LinearLayout parent, String title) {
        if (!title.isEmpty()) section(parent, title);
        LinearLayout form = ui.column();
        ui.pad(form, 12, 11, 12, 10);
        ui.surface(form, ui.surface, NyaStyle.CARD, ui.line, 2);
        parent.addView(form, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        ui.space(parent, 14);
        return form;
    }

    private View preference(String title, String value, String icon, Runnable action) {
        return ui.actionRow(title, value, false, icon, "right", ui.ink, action);
    }

    /**
     * Appearance page. Theme, wallpaper palette and motion rebuild the whole UI through
     * applyAppearance; blur, shadows and haptics are patched in place and saved with the debounce.
     */
    private void showAppearance() {
        LinearLayout container = panel("外观与交互", false, true);

        settingsGroup(
                container,
                "外观",
                preference("字体和大小", "", "skill", this::showTypeSettings),
                preference("配色与背景", paletteLabel(), "palette", this::showPalette));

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
                            workspace.palette = on ? "wallpaper" : "plain";
                            applyAppearance(null);
                        }),
                ui.switchControl(
                        "浮层与聊天边缘模糊",
                        workspace.blur,
                        on -> {
                            workspace.blur = on;
                            updateBackdrop();
                            stageWindow.invalidate();
                            saveSoon();
                        }),
                ui.switchControl(
                        "交互阴影",
                        workspace.shadows,
                        on -> {
                            workspace.shadows = on;
                            // Walks the whole tree so every view picks up the new shadow setting
                            // without a rebuild.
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
                            workspace.haptic = on;
                            saveSoon();
                        }));
    }

    /**
     * Unknown preset ids fall back to the default label.
     */
    private String paletteLabel() {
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

    /**
     * Palette page: presets, custom accent and background colours, and choosing or removing a chat
     * wallpaper.
     */
    private void showPalette() {
        LinearLayout container = panel("配色与背景", false, true);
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
                            () -> applyThemePreset(preset)));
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
                                () -> applyPaletteColors(accent, background)),
                ui.lp(MATCH_PARENT, 43));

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
                                        PICK_WALLPAPER)));
        if (!workspace.wallpaperId.isEmpty()) {
            wallpaperRows.add(
                    preference(
                            "移除背景图片",
                            "",
                            "trash",
                            this::removeWallpaper));
        }
        settingsGroup(container, "聊天背景", wallpaperRows.toArray(new View[0]));
    }

    /**
     * Choosing a preset clears the custom colours so the preset's own colours apply.
     */
    private void applyThemePreset(String themePreset) {
        workspace.themePreset = themePreset;
        workspace.accent = "";
        workspace.background = "";
        applyAppearance(this::showPalette);
    }

    // Accepts empty values or #RRGGBB colors for the accent and background.
    private void applyPaletteColors(EditText accent, EditText background) {
        String mainColor = accent.getText().toString().trim();
        String backgroundColor = background.getText().toString().trim();
        // A non-empty value that Workspace.color turns into an empty string is rejected; empty
        // fields are allowed and stored as empty.
        if ((!mainColor.isEmpty() && Workspace.color(mainColor).isEmpty())
                || (!backgroundColor.isEmpty() && Workspace.color(backgroundColor).isEmpty())) {
            toast("颜色请使用 #RRGGBB 格式"); return;
        }
        workspace.accent = mainColor; workspace.background = backgroundColor;
        hideKeyboard(); applyAppearance(this::showPalette);
    }

    /**
     * Clears the id before discarding the old file, then rebuilds with the palette page reopened.
     */
    private void removeWallpaper() {
        String previous = workspace.wallpaperId;
        workspace.wallpaperId = ""; engine.attachments.discard(previous);
        applyAppearance(this::showPalette);
    }

    // Rebuilds the screens with the new appearance and restores each open panel's scroll offset.
    private void applyAppearance(Runnable afterApply) {
        // Offsets are collected from the bottom layer up. The rebuild reopens history, settings
        // and appearance in that order plus the caller's page, so a stack opened that way gets
        // each offset back index by index.
        ArrayList<Integer> offsets = new ArrayList<>();
        for (Iterator<PanelLayer> panelIterator = panels.descendingIterator(); panelIterator.hasNext(); ) {
            PanelLayer panel = panelIterator.next();
            offsets.add(panel.scroll == null ? 0 : panel.scroll.getScrollY());
        }
        save();
        // Set for the whole rebuild so reopened panels skip their opening animation; finally
        // clears it even if a step throws.
        liveAppearance = true;
        try {
            build(); showHistory(); showSettings(); showAppearance();
            if (afterApply != null) afterApply.run();
            int index = 0;
            for (Iterator<PanelLayer> panelIterator = panels.descendingIterator();
                 panelIterator.hasNext() && index < offsets.size(); index++) {
                PanelLayer panel = panelIterator.next();
                int offset = offsets.get(index);
                // Posted because the reopened content has not been laid out yet, and scrolling
                // earlier would be clamped to 0.
                if (offset > 0 && panel.scroll != null) panel.scroll.post(() -> panel.scroll.scrollTo(0, offset));
            }
        } finally { liveAppearance = false; }
    }

    /**
     * Chooses between the stage layout (rail and split windows) and the carousel, which wraps
     * swipes around the tile list.
     */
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

    /**
     * Switching layout leaves solo mode and the focused stage, then rebuilds the page.
     */
    private void setWindowMode(String mode) {
        workspace.windowMode = mode; soloPane = "";
        focusedStage = false; closePanel(false);
        save(); showPage(0);
    }

    /**
     * Memory page: the two switches and the memory text are stored in the workspace; the text is
     * limited to 4000 characters and saved with the debounce on each edit.
     */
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
                () -> openWeb(url.getText().toString().trim())), ui.lp(MATCH_PARENT, 44));
        LinearLayout sshGroup = formCard(page, "SSH");
        EditText ssh = field(sshGroup, "SSH 地址", "", "user@host:22", true);
        sshGroup.addView(ui.button("打开 SSH 客户端", ui.tinted, ui.ink, () -> {
            String value = ssh.getText().toString().trim();
            try {
                URI uri = new URI(value.startsWith("ssh://") ? value : "ssh://" + value);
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
        }), ui.lp(MATCH_PARENT, 44));
        LinearLayout tools = formCard(page, "本地工具");
        tools.addView(ui.text("对话工具可创建文档、表格和 PNG 图表。配置 Tavily 后，可确认授权模型读取公开网页。",
                13, ui.muted));
    }

    /**
     * Only addresses WebSearch.publicLink accepts are opened.
     */
    private void openWeb(String value) {
        if (!WebSearch.publicLink(value)) { toast("请填写有效的网页地址。"); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (ActivityNotFoundException missing) { toast("当前设备没有可打开链接的浏览器。"); }
    }


    /**
     * Re-renders every visible pane from scratch after an activity-display setting changes,
     * keeping scroll offsets.
     */
    private void refreshChatRows() {
        rememberScroll();
        for (ChatPane pane : panes.values()) pane.renderMessages(true);
    }

    /**
     * Switches take effect and save at once; the system prompt, step limit and phone options are
     * only stored when the save button is pressed. An empty step field saves 12.
     */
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
        boolean[] phoneOptions = {config.optBoolean("confirmEach", true),
                config.optBoolean("vision", false)};
        settingsGroup(page, "手机任务",
                ui.switchControl("执行每个动作前确认", phoneOptions[0], value -> phoneOptions[0] = value),
                ui.switchControl("允许发送屏幕截图", phoneOptions[1], value -> phoneOptions[1] = value));
        page.addView(ui.button("保存生成设置", ui.primary, ui.primaryInk, () -> {
            try {
                int maxSteps = steps.length() == 0 ? 12 : Integer.parseInt(steps.getText().toString());
                engine.config.saveExecution(
                        prompt.getText().toString(), maxSteps, phoneOptions[0], phoneOptions[1]);
                readConfig(); closePanel();
            } catch (NumberFormatException invalid) { toast("请输入有效步数"); }
        }), ui.lp(MATCH_PARENT, 44));
    }

    /**
     * Backup export and import, plus clearing everything: jobs, chats, tiles, history, minimized
     * chats, routes and scroll offsets. The empty changePlacement then rebuilds, and showPage
     * creates a fresh chat because no tile is active.
     */
    private void showDataSettings() {
        LinearLayout page = panel("数据控制", false, true);
        settingsGroup(page, "对话备份",
                preference("导出备份", "ZIP", "copy", this::exportBackup),
                preference("导入备份", "ZIP / JSON", "add", this::importBackup));
        page.addView(ui.button("清空对话", ui.surface, ui.danger, () -> confirm(
                "清空所有对话？", "所有窗口、历史和草稿将从本机删除。", "清空对话", () -> {
                    engine.clearJobs(); workspace.chats.clear(); workspace.tiles.clear();
                    workspace.history.clear(); workspace.minimized.clear();
                    workspace.active = null; scrollPositions.clear(); pageRoutes.clear();
                    changePlacement(() -> { });
                })), ui.lp(MATCH_PARENT, 46));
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

        /**
         * One help card: heading and body inside a settings group.
         */
        private void helpText(LinearLayout page, String heading, String body) {
        LinearLayout card = ui.column(); ui.pad(card, 14, 12, 14, 12);
        card.addView(ui.text(heading, 14, ui.ink)); ui.space(card, 5);
        card.addView(ui.text(body, 12, ui.muted));
        settingsGroup(page, "", card);
    }

    /**
     * Sets the style's shadow flag, then refreshes this view and each descendant recursively.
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

    /**
     * Label, input and spacing added to the given column; the label doubles as the input's content
     * description.
     */
    private EditText field(LinearLayout page, String label, String value, String hint,
            boolean single) {
        page.addView(ui.text(label, 12, ui.muted)); ui.space(page, 6);
        EditText input = ui.input(value, hint, single); input.setContentDescription(label);
        page.addView(input, ui.lp(MATCH_PARENT, WRAP_CONTENT)); ui.space(page, 13); return input;
    }


    /**
     * Lists only providers whose saved profile is ready, using the same test as connected; with
     * none ready the provider list opens instead. Choosing a profile saves and activates it, then
     * refreshes every pane's model label.
     */
    private void showModelSwitcher(View anchor) {
        readConfig(); ArrayList<JSONObject> ready = new ArrayList<>();
        for (ProviderPreset preset : ProviderPreset.values()) {
            try {
                JSONObject profile = engine.config.forProvider(preset);
                if (!profile.optString("model").isEmpty()
                        && !profile.optString("baseUrl").isEmpty()
                        && (profile.optBoolean("hasKey") || profile.optBoolean("hasHeaders")
                        || !preset.needsKey())) ready.add(profile);
            } catch (Exception unused) { }
        }
        if (ready.isEmpty()) { showModel(); return; }
        ArrayList<View> rows = new ArrayList<>();
        String current = config.optString("provider");
        for (JSONObject profile : ready) {
            ProviderPreset preset = ProviderPreset.find(profile.optString("provider"));
            String title = profile.optString("modelLabel");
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

    /**
     * Provider list marking each preset in use or configured (has a key or headers, or needs no
     * key and has a model); refresh rebuilds it after a profile is saved.
     */
    private void showModel() {
        readConfig(); LinearLayout page = panel("模型服务商", false, true);
        Runnable content = () -> {
            page.removeAllViews();
        ArrayList<View> rows = new ArrayList<>();
        for (ProviderPreset preset : ProviderPreset.values()) {
            String detail = "";
            try {
                JSONObject profile = engine.config.forProvider(preset);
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
        panels.peek().refresh = content; content.run();
    }

    /**
     * Provider editor. Edits stay local until saved: key clearing, pending custom headers tied to
     * the address they were entered for, stream and reasoning options, and the fetched model list
     * tied to the address it came from. Editing the address re-evaluates whether pending headers
     * and the cached list still apply. Closing the layer cancels an in-flight probe.
     */
    private void showProvider(ProviderPreset preset) {
        JSONObject p;
        try { p = engine.config.forProvider(preset); }
        catch (Exception e) { toast("无法读取服务商配置"); return; }
        LinearLayout root = panel(preset.label, false, true);
        PanelLayer providerLayer = panels.peek();
        LinearLayout connection = formCard(root, "连接");
        // Presets with an editable address get a URL field; otherwise the fixed address is shown
        // as selectable text and currentAddress always returns it.
        EditText url = preset.editableAddress()
                ? field(connection, "API 地址", p.optString("baseUrl"),
                preset == ProviderPreset.OLLAMA ? "http://127.0.0.1:11434" : "https://example.com/v1", true) : null;
        if (url != null) { url.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT); url.setTypeface(ui.font); }
        else {
            TextView fixed = ui.text(p.optString("baseUrl"), 11, ui.muted);
            fixed.setTextIsSelectable(true);
            ui.pad(fixed, 1, 0, 0, 7);
            connection.addView(fixed);
        }
        EditText key = field(connection, "API Key", "", p.optBoolean("hasKey") ? "已保存，留空保留" : preset.needsKey() ? "填写 API Key" : "选填", true);
        key.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        key.setTypeface(ui.font);
        final boolean[] clearKey = {false};
        final boolean[] clearHeaders = {false};
        final String[] pendingHeaders = {""};
        final String[] pendingHeaderUrl = {""};
        // Address the cached model list belongs to; updated after a successful fetch.
        final String[] modelListAddress = {p.optString("baseUrl")};
        if (p.optBoolean("hasKey"))
            connection.addView(ui.switchControl("清除已保存的 Key", false, v -> clearKey[0] = v));
        // Addresses are compared after ModelConfig.normalize, so cosmetic edits to the URL still
        // match the saved one.
        String originalAddress = ModelConfig.normalize(preset, p.optString("baseUrl"));
        Supplier<String> currentAddress = () -> url == null ? originalAddress
                : ModelConfig.normalize(preset, url.getText().toString());
        LinearLayout headerHost = ui.column();
        connection.addView(headerHost);
        String[] renderedHeaderState = {null};
        Runnable[] refreshHeaderRow = new Runnable[1];
        // Recomputes the header row's state (pending clear, pending save, already stored for the
        // unchanged address, or none) and rebuilds the row only when that state text changed, so
        // typing in the URL does not rebuild it on every keystroke.
        refreshHeaderRow[0] = () -> {
            String address = currentAddress.get();
            // Pending header edits only apply to the address they were entered for.
            boolean pendingForCurrent = address.equals(pendingHeaderUrl[0]);
            String state = pendingForCurrent && clearHeaders[0] ? "待清除"
                    : pendingForCurrent && !pendingHeaders[0].isEmpty() ? "待保存"
                    : address.equals(originalAddress) && p.optBoolean("hasHeaders") ? "已填写" : "";
            if (state.equals(renderedHeaderState[0])) return;
            renderedHeaderState[0] = state;
            headerHost.removeAllViews();
            headerHost.addView(preference("自定义请求头", state, "settings", () -> {
                try {
                    String sheetAddress = currentAddress.get(); String existing = sheetAddress.equals(pendingHeaderUrl[0])
                            ? pendingHeaders[0] : sheetAddress.equals(originalAddress) ? engine.config.headersFor(preset) : "";
                    LinearLayout sheet = panel("自定义请求头", false, true);
                    LinearLayout card = formCard(sheet, "");
                    EditText text = field(card, "请求头", existing, "X-API-Key: …", false);
                    text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    text.setTypeface(Typeface.MONOSPACE);
                    text.setMinLines(4);
                    card.addView(ui.text("每行一个请求头，例如 X-API-Key: 值。留空并应用可清除。", 11, ui.muted));
                    sheet.addView(ui.button("应用请求头", ui.primary, ui.primaryInk, () -> {
                        try {
                            String value = text.getText().toString().trim();
                            // Parsing here only validates; a parse failure shows its message and
                            // the sheet stays open.
                            ModelHttpClient.parseHeaders(value);
                            // An empty value is kept as a pending clear for this address rather
                            // than as empty headers.
                            pendingHeaders[0] = value; pendingHeaderUrl[0] = sheetAddress; clearHeaders[0] = value.isEmpty();
                            refreshHeaderRow[0].run(); closePanel();
                        } catch (Exception e) { toast(e.getMessage()); }
                    }), ui.lp(MATCH_PARENT, 44));
                } catch (Exception e) { toast("无法打开请求头"); }
            }), ui.lp(MATCH_PARENT, WRAP_CONTENT));
        };
        refreshHeaderRow[0].run();
        if (url != null) url.addTextChangedListener(new Watcher() { @Override public void afterTextChanged(Editable s) { refreshHeaderRow[0].run(); } });

        LinearLayout model = formCard(root, "模型");
        EditText modelId = field(model, "模型 ID", p.optString("model"), "填模型 ID 或从列表选择", true);
        EditText label = field(model, "显示名称", p.optString("modelLabel"), "留空时显示模型 ID", true);
        LinearLayout fetchPanel = ui.column();
        model.addView(fetchPanel, ui.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout output = formCard(root, "输出");
        EditText context = numericField(output, "上下文预算（Token）", p.optInt("maxContext"), "留空使用默认，按本机估算裁剪");
        EditText maxOutput = numericField(output, "输出上限（Token）", p.optInt("maxOutput"), "留空使用服务商默认值");
        final boolean[] stream = {p.optBoolean("stream", true)};
        output.addView(ui.switchControl("流式输出", stream[0], v -> stream[0] = v), ui.lp(MATCH_PARENT, WRAP_CONTENT));
        final String[] reasoningPreference = {p.optString("reasoningView", "auto")};
        // Which reasoning displays each preset can return; the summary and trace options are
        // offered only where supported.
        boolean supportsSummary = preset == ProviderPreset.OPENAI || preset == ProviderPreset.GEMINI
                || preset == ProviderPreset.CUSTOM;
        boolean supportsTrace = preset != ProviderPreset.OPENAI && preset != ProviderPreset.GEMINI;
        LinearLayout thinkingRow = ui.column();
        output.addView(thinkingRow);
        Runnable[] refreshThinking = new Runnable[1];
        // Redraws the reasoning-display row from the current choice; each option in the sub-page
        // stores its value, redraws and closes.
        refreshThinking[0] = () -> {
            thinkingRow.removeAllViews();
            String selectedName = "summary".equals(reasoningPreference[0]) ? "思考概括"
                    : "trace".equals(reasoningPreference[0]) ? "思考链"
                    : "auto".equals(reasoningPreference[0]) ? "自动显示" : "隐藏";
            thinkingRow.addView(preference("思考显示", selectedName, "skill", () -> {
                LinearLayout page = panel("思考显示", false, true);
                page.addView(ui.text("只展示接口实际返回的内容。工具调用仍按原权限确认。", 12, ui.muted));
                ui.space(page, 10);
                ArrayList<View> rows = new ArrayList<>();
                rows.add(preference("自动显示", "", "thought", () -> {
                    reasoningPreference[0] = "auto"; refreshThinking[0].run(); closePanel();
                }));
                rows.add(preference("隐藏", "", "close", () -> { reasoningPreference[0] = "off"; refreshThinking[0].run(); closePanel(); }));
                if (supportsSummary) rows.add(preference("思考概括", "", "skill", () -> {
                    reasoningPreference[0] = "summary"; refreshThinking[0].run(); closePanel();
                }));
                if (supportsTrace) rows.add(preference("思考链", "", "skill", () -> {
                    reasoningPreference[0] = "trace"; refreshThinking[0].run(); closePanel();
                }));
                settingsGroup(page, "", rows.toArray(new View[0]));
            }), ui.lp(MATCH_PARENT, WRAP_CONTENT));
        };
        refreshThinking[0].run();
        // Last fetched model list, valid only for modelListAddress.
        JSONArray[] models = {p.optJSONArray("models") == null ? new JSONArray() : p.optJSONArray("models")};
        TextView feedback = ui.text("", 11, ui.muted);
        AgentEngine.ProfileRequest[] request = {null};
        providerLayer.onClosed = () -> { if (request[0] != null) request[0].cancel(); };
        Callable<JSONObject> values = new ProviderValues(currentAddress,
                pendingHeaderUrl, preset, modelId, label, key, clearKey, pendingHeaders, clearHeaders);
        Callable<JSONObject> profile = new ProviderProfile(this, values,
                context, maxOutput, stream, reasoningPreference, currentAddress, modelListAddress, models);
        // The list button shows the fetched models only when they belong to the current address;
        // otherwise it falls back to the preset's built-in catalogue, or asks the user to fetch
        // first.
        TextView fetch = ui.button("模型列表 " + models[0].length(), ui.tinted, ui.ink, () -> {
            if (!currentAddress.get().equals(modelListAddress[0]) || models[0].length() == 0) {
                if (preset.catalog.length > 0) showModelPicker(new JSONArray(Arrays.asList(preset.catalog)),
                        "文档预设 · 可用性以账号为准", selected -> modelId.setText(selected));
                else toast("先拉取此地址的模型列表，也可以手动填写模型 ID。");
                return;
            }
            showModelPicker(models[0], selected -> modelId.setText(selected));
        });
        // refresh true fetches models using only the connection values; false tests the full
        // profile. A new request cancels the previous one, and the callback ignores results from a
        // replaced request, a closed panel or an address changed since. A note with no list is a
        // failure; a note with a list shows the picker with that note.
        Consumer<Boolean> probeRemote = refresh -> {
            try {
                JSONObject next = refresh ? values.call() : profile.call();
                feedback.setText(refresh ? "正在拉取模型…" : "正在测试连接…");
                if (request[0] != null) request[0].cancel();
                AgentEngine.ProfileRequest[] holder = new AgentEngine.ProfileRequest[1];
                holder[0] = engine.inspect(next, refresh, (list, note) -> main.post(() -> {
                    // Ignore results from superseded requests or a closed panel.
                    if (request[0] != holder[0] || !panels.contains(providerLayer)) return;
                    request[0] = null;
                    if (note != null && list == null) { feedback.setText(note); return; }
                    if (!refresh) { feedback.setText("模型连接成功"); return; }
                    if (!currentAddress.get().equals(next.optString("baseUrl")))
                    { feedback.setText("地址已更改，请重新拉取。"); return; }
                    if (note != null) { feedback.setText(note); if (panels.peek() == providerLayer) showModelPicker(list, note, selected -> modelId.setText(selected)); return; }
                    modelListAddress[0] = next.optString("baseUrl");
                    models[0] = list; fetch.setText("模型列表 " + list.length()); feedback.setText(list.length() == 0 ? "服务商返回空列表，可手动填模型 ID"
                            : "已拉取 " + list.length() + " 个模型");
                    if (currentAddress.get().equals(modelListAddress[0]) && list.length() > 0 && panels.peek() == providerLayer) showModelPicker(list, selected -> modelId.setText(selected));
                }));
                request[0] = holder[0];
            } catch (Exception e) { feedback.setText(e.getMessage()); }
        };
        LinearLayout actions = ui.row();
        actions.addView(ui.button("拉取模型", ui.tinted, ui.ink, () -> probeRemote.accept(true)), ui.weight(true));
        ui.spaceHorizontal(actions, 8);
        actions.addView(fetch, ui.weight(true));
        fetchPanel.addView(actions, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        TextView test = ui.button("测试连接", ui.surface, ui.link, () -> probeRemote.accept(false));
        test.setBackground(ui.states(ui.surface, ui.tinted, NyaStyle.CONTROL, ui.line));
        fetchPanel.addView(feedback, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        root.addView(test, ui.lp(MATCH_PARENT, 44));
        LinearLayout save = ui.row();
        ui.pad(save, 5, 5, 5, 5); ui.surface(save, ui.surface, NyaStyle.CARD, ui.line, 4);
        // Saves the full profile, activating it when asked, then refreshes config, pane labels and
        // open panels; errors show both inline and as a toast.
        Consumer<Boolean> saveProfile = activate -> {
            try { engine.config.saveProfile(profile.call(), activate); readConfig(); refreshConnectionLabels(); refreshPanels(); closePanel();
            toast(activate ? "已切换模型" : "配置已保存"); }
            catch (Exception e) { feedback.setText(e.getMessage()); toast(e.getMessage()); }
        };
        save.addView(ui.button("保存", ui.tinted, ui.ink, () -> saveProfile.accept(false)), ui.weight(true));
        ui.spaceHorizontal(save, 8);
        save.addView(ui.button("保存并使用", ui.primary, ui.primaryInk, () -> saveProfile.accept(true)), ui.weight(true));
        providerLayer.shell.addView(save, ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Connection fields of the editor as JSON. Pending headers and the clear flag are sent only
     * when they were entered for the current address, otherwise empty and false.
     */
    static JSONObject providerValues(Supplier<String> currentAddress, String[] pendingHeaderUrl,
            ProviderPreset preset, EditText modelId, EditText label, EditText key, boolean[] clearKey,
            String[] pendingHeaders, boolean[] clearHeaders) throws Exception {
        String address = currentAddress.get();
        boolean carryHeaders = address.equals(pendingHeaderUrl[0]);
        return new JSONObject().put("provider", preset.id).put("baseUrl", address).put("model", modelId.getText().toString())
                .put("modelLabel", label.getText().toString()).put("apiKey", key.getText().toString()).put("clearKey", clearKey[0])
                .put("headers", carryHeaders ? pendingHeaders[0] : "")
                .put("clearHeaders", carryHeaders && clearHeaders[0]);
    }

    /**
     * Adds output settings to the connection values. Context may be 0 to 2,097,152 and output 0 to
     * 384,000, with 0 meaning default. A set context must exceed the output limit: context 8000
     * with output 8000 is rejected, context 0 with output 8000 is allowed. The fetched list is
     * attached only when it belongs to this address.
     */
    JSONObject providerProfile(Callable<JSONObject> values,
            EditText context, EditText maxOutput, boolean[] stream, String[] reasoningPreference,
            Supplier<String> currentAddress, String[] modelListAddress, JSONArray[] models) throws Exception {
        JSONObject next = values.call().put("maxContext", number(context, 2_097_152))
                .put("maxOutput", number(maxOutput, 384_000)).put("stream", stream[0]).put("reasoningView", reasoningPreference[0]);
        int limit = next.optInt("maxContext"), outputLimit = next.optInt("maxOutput");
        if (limit > 0 && outputLimit >= limit) throw new IllegalArgumentException("上下文预算需要大于输出上限。");
        if (currentAddress.get().equals(modelListAddress[0])) next.put("models", models[0]);
        return next;
    }


    /**
     * Numeric field that shows zero or negative values as empty so the hint explains the default.
     */
    private EditText numericField(LinearLayout parent, String title, int value, String hint) {
        EditText input = field(parent, title, value > 0 ? String.valueOf(value) : "", hint, true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setTypeface(ui.font); return input;
    }
    /**
     * Empty means 0; anything non-numeric or outside 0 to max throws IllegalArgumentException with
     * the allowed range as its message.
     */
    private int number(EditText input, int max) {
        if (input.length() == 0) return 0;
        try { int value = Integer.parseInt(input.getText().toString());
            if (value < 0 || value > max) throw new NumberFormatException(); return value; }
        catch (NumberFormatException e) { throw new IllegalArgumentException("请输入 0 至 " + max + " 的有效数值。"); }
    }

    private void showModelPicker(JSONArray models, Consumer<String> picked) { showModelPicker(models, "", picked); }
    /**
     * Searchable model list: case-insensitive substring filter over the ids, showing at most 100
     * rows; picking one hands the id to picked and closes the page.
     */
    private void showModelPicker(JSONArray models, String note, Consumer<String> picked) {
        LinearLayout root = panel("选择模型", false, true);
        if (!note.isEmpty()) root.addView(ui.text(note, 12, ui.muted));
        EditText search = ui.input("", "搜索模型 ID", true);
        root.addView(search, ui.lp(MATCH_PARENT, 46));
        LinearLayout list = ui.column(); root.addView(list);
        Consumer<String> render = query -> {
            list.removeAllViews(); String probe = query.trim().toLowerCase(Locale.ROOT); ArrayList<View> rows = new ArrayList<>();
            for (int i = 0; i < models.length() && rows.size() < 100; i++) {
                String id = models.optString(i);
                if (!id.toLowerCase(Locale.ROOT).contains(probe)) continue;
                rows.add(preference(id, "", "check", () -> { picked.accept(id); closePanel(); }));
            }
            if (rows.isEmpty()) list.addView(ui.text("没有匹配的模型", 12, ui.muted));
            else settingsGroup(list, "", rows.toArray(new View[0]));
        };
        render.accept(""); search.addTextChangedListener(new Watcher() { @Override public void afterTextChanged(Editable s) { render.accept(s.toString()); } });
    }

    /**
     * Lists saved MCP servers or skills with add actions; refresh refills the list after an edit
     * or removal.
     */
    private void showExtensions(boolean mcp) {
        String kind = mcp ? "server" : "skill";
        LinearLayout sheet = panel(mcp ? "MCP 服务器" : "技能", false, true);
        if (mcp) sheet.addView(ui.button("添加服务器", ui.primary, ui.primaryInk, () -> editServer(new JSONObject())), ui.lp(MATCH_PARENT,47));
        else {
            LinearLayout actions=ui.row();
            actions.addView(ui.button("新建技能",ui.primary,ui.primaryInk,()->editSkill(new JSONObject())),ui.weight(true));
            ui.spaceHorizontal(actions,8);
            actions.addView(ui.button("导入 SKILL.md",ui.tinted,ui.ink,()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),IMPORT_SKILL)),ui.weight(true));
            sheet.addView(actions);
        }
        ui.space(sheet, 16);
        LinearLayout list=ui.column();
        sheet.addView(list);
        Runnable fill=()->{
            list.removeAllViews();
            List<JSONObject> items=engine.extensions.items(kind);
            if(items.isEmpty()){formCard(list,"").addView(ui.text(mcp?"暂无 MCP 服务器":"暂无技能",13,ui.muted));return;}
            ArrayList<View>rows=new ArrayList<>();
            for(JSONObject item:items)rows.add(ui.actionRow(item.optString("name"),mcp?item.optString("url"):"",true,mcp?"plug":"skill","right",ui.ink,()->{if(mcp)editServer(item);else editSkill(item);}));
            settingsGroup(list,"已保存",rows.toArray(new View[0]));
        };
        fill.run();
        panels.peek().refresh=fill;
    }

    /**
     * Server editor. A new server gets a fresh id. Testing uses the typed token, or the stored one
     * when the field is empty, clearing is off and the URL is unchanged; the pressed button stays
     * disabled until the result arrives.
     */
    private void editServer(JSONObject old){
        String id=old.optString("id",Workspace.id());
        LinearLayout sheet=panel(old.has("id")?"编辑 MCP 服务器":"添加 MCP 服务器",false,true);
        LinearLayout c=formCard(sheet,"连接");
        EditText name=field(c,"名称",old.optString("name"),"例如：项目资料",true),url=field(c,"Streamable HTTP 地址",old.optString("url"),"https://example.com/mcp",true);
        url.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);url.setTypeface(ui.font);
        EditText token=field(c,"Bearer Token","",engine.extensions.hasToken(id)?"已保存，留空保留":"选填",true);
        token.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);token.setTypeface(ui.font);
        token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        final boolean[]clear={false};
        if(engine.extensions.hasToken(id))c.addView(ui.switchControl("清除已保存的 Token",false,v->clear[0]=v));
        TextView status=ui.text("",13,ui.muted);status.setTextIsSelectable(true);c.addView(status);
        LinearLayout actions=ui.row();
        Runnable test=()->{
            try{
                String serverUrl=McpClient.validate(url.getText().toString());
                String bearer=token.getText().toString().trim();if(bearer.isEmpty()&&!clear[0]&&serverUrl.equals(old.optString("url")))bearer=engine.extensions.token(id);
                status.setText("正在连接…");View lastAction=ui.lastAction;lastAction.setEnabled(false);
                engine.testMcp(serverUrl,bearer,message->runOnUiThread(()->{if(status.isAttachedToWindow()){status.setText(message);lastAction.setEnabled(true);}}));
            }catch(Exception e){status.setText(e.getMessage());}
        };
        actions.addView(ui.button("测试并读取工具",ui.accentWash,ui.link,test),ui.weight(true));ui.spaceHorizontal(actions,8);
        actions.addView(ui.button("保存",ui.primary,ui.primaryInk,()->{
            try{engine.extensions.saveServer(id,name.getText().toString(),url.getText().toString(),token.getText().toString(),clear[0]);refreshToolLabels();refreshPanels();closePanel();}
            catch(Exception e){status.setText(e.getMessage());}
        }),ui.weight(true));sheet.addView(actions);
        if(old.has("id"))removeExtension(sheet,"server",id,old.optString("name"));
    }

    /**
     * Skill editor with instructions limited to 24000 characters; save errors show under the form.
     */
    private void editSkill(JSONObject old){
        String id=old.optString("id",Workspace.id());
        LinearLayout sheet=panel(old.has("id")?"编辑技能":"新建技能",false,true);
        LinearLayout c=formCard(sheet,"");
        EditText name=field(c,"名称",old.optString("name"),"例如：整理笔记",true);
        EditText body=field(c,"技能指令",old.optString("instructions"),"输入任务步骤和输出要求",false);
        body.setMinLines(7);body.setGravity(Gravity.TOP|Gravity.START);body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24000)});
        c.addView(ui.text("启用后，技能指令会发送给当前模型。",12,ui.muted));
        TextView status=ui.text("",12,ui.danger);sheet.addView(status);
        sheet.addView(ui.button("保存技能",ui.primary,ui.primaryInk,()->{
            try{engine.extensions.saveSkill(id,name.getText().toString(),body.getText().toString());refreshToolLabels();refreshPanels();closePanel();}
            catch(Exception e){status.setText(e.getMessage());}
        }),ui.lp(MATCH_PARENT,48));
        if(old.has("id"))removeExtension(sheet,"skill",id,old.optString("name"));
    }

    /**
     * After the confirm, the item is removed and every chat referencing it loses the selection;
     * the two closePanel calls close the dialog and then the editor.
     */
    private void removeExtension(LinearLayout sheet,String kind,String id,String label){
        ui.space(sheet,12);sheet.addView(ui.button("删除",0,ui.danger,()->confirm("删除 "+label+"？","已有对话会取消选择此项。","删除",()->{
            engine.extensions.remove(kind,id);
            for(Workspace.Chat chat:workspace.chats.values()){
                if(kind.equals("server")&&id.equals(chat.mcpId))chat.mcpId="";
                if(kind.equals("skill")&&id.equals(chat.skillId))chat.skillId="";
            }
            save();
            refreshToolLabels();refreshPanels();closePanel();closePanel();
        })),ui.lp(MATCH_PARENT,46));
    }

    /**
     * Reruns refresh on every open layer, top first.
     */
    private void refreshPanels(){for(PanelLayer p:panels)if(p.refresh!=null)p.refresh.run();}
    /**
     * Updates each visible pane's mode and tool-count labels.
     */
    private void refreshToolLabels(){for(ChatPane pane:panes.values())pane.refreshMode();}

    /**
     * Selector for the chat's MCP server or skill, including a row that disables it. MCP is not
     * offered in phone mode, matching send, which drops the MCP id there.
     */
    private void chooseExtension(Workspace.Chat chat,boolean mcp){
        String kind=mcp?"server":"skill";
        LinearLayout sheet=panel(mcp?"选择 MCP 服务器":"选择技能",false,true);
        if(mcp&&chat.phone){formCard(sheet,"").addView(ui.text("请切换回聊天模式后使用 MCP。",13,ui.muted));return;}
        LinearLayout list=ui.column();sheet.addView(list);
        Runnable fill=()->{
            list.removeAllViews();String active=mcp?chat.mcpId:chat.skillId;ArrayList<View>rows=new ArrayList<>();
            rows.add(ui.actionRow("停用","",true,"min",active.isEmpty()?"check":null,ui.ink,()->selectExtension(chat,mcp,"")));
            for(JSONObject item:engine.extensions.items(kind)){String id=item.optString("id");rows.add(ui.actionRow(item.optString("name"),"",true,mcp?"plug":"skill",id.equals(active)?"check":null,ui.ink,()->selectExtension(chat,mcp,id)));}
            settingsGroup(list,"",rows.toArray(new View[0]));
        };
        fill.run();panels.peek().refresh=fill;
        settingsGroup(sheet,"",preference(mcp?"管理 MCP 服务器":"管理技能","",mcp?"settings":kind,()->showExtensions(mcp)));
    }

    /**
     * Stores the choice, saves, updates labels and closes the selector without its return action.
     */
    private void selectExtension(Workspace.Chat chat,boolean mcp,String id){if(mcp)chat.mcpId=id;else chat.skillId=id;save();refreshToolLabels();closePanel(false);}

    /**
     * Reads the picked file on a worker thread in 4 KB chunks, refusing more than 131072 bytes
     * (128 KB), decodes UTF-8 and strips a leading BOM. Optional front matter between --- lines
     * supplies the name from a name: line, with one quote removed at each end, and is cut from the
     * text. The rest must be 1 to 24000 characters and opens in the skill editor, not yet saved.
     */
    private void importSkill(Intent data){
        new Thread(()->{
            try(InputStream in=getContentResolver().openInputStream(data.getData());ByteArrayOutputStream buffer=new ByteArrayOutputStream()){
                if(in==null)throw new IllegalArgumentException("文件无法读取");
                byte[]chunk=new byte[4096];int read;
                while((read=in.read(chunk))!=-1){
                    if(buffer.size()+read>131072)throw new IllegalArgumentException("技能文件超过 128 KB");
                    buffer.write(chunk,0,read);
                }
                String text=new String(buffer.toByteArray(),StandardCharsets.UTF_8).replaceFirst("^\uFEFF","");
                String name="导入的技能";
                // Optional YAML front matter supplies the skill name; the rest is the instructions.
                Matcher frontMatter=Pattern.compile("(?s)\\A---[\\t ]*\\R(.*?)\\R---[\\t ]*(?:\\R|$)").matcher(text);
                if(frontMatter.find()){Matcher n=Pattern.compile("(?m)^name:[\\t ]*(.+)$").matcher(frontMatter.group(1));if(n.find())name=n.group(1).trim().replaceAll("^['\\\"]|['\\\"]$","");text=text.substring(frontMatter.end()).trim();}
                if(text.isEmpty()||text.length()>24000)throw new IllegalArgumentException("技能正文须为 1 至 24000 个字符。");
                JSONObject draft=new JSONObject().put("name",name).put("instructions",text);
                runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())editSkill(draft);});
            }catch(Exception e){runOnUiThread(()->toast(e.getMessage()));}
        },"nya-skill-import").start();
    }

    /**
     * Phone-assistant page from settings (chat null) or sheet for a chat. The status line is
     * registered on the layer so onResume can update it.
     */
    private void showPhone(Workspace.Chat chat){
        boolean ready=PhoneAccessibilityService.connected()!=null;LinearLayout sheet=panel("手机助手",false,chat==null);
        LinearLayout c=formCard(sheet,"");TextView state=ui.text(ready?"无障碍服务已开启":"请在系统设置中开启 NyaLLM 手机助手。",15,ui.ink);c.addView(state);
        panels.peek().phoneStatus=state;ui.space(c,10);c.addView(ui.text("使用手机模式时，屏幕内容会交给你配置的模型。任务浮层提供操作确认和停止按钮。",13,ui.muted));
        sheet.addView(ui.button("打开无障碍设置",ui.accentWash,ui.link,()->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))),ui.lp(MATCH_PARENT,WRAP_CONTENT));
        // Switching mode is refused while a task runs, and enabling it is refused without the
        // accessibility service.
        if(chat!=null){ui.space(sheet,10);sheet.addView(ui.button(chat.phone?"切回普通聊天":"在此对话启用手机模式",ui.primary,ui.primaryInk,()->{if(chat.running()){toast("请先停止当前任务");return;}if(!chat.phone&&PhoneAccessibilityService.connected()==null){toast("请先开启无障碍服务");return;}chat.phone=!chat.phone;save();closePanel(false);ChatPane pane=panes.get(chat.id);if(pane!=null)pane.refreshMode();}),ui.lp(MATCH_PARENT,WRAP_CONTENT));}
    }

    /**
     * Asks for a ZIP destination; the result arrives in onActivityResult under EXPORT_WORKSPACE.
     */
    private void exportBackup(){startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"NyaLLM-backup.zip"),EXPORT_WORKSPACE);}
    /**
     * The request codes tell the three document pickers apart when their results return.
     */
    private void importBackup(){startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/zip","application/json","application/x-zip-compressed"}).addCategory(Intent.CATEGORY_OPENABLE),IMPORT_WORKSPACE);}


    /**
     * Routes picker results by request code. Success must carry a data URI or clip data; anything
     * else only clears the pending picker targets. For attachments pickerChat is read and cleared
     * before importing so a stale value cannot be reused.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
            if (request == PICK_IMAGE || request == PICK_DOCUMENT) { String chat = pickerChat; pickerChat = null; if (chat != null) readAttachmentResult(chat, data); }
            else if (request == IMPORT_SKILL) importSkill(data);
            else if (request == PICK_WALLPAPER) setWallpaper(data.getData());
            else if (request == EXPORT_ARTIFACT) saveArtifact(data.getData());
            else if (request == EXPORT_WORKSPACE) {
                try {
                    // Capture the workspace by value before offloading file I/O.
                    Workspace snapshot = Workspace.read(new JSONObject(workspace.json().toString()));
                    // The snapshot and the content resolver are used off the UI thread, so the
                    // live workspace is not touched while the backup is written.
                    new Thread(() -> {
                        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                            if (out == null) throw new IllegalStateException("文件无法打开。");
                            WorkspaceBackup.write(out, snapshot, engine.attachments);
                            runOnUiThread(() -> toast("备份已保存"));
                        } catch (Exception e) { runOnUiThread(() -> toast("无法保存备份 · " + e.getMessage())); }
                    }, "nya-backup-export").start();
                } catch (Exception e) { toast("无法读取对话数据"); }
            } else if (request == IMPORT_WORKSPACE) new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    WorkspaceBackup.Restore restored = WorkspaceBackup.read(in, engine.attachments);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) { restored.discard(); return; }
                        final boolean[] replaced = {false};
                        confirm("导入对话备份？", "备份包含 " + restored.workspace.chats.size() + " 段对话，将替换当前对话和布局。", "替换并导入", () -> {
                            replaced[0] = true;
                            // Jobs of the old workspace are cleared before the swap so none of
                            // them writes into the restored chats.
                            closePanel(); engine.clearJobs();
                            workspace = restored.workspace;
                            scrollPositions.clear(); pageRoutes.clear(); poll(); save(); showPage(0);
                            toast("备份已导入");
                        });
                        // panels.peek() here is the confirm dialog just opened by confirm.
                        panels.peek().onClosed = () -> { if (!replaced[0]) restored.discard(); };
                    });
                } catch (Exception e) { runOnUiThread(() -> toast("导入失败 · " + e.getMessage())); }
            }, "nya-backup-import").start();
        } else {
            if (request == PICK_IMAGE || request == PICK_DOCUMENT) pickerChat = null;
            if (request == EXPORT_ARTIFACT) exportArtifactId = "";
        }
    }
    /**
     * Back order: close the action menu, close the top panel, replay navigation history, leave
     * solo mode, and only then the system back.
     */
    @Override public void onBackPressed() {
        if (actionMenu != null) { closeActionMenu(); return; }
        if (overlay != null) { closePanel(); return; }
        PageLocation location = location();
        // Routes not ending at the current location are discarded. A route whose origin tile no
        // longer exists is skipped; an empty origin tile restores no active tile.
        while (!pageRoutes.isEmpty()) {
            PageRoute route = pageRoutes.pop();
            if (!route.to.matches(location)) continue;
            Workspace.Tile current = null;
            for (Workspace.Tile tile : workspace.tiles) if (tile.id.equals(route.from.tile)) { current = tile; break; }
            if (!route.from.tile.isEmpty() && current == null) continue;
            workspace.active = current;
            Workspace.Chat origin = workspace.chats.get(route.from.chat);
            // The origin chat is reopened as focus only when it belongs to that tile or sits in no
            // tile; the page then slides the opposite way and the route's reveal reopens the
            // drawer if one was recorded.
            if (current != null && origin != null && (current.panes.contains(origin) || workspace.containing(origin) == null)) workspace.openHere(origin);
            save(); showPage(-route.direction); if (route.reveal != null) route.reveal.run(); return;
        }
        if (!soloPane.isEmpty()) { toggleSolo(workspace.active.focus); return; }
        super.onBackPressed(); }

    /**
     * Interprets horizontal swipes on the page. A leftward swipe on the top bar, a rightward swipe
     * from the left edge, or (outside carousel mode) a swipe starting away from both edges opens
     * the history drawer and drags it with the finger. Other swipes above the composer area, with
     * at least one tile, move the stage window and change pages on release.
     */
    private final class SwipeDeck extends FrameLayout {
        float startX, startY, direction, stageOffset; PanelLayer drawer; boolean candidate, gesturing, drawerHeader, drawerEdge;
        SwipeDeck() { super(MainActivity.this); }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A gesture can only start when the keyboard is hidden and no panel or menu is
                // open. Header means the top 55dp excluding the rightmost 72dp; edge means the
                // leftmost 56dp.
                startX = event.getX(); startY = event.getY(); drawer = null; gesturing = false;
                drawerHeader = startY < ui.dp(55) && startX < getWidth() - ui.dp(72);
                drawerEdge = startX < ui.dp(56);
                candidate = !keyboardVisible && panels.isEmpty() && actionMenu == null;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) return recognize(event);
            return false;
        }
        private boolean recognize(MotionEvent event) {
            if (!candidate || gesturing) return gesturing;
            float dx = event.getX() - startX, dy = Math.abs(event.getY() - startY);
            // Mostly vertical movement beyond 14dp gives up, leaving scrolling to the children.
            if (dy > ui.dp(14) && dy > Math.abs(dx)) { candidate = false; return false; }
            // Claims the gesture only after 13dp horizontally and 1.4 times the vertical distance.
            if (Math.abs(dx) < ui.dp(13) || Math.abs(dx) < dy * 1.4f) return false;
            boolean drawerGesture = (drawerHeader && dx < 0) || (dx > 0 && drawerEdge) || (!carousel() && startX < getWidth() - ui.dp(58) && !drawerEdge);
            // The drawer opens hidden because pullingDrawer is set; finally resets the flag even
            // if opening throws.
            if (drawerGesture) { direction = Math.signum(dx); pullingDrawer = true; try { showHistory(); } finally { pullingDrawer = false; } drawer = panels.peek(); }
            else if (!drawerHeader && !workspace.tiles.isEmpty() && startY < getHeight() - ui.dp(116)) {
                if (stageWindow != null) { stageWindow.animate().withEndAction(null).cancel(); stageOffset = stageWindow.getTranslationX(); }
            } else { candidate = false; return false; }
            gesturing = true; return true;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!candidate) return false;
            float dx = event.getX() - startX, width = Math.max(1, getWidth());
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !gesturing && !recognize(event)) return true;
            if (drawer != null) {
                // Progress is the drag distance over the drawer width, clamped to 0 to 1. Example:
                // a 300px drawer dragged 150px sits half open with a half-opaque backdrop.
                float amount = Math.max(0, Math.min(1, direction*dx / Math.max(1, -drawer.fromX)));
                drawer.shell.setTranslationX(drawer.fromX * (1 - amount)); drawer.screen.setAlpha(amount);
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    PanelLayer released = drawer; drawer = null; candidate = false; gesturing = false;
                    // Past the threshold the drawer settles open; otherwise it closes again.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && amount > .21f) {
                        if (workspace.motion) {
                            released.shell.animate().translationX(0).setDuration(210).setInterpolator(NyaStyle.EASE).start();
                            released.screen.animate().alpha(1).setDuration(180).setInterpolator(NyaStyle.EASE).start();
                        } else { released.shell.setTranslationX(0); released.screen.setAlpha(1); }
                    } else closePanel();
                }
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (workspace.motion && stageWindow != null && gesturing) {
                    // The window follows 38% of the finger and shrinks by at most 4%: 1 minus 7.5%
                    // of the drag fraction, floored at 0.96.
                    stageWindow.setTranslationX(stageOffset + dx*.38f);
                    float shrink = Math.max(.96f, 1 - Math.abs(dx) / width * .075f);
                    stageWindow.setScaleX(shrink); stageWindow.setScaleY(shrink);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (!gesturing) { candidate = false; gesturing = false; return true; }
                // A release beyond 54dp changes page, a leftward drag going to the next tile;
                // anything shorter springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > ui.dp(54)) movePage(dx < 0 ? 1 : -1);
                else settleSwipe();
                candidate = false; gesturing = false;
            }
            return true;
        }
    }

    /**
     * One chat's view (header, timeline, composer and tool row): renders a trailing window of the
     * chat's messages into the timeline and keeps each rendered row paired with the JSON object it
     * was built from.
     */
    private final class ChatPane {
        final class MessageRow {
            /**
             * finalized means the accessories were built; finishing means the final text is
             * waiting on the streaming view; activitiesShown counts activity entries already added
             * to the details.
             */
            int activitiesShown; TextView activityButton; LinearLayout activityDetails; boolean activityOpen, finalized, finishing;
            TextView reasoning, reasoningButton; boolean reasoningOpen; TextView status; StreamTextView streaming;
            final JSONObject message; final LinearLayout card, body, accessories;
            MessageRow(JSONObject message, LinearLayout card, LinearLayout body, LinearLayout accessories) { this.message = message; this.card = card; this.body = body; this.accessories = accessories; }
        }
        /**
         * Messages rendered initially and added by each tap on the earlier-messages button.
         */
        static final int INITIAL_MESSAGES = 40;
        /**
         * firstRendered is the index of the first rendered message; greetingClosing is true while
         * the greeting fades out.
         */
        int firstRendered; boolean greetingClosing;
        final ArrayList<MessageRow> messageRows = new ArrayList<>();
        /**
         * approvalId is the approval currently shown, empty when none; visibleCount is how many
         * trailing messages are rendered.
         */
        String approvalId = ""; int visibleCount = INITIAL_MESSAGES;
        /**
         * Split panes use 12sp message text, single panes 13sp.
         */
        final Workspace.Chat chat; final int messageSize;
        final LinearLayout container; final TextView title, mode; final ChatViewport scroll;
        final LinearLayout timeline, emptyGreeting, approvalRow; final HorizontalScrollView draftScroller; final LinearLayout draftFiles;
        final EditText input; final FrameLayout sendSlot; final TextView searchButton, toolChip, connection;
        ChatPane(Workspace.Chat currentChat, boolean densePrimary) {
            // Builds a header (only for split panes), the timeline inside a ChatViewport with the
            // greeting on top, and a floating composer with attachment chips, input and tool row
            // over the bottom of the body.
            chat = currentChat; messageSize = densePrimary ? 12 : 13; container = ui.column(); container.setClipChildren(true); container.setClipToPadding(true);
            LinearLayout header = ui.row(); ui.pad(header, 12, 2, 12, 2); ui.surface(header, ui.surface, NyaStyle.CONTROL, 0, 0); LinearLayout.LayoutParams headerLp = ui.lp(MATCH_PARENT, 48); headerLp.setMargins(ui.dp(8), ui.dp(3), ui.dp(8), 0);
            title = ui.text(currentChat.title, 13, ui.ink); title.setSingleLine(); title.setEllipsize(TextUtils.TruncateAt.END); header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            // Long press drags the chat onto the rail when the rail is visible, otherwise opens
            // the arrange sheet; chats in no tile refuse it.
            View windowAction = ui.icon("dots","对话窗口操作，长按可排序", false, () -> showWindow(currentChat,ui.lastAction)); windowAction.setOnLongClickListener(v -> { if(workspace.containing(currentChat)==null) return false; if(rail!=null&&rail.getVisibility()==View.VISIBLE) startTaskDrag(v,currentChat); else showArrange(currentChat); return true; });
            FrameLayout modeSlot = new FrameLayout(MainActivity.this); mode = ui.button("", ui.accentWash, ui.link, () -> showPhone(currentChat)); mode.setTextSize(11); mode.setMinHeight(0); ui.pad(mode, 7, 0, 7, 0); modeSlot.addView(mode, ui.fp(WRAP_CONTENT, 32, Gravity.END | Gravity.CENTER_VERTICAL)); header.addView(modeSlot, ui.lp(66, 38)); header.addView(windowAction, ui.lp(44, 44));
            if (densePrimary) container.addView(header, headerLp);
            scroll = new ChatViewport(); timeline = ui.column(); timeline.setClipChildren(true); timeline.setClipToPadding(true); ui.pad(timeline, 12, 13, 12, 17); scroll.addView(timeline, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            FrameLayout bodyFrame = new FrameLayout(MainActivity.this); bodyFrame.addView(scroll, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL)); emptyGreeting = welcome(); bodyFrame.addView(emptyGreeting, ui.fp(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
            emptyGreeting.setVisibility(currentChat.messages.length() == 0 && currentChat.draft.trim().isEmpty() ? View.VISIBLE : View.GONE);
            TextView bottom = ui.button("回到最新", ui.primary, ui.primaryInk, () -> scroll.positionAfterLayout(Integer.MAX_VALUE)); bottom.setVisibility(View.GONE); FrameLayout.LayoutParams bottomLp = ui.fp(81, 37, Gravity.BOTTOM | Gravity.END); bottomLp.setMargins(0, 0, ui.dp(12), ui.dp(4)); bodyFrame.addView(bottom, bottomLp); bottom.setElevation(ui.dp(6));
            // The jump-to-latest button appears once the reader is more than 100dp above the
            // bottom.
            scroll.scrollFeedback = () -> bottom.setVisibility(timeline.getHeight() - scroll.getHeight() - scroll.getScrollY() > ui.dp(100) ? View.VISIBLE : View.GONE);
            container.addView(bodyFrame, ui.weight(false));
            approvalRow = ui.row(); ui.pad(approvalRow, 12, 1, 8, 1); approvalRow.setVisibility(View.GONE); LinearLayout.LayoutParams approvalLp = ui.lp(MATCH_PARENT, WRAP_CONTENT); approvalLp.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(3));
            LinearLayout glassHost = ui.column(); glassHost.setClipChildren(false); glassHost.setElevation(ui.dp(6)); glassHost.addView(approvalRow, approvalLp);
            LinearLayout composer = ui.column(); ui.pad(composer, 9, 4, 8, 5); composer.setClipChildren(false); ui.surface(composer, ui.glass, NyaStyle.CARD, ui.line, 6);
            draftScroller = new HorizontalScrollView(MainActivity.this); draftScroller.setHorizontalScrollBarEnabled(false); draftFiles = ui.row(); ui.pad(draftFiles, 1, 4, 0, 2); draftScroller.addView(draftFiles, ui.fp(WRAP_CONTENT, WRAP_CONTENT, Gravity.START)); composer.addView(draftScroller, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            input = ui.input(currentChat.draft, currentChat.phone ? "描述手机任务…" : "发消息…", false); input.setBackgroundColor(Color.TRANSPARENT); input.setMinHeight(ui.dp(42)); input.setMaxLines(4); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            // Focusing the input raises the composer and makes this chat its tile's focus,
            // updating titles and the split layout.
            input.setOnFocusChangeListener((v,focused) -> { composer.setBackground(ui.shape(ui.glass,NyaStyle.CARD,focused?ui.primary:ui.line)); if(workspace.shadows&&workspace.motion){ObjectAnimator lift=ObjectAnimator.ofFloat(composer,"elevation",ui.dp(focused?9:7));lift.setAutoCancel(true);lift.setInterpolator(NyaStyle.EASE);lift.setDuration(230);lift.start();}else composer.setElevation(workspace.shadows?ui.dp(focused?9:7):0); if(focused&&workspace.active!=null){workspace.active.focus=currentChat;refreshTitles();updateSplitForKeyboard();}});
            // Every edit updates the draft, the greeting and the debounced save.
            input.addTextChangedListener(new Watcher(){ public void afterTextChanged(Editable s){ currentChat.draft=s.toString(); refreshWelcome(); saveSoon(); }});
            LinearLayout entryRow = ui.row(); entryRow.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); sendSlot = new FrameLayout(MainActivity.this); entryRow.addView(sendSlot, ui.lp(60, 42)); composer.addView(entryRow, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout tools = ui.row(); TextView attach = ui.button("附件", ui.tinted, ui.ink, () -> showAttachmentOptions(currentChat, ui.lastAction)); attach.setContentDescription("添加附件"); ui.pad(attach,5,0,5,0); tools.addView(attach, ui.lp(42, 38)); ui.spaceHorizontal(tools, 4);
            searchButton = ui.button("搜索", ui.tinted, ui.ink, () -> toggleWeb(currentChat)); ui.pad(searchButton,4,0,4,0); tools.addView(searchButton, ui.lp(48, 38)); ui.spaceHorizontal(tools, 4);
            toolChip = ui.button("工具", ui.tinted, ui.ink, () -> showQuick(currentChat, ui.lastAction)); ui.pad(toolChip,4,0,4,0); toolChip.setSingleLine(); tools.addView(toolChip, ui.lp(48, 38)); ui.spaceHorizontal(tools, 4);
            connection = ui.button(connected()?"模型 · "+activeModelName():"连接模型", ui.accentWash, ui.link, () -> showModelSwitcher(ui.lastAction)); connection.setContentDescription("模型设置"); connection.setSingleLine(); connection.setEllipsize(TextUtils.TruncateAt.END); ui.pad(connection,4,0,0,0);
            // A width change can switch the connection label between its full and compact forms.
            connection.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,org,ob)->{if(r-l!=org-ol)refreshConnection();}); tools.addView(connection, new LinearLayout.LayoutParams(0, ui.dp(38), 1)); composer.addView(tools, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            LinearLayout.LayoutParams entryBoxLp = ui.lp(MATCH_PARENT, WRAP_CONTENT); entryBoxLp.setMargins(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(8)); glassHost.addView(composer, entryBoxLp); bodyFrame.addView(glassHost, ui.fp(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            // The composer floats over the timeline, so the timeline's bottom padding becomes its
            // height plus 11dp, the lower blur strip gets its height, the jump button sits above
            // it and the greeting moves up by 29% of it. A reader who was at the bottom stays
            // there.
            glassHost.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,org,ob)->{int height=b-t; if(height!=ob-ot&&height>0){boolean followBottom=scroll.followsBottom(); timeline.setPadding(timeline.getPaddingLeft(),timeline.getPaddingTop(),timeline.getPaddingRight(),ui.dp(11)+height); scroll.glassHeight=Math.min(height,composer.getHeight()+ui.dp(7)); bottomLp.bottomMargin=ui.dp(3)+height; bottom.setLayoutParams(bottomLp); emptyGreeting.setTranslationY(-height*0.29f); if(followBottom)scroll.positionAfterLayout(Integer.MAX_VALUE);}});
            if (densePrimary) { input.setTextSize(ui.sp(12)); attach.setTextSize(ui.sp(11)); searchButton.setTextSize(ui.sp(11)); toolChip.setTextSize(ui.sp(11)); connection.setTextSize(ui.sp(11)); }
            refreshMode(); refreshDraftFiles(); renderMessages(true);
        }
        /**
         * The greeting shows only for an empty chat with an empty draft. It reappears instantly
         * when the draft is cleared and fades out (with a blur when enabled on API 31 and later)
         * when the user starts typing, or hides at once without motion.
         */
        void refreshWelcome(){ boolean show=chat.messages.length()==0&&chat.draft.trim().isEmpty(); if(show&&greetingClosing){emptyGreeting.animate().withEndAction(null).cancel();greetingClosing=false;} if(show){emptyGreeting.setVisibility(View.VISIBLE);emptyGreeting.setAlpha(1f);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)emptyGreeting.setRenderEffect(null);}else if(emptyGreeting.getVisibility()==View.VISIBLE&&!greetingClosing){if(!workspace.motion){emptyGreeting.setVisibility(View.GONE);return;}greetingClosing=true;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&workspace.blur)emptyGreeting.setRenderEffect(RenderEffect.createBlurEffect(ui.dp(5),ui.dp(5),Shader.TileMode.DECAL));emptyGreeting.animate().alpha(0).setDuration(205).setInterpolator(NyaStyle.RETURN).withEndAction(()->{greetingClosing=false;emptyGreeting.setVisibility(View.GONE);}).start();}}
        /**
         * The label shortens to the compact form when connected and the button is under 78dp wide.
         */
        void refreshConnection(){String value=connected()?"模型 · "+activeModelName():"连接模型";boolean compact=connection.getWidth()>0&&connection.getWidth()<ui.dp(78)&&connected();if(compact)value="模型";if(!value.contentEquals(connection.getText()))connection.setText(value); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)connection.setStateDescription(connected()?activeModelName():null);}
        /**
         * Rebuilds the draft chips. Removing one deletes it at its captured index and rebuilds at
         * once, so indices of the remaining chips stay valid; the stored file is discarded too.
         */
        void refreshDraftFiles(){draftFiles.removeAllViews();for(int i=0;i<chat.files.length();i++){JSONObject file=chat.files.optJSONObject(i);if(file==null)continue;int index=i;View chip=attachmentCard(file,()->{chat.files.remove(index);engine.attachments.discard(file.optString("id"));saveSoon();refreshDraftFiles();});draftFiles.addView(chip,ui.lp(WRAP_CONTENT,46));ui.spaceHorizontal(draftFiles,4);}draftScroller.setVisibility(draftFiles.getChildCount()==0?View.GONE:View.VISIBLE);}
        /**
         * The tool count adds one for a selected skill that still exists and one for an existing
         * MCP server, which does not count in phone mode.
         */
        void refreshMode(){mode.setText("手机助手");((View)mode.getParent()).setVisibility(chat.phone?View.VISIBLE:View.GONE);refreshWeb();mode.setBackground(ui.states(chat.phone?ui.accentWash:ui.tinted,ui.pinkWash,16,0));input.setHint(chat.phone?"描述手机任务…":"发消息…"); int tools=(engine.extensions.get("skill",chat.skillId).has("id")?1:0)+(chat.phone||!engine.extensions.get("server",chat.mcpId).has("id")?0:1);toolChip.setText(tools>0?"工具 "+tools:"工具");toolChip.setSelected(tools>0);}
        void refreshWeb(){searchButton.setText("搜索");searchButton.setSelected(chat.web);searchButton.setContentDescription(chat.web?"关闭联网搜索":"开启联网搜索");searchButton.setBackground(ui.states(chat.web?ui.primary:ui.tinted,ui.tinted,NyaStyle.CONTROL,0));searchButton.setTextColor(chat.web?ui.primaryInk:ui.ink);}
        /**
         * Shows the approval banner for a new approval id, or hides it when the id is empty;
         * repeated polls with the same id do nothing. The dialog answers the engine for the owning
         * job.
         */
        void renderApproval(String ownerId,JSONObject row){String id=row==null?"":row.optString("id");if(id.equals(approvalId))return;approvalId=id;approvalRow.removeAllViews();if(id.isEmpty()){approvalRow.setVisibility(View.GONE);return;}ui.surface(approvalRow,ui.greenWash,18,0,0);approvalRow.addView(ui.text("等待工具确认",13,ui.green),ui.weight(true));approvalRow.addView(ui.button("查看",0,ui.green,()->{LinearLayout sheet=panel("确认工具调用",PanelKind.DIALOG);sheet.addView(ui.text(row.optString("server")+" · "+row.optString("tool"),15,ui.ink));ui.space(sheet,10);TextView args=ui.text(row.optString("arguments"),12,ui.muted);args.setTextIsSelectable(true);sheet.addView(args);ui.space(sheet,12);LinearLayout actions=ui.row();actions.addView(ui.button("拒绝",ui.tinted,ui.ink,()->{engine.answer(ownerId,id,false);closePanel();}),ui.weight(true));ui.spaceHorizontal(actions,8);actions.addView(ui.button("允许一次",ui.primary,ui.primaryInk,()->{engine.answer(ownerId,id,true);closePanel();}),ui.weight(true));sheet.addView(actions);}),ui.lp(WRAP_CONTENT,44));approvalRow.setVisibility(View.VISIBLE);}

        /**
         * Incremental timeline sync. With jump, no messages, or fewer messages than firstRendered,
         * it clears and restarts at the last visibleCount messages, adding an earlier-messages
         * button. It then keeps leading rows whose message objects are still the same, removes the
         * rest, updates the last kept row and appends rows for new messages. Example: 100 messages
         * and visibleCount 40 start at index 60.
         */
        void renderMessages(boolean jump) {
            // Measured before anything changes, so new content only pulls the view down for a
            // reader already at or heading to the bottom.
            boolean stick = scroll.followsBottom() || scroll.requestedBottom();
            int messages = chat.messages.length();
            if (jump || messages == 0 || firstRendered > messages) {
                timeline.removeAllViews();
                messageRows.clear();
                firstRendered = Math.max(0, messages - visibleCount);
                if (firstRendered > 0) {
                    timeline.addView(
                            ui.button("展开较早的消息", ui.tinted, ui.ink, () -> {
                                // After expanding, the view scrolls to the message that was first
                                // before, so the reader does not lose their place.
                                JSONObject oldest = messageRows.isEmpty() ? null : messageRows.get(0).message;
                                visibleCount += INITIAL_MESSAGES;
                                renderMessages(true);
                                timeline.post(() -> {
                                    for (MessageRow oldRow : messageRows) {
                                        if (oldRow.message == oldest) {
                                            scroll.scrollTo(0, oldRow.card.getTop());
                                            break;
                                        }
                                    }
                                });
                            }),
                            ui.lp(MATCH_PARENT, 42)
                    );
                    ui.space(timeline, 9);
                }
            }
            // Keep the leading rows whose messages are still the same objects.
            int prefix = 0;
            while (prefix < messageRows.size()
                    && firstRendered + prefix < messages
                    && messageRows.get(prefix).message == chat.messages.optJSONObject(firstRendered + prefix)) {
                prefix++;
            }
            while (messageRows.size() > prefix) {
                timeline.removeView(messageRows.remove(messageRows.size() - 1).card);
            }
            MessageRow animated = null;
            if (prefix > 0) {
                MessageRow lastPrefix = messageRows.get(prefix - 1);
                // A reply that just stopped running while still owning an unfinalized stream view;
                // the view later scrolls to show its final words.
                if (lastPrefix.streaming != null
                        && !lastPrefix.finalized
                        && !"running".equals(lastPrefix.message.optString("status"))) {
                    animated = lastPrefix;
                }
                // The last kept row is usually the streaming reply, so it is updated in place
                // rather than rebuilt.
                updateReply(lastPrefix, firstRendered + prefix - 1);
            }
            for (int index = firstRendered + prefix; index < messages; index++) {
                JSONObject message = chat.messages.optJSONObject(index);
                if (message != null) {
                    messageRows.add(addMessage(message, index));
                }
            }
            refreshWelcome();
            updateSend();
            // A full rebuild restores the saved offset or goes to the bottom; otherwise a reader
            // at the bottom follows the finished words or the new bottom.
            if (jump) {
                int top = scrollPositions.getOrDefault(chat.id, -1);
                if (messages > 0) {
                    scroll.positionAfterLayout(top >= 0 ? top : Integer.MAX_VALUE);
                }
            } else if (stick && animated != null) {
                MessageRow row = animated;
                scroll.showLastWords(() -> row.card.getBottom() - row.accessories.getHeight());
            } else if (stick) {
                scroll.positionAfterLayout(Integer.MAX_VALUE);
            }
        }

        /**
         * Creates the send button once and reuses it; the slot's tag caches the last running state
         * so text and description only change on a toggle.
         */
        private void updateSend() {
            boolean running = chat.running();
            TextView sendButton = (TextView) sendSlot.getChildAt(0);
            if (sendButton == null) {
                sendButton = ui.button("", ui.primary, ui.primaryInk, () -> {
                    if (chat.running()) {
                        stop(chat);
                    } else {
                        send(chat, chat.draft, false);
                    }
                });
                sendSlot.addView(sendButton, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
            }
            if (!Boolean.valueOf(running).equals(sendSlot.getTag())) {
                sendSlot.setTag(running);
                sendButton.setText(running ? "停止" : "发送");
                sendButton.setContentDescription(running ? "停止当前任务" : "发送消息");
            }
        }

        /**
         * A user message becomes a right-aligned bubble with text and file cards; a reply becomes
         * a full-width card with provider icon, status, activity, reasoning and body, filled by
         * updateReply.
         */
        private MessageRow addMessage(JSONObject message, int messageIndex) {
            boolean user = "user".equals(message.optString("role"));
            LinearLayout card = user ? new UserBubble(message, messageSize) : ui.column();
            card.setClipChildren(false);
            LinearLayout body = ui.column();
            LinearLayout accessories = ui.column();

            if (!user) {
                ui.pad(body, 13, 10, 13, 10);
                ui.surface(body, ui.replyWash, NyaStyle.CARD, ui.line, 2);
            } else {
                ui.pad(body, 12, 9, 12, 5);
                ui.surface(body, ui.pinkWash, NyaStyle.CARD, 0, 0);
            }

            MessageRow row = new MessageRow(message, card, body, accessories);
            if (!user) {
                LinearLayout identity = ui.row();
                identity.addView(new NyaStyle.Glyph(MainActivity.this,
                                ProviderPreset.find(message.optString("provider")).icon(), ui.muted),
                        ui.lp(16, 16));
                row.status = ui.text("", 11, ui.muted);
                ui.pad(row.status, 5, 0, 0, 0);
                identity.addView(row.status, ui.weight(true));
                card.addView(identity);
                ui.space(card, 6);

                buildActivity(row);
                row.reasoningButton = ui.button("", ui.surface, ui.link, () -> {
                    row.reasoningOpen = !row.reasoningOpen;
                    if (row.reasoningOpen) {
                        row.reasoning.setText(message.optString("reasoning"));
                    }
                    expand(row.reasoning, row.reasoningOpen);
                    updateReasoning(row);
                });
                row.reasoningButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.reasoningButton.setBackground(
                        ui.states(ui.surface, ui.tinted, NyaStyle.CONTROL, ui.line)
                );
                ui.pad(row.reasoningButton, 11, 3, 11, 3);
                row.reasoningButton.setVisibility(View.GONE);
                LinearLayout.LayoutParams reasoningButtonParams = ui.lp(WRAP_CONTENT, 40);
                reasoningButtonParams.bottomMargin = ui.dp(6);
                card.addView(row.reasoningButton, reasoningButtonParams);
                row.reasoning = ui.text("", 12, ui.muted);
                ui.pad(row.reasoning, 11, 8, 11, 8);
                ui.surface(row.reasoning, ui.surface, NyaStyle.CONTROL, ui.line, 0);
                row.reasoning.setVisibility(View.GONE);
                row.reasoning.setTextIsSelectable(true);
                LinearLayout.LayoutParams reasoningParams = ui.lp(MATCH_PARENT, WRAP_CONTENT);
                reasoningParams.bottomMargin = ui.dp(6);
                card.addView(row.reasoning, reasoningParams);
            }

            card.addView(body, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            card.addView(accessories, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            if (user) {
                String text = message.optString("text");
                if (!text.isEmpty()) {
                    TextView bubble = ui.text(text, messageSize, ui.ink);
                    bubble.setTextIsSelectable(true);
                    body.addView(bubble);
                }
                JSONArray files = message.optJSONArray("files");
                if (files != null) {
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.optJSONObject(i);
                        if (file != null) {
                            ui.space(body, 5);
                            body.addView(attachmentCard(file, null), ui.lp(MATCH_PARENT, 46));
                        }
                    }
                }
                finishRow(row, messageIndex, true);
            } else {
                updateReply(row, messageIndex);
            }

            LinearLayout.LayoutParams cardParams =
                    ui.lp(user ? WRAP_CONTENT : MATCH_PARENT, WRAP_CONTENT);
            if (user) {
                cardParams.gravity = Gravity.END;
            }
            cardParams.setMargins(ui.dp(user ? 30 : 0), 0, ui.dp(user ? 0 : 6), ui.dp(18));
            timeline.addView(card, cardParams);
            return row;
        }

        /**
         * Sets the status line (model label, or generating, failed, stopped) and updates reasoning
         * and activity. While running, text streams into a StreamTextView. Once finished, plain
         * text completes the stream view in place and formatted text is rebuilt by NativeMessage,
         * then finishRow adds the accessories. finishing stops re-entry while the stream catches
         * up.
         */
        private void updateReply(MessageRow row, int messageIndex) {
            if (row.status == null || row.finalized || row.finishing) {
                return;
            }
            JSONObject message = row.message;
            String status = message.optString("status");
            String text = message.optString("text");
            // An empty modelLabel falls back to the model id.
            String meta = message.optString("modelLabel", message.optString("model"));
            if (meta.isEmpty()) {
                meta = message.optString("model");
            }
            boolean live = "running".equals(status);
            if (live) {
                if (text.isEmpty()) {
                    meta = "正在生成";
                }
            } else if (status.equals("error")) {
                meta = "生成失败";
            } else if (status.equals("stopped")) {
                meta = "已停止";
            }
            if (!meta.contentEquals(row.status.getText())) {
                row.status.setText(meta);
            }
            updateReasoning(row);
            updateActivity(row, live);
            if (live) {
                if (row.streaming == null) {
                    row.streaming = new StreamTextView(ui, messageSize, () -> {
                        if (scroll.followsBottom()) {
                            scroll.positionAfterLayout(Integer.MAX_VALUE);
                        }
                    });
                    row.body.addView(row.streaming, ui.lp(MATCH_PARENT, WRAP_CONTENT));
                }
                row.body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                row.streaming.show(text, workspace.motion);
                return;
            }

            row.body.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            row.finishing = true;
            Runnable publish = () -> {
                boolean readerAtBottom = row.streaming != null && scroll.followsBottom();
                if (!text.isEmpty() && row.streaming != null && !NativeMessage.needsFormatting(text)) {
                    row.streaming.finish(text);
                } else {
                    row.body.removeAllViews();
                    if (!text.isEmpty()) {
                        NativeMessage.add(ui, row.body, text, messageSize, MainActivity.this::copy);
                    }
                }
                finishRow(row, messageIndex, false);
                if (readerAtBottom) {
                    scroll.showLastWords(() -> row.card.getTop() + row.body.getBottom());
                }
            };
            // The stream view publishes once its text is visible, animating the ending only with
            // motion on and a done status.
            if (row.streaming != null && !text.isEmpty()) {
                row.streaming.finishWhenVisible(
                        text,
                        workspace.motion && "done".equals(status),
                        publish
                );
            } else {
                publish.run();
            }
        }

        /**
         * Shows the reasoning toggle once the reply has reasoning, labelled summary or chain by
         * reasoningSummary; open text is refreshed only when it changed.
         */
        private void updateReasoning(MessageRow row) {
            if (row.reasoning == null) {
                return;
            }
            String reasoning = row.message.optString("reasoning");
            if (reasoning.isEmpty()) {
                return;
            }
            boolean open = row.reasoningOpen;
            String title = row.message.optBoolean("reasoningSummary") ? "思考概括" : "思考链";
            String label = title + (open ? "  收起" : "  展开");
            if (!label.contentEquals(row.reasoningButton.getText())) {
                row.reasoningButton.setText(label);
            }
            row.reasoningButton.setVisibility(View.VISIBLE);
            if (open && !reasoning.contentEquals(row.reasoning.getText())) {
                row.reasoning.setText(reasoning);
            }
        }

        /**
         * Marks the row finished and adds an error box, a copy button for non-empty text and the
         * message actions control; replies also get artifacts and the metrics footer.
         */
        private void finishRow(MessageRow row, int messageIndex, boolean user) {
            row.finalized = true;
            JSONObject message = row.message;
            LinearLayout accessories = row.accessories;
            String text = message.optString("text");
            String error = message.optString("error");
            if (!error.isEmpty()) {
                TextView failure = ui.text(error, 12, ui.danger);
                ui.pad(failure, 10, 7, 10, 7);
                // Error background uses the stage colour in dark mode and a fixed pale tint in
                // light mode.
                ui.surface(failure, ui.dark ? ui.stage : 0xffffe8ee, NyaStyle.CONTROL, 0, 0);
                accessories.addView(failure, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            }
            if (!text.isEmpty()) {
                View copyButton = messageIcon("copy", "复制消息", () -> copy(text));
                LinearLayout.LayoutParams copyParams = ui.lp(31, 31);
                copyParams.gravity = Gravity.END;
                copyParams.topMargin = ui.dp(4);
                row.body.addView(copyButton, copyParams);
            }
            LinearLayout controls = ui.row();
            controls.setGravity(user ? Gravity.END : Gravity.START);
            controls.addView(messageIcon("more", "消息操作",
                    () -> showMessageActions(chat, message, ui.lastAction)), ui.lp(38, 38));
            accessories.addView(controls, ui.lp(MATCH_PARENT, WRAP_CONTENT));
            if (!user) {
                showArtifacts(accessories, message.optJSONArray("artifacts"));
                addReplyFooter(accessories, message);
            }
        }

        /**
         * Adds the hidden activity button and details column to a reply card; the button only
         * toggles details when activity details are enabled.
         */
        private void buildActivity(MessageRow row) {
            row.activityButton = ui.button("", ui.surface, ui.link, () -> {
                if (!workspace.activityDetail) {
                    return;
                }
                row.activityOpen = !row.activityOpen;
                updateActivity(row, "running".equals(row.message.optString("status")));
                expand(row.activityDetails, row.activityOpen);
            });
            row.activityButton.setVisibility(View.GONE);
            row.activityButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.activityButton.setSingleLine(true);
            row.activityButton.setEllipsize(TextUtils.TruncateAt.END);
            row.activityButton.setBackground(ui.states(ui.surface, ui.tinted, NyaStyle.CONTROL, ui.line));
            row.activityDetails = ui.column();
            ui.pad(row.activityDetails, 10, 6, 10, 8);
            ui.surface(row.activityDetails, ui.tinted, NyaStyle.CONTROL, 0, 0);
            row.activityDetails.setVisibility(View.GONE);
            LinearLayout.LayoutParams activityButtonParams = ui.lp(MATCH_PARENT, 38);
            activityButtonParams.bottomMargin = ui.dp(5);
            row.card.addView(row.activityButton, activityButtonParams);
            row.card.addView(row.activityDetails, ui.lp(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * Step count comes from activities, or from logs when absent. The row stays hidden for
         * zero steps, and for a finished single-step reply that used neither the phone agent nor
         * MCP. Live rows label the latest step, finished ones the total.
         */
        private void updateActivity(MessageRow row, boolean live) {
            if (!workspace.showActivity || row.activityButton == null) {
                return;
            }
            JSONArray activities = row.message.optJSONArray("activities");
            JSONArray logs = row.message.optJSONArray("logs");
            int count = activities != null ? activities.length()
                    : logs != null ? logs.length() : 0;
            if (count == 0 || !live && count == 1
                    && !row.message.optBoolean("agent") && !row.message.optBoolean("mcp")) {
                row.activityButton.setVisibility(View.GONE);
                row.activityDetails.setVisibility(View.GONE);
                return;
            }
            JSONObject latest = activities == null ? null : activities.optJSONObject(count - 1);
            String label = live
                    ? latest == null ? logs.optString(count - 1) : latest.optString("label")
                    : "活动 · " + count + " 步";
            if (workspace.activityDetail) {
                label += row.activityOpen ? "  ⌃" : "  ⌄";
            }
            if (!label.contentEquals(row.activityButton.getText())) {
                row.activityButton.setText(label);
            }
            row.activityButton.setVisibility(View.VISIBLE);
            row.activityButton.setClickable(workspace.activityDetail);
            // Details are built only while open, and only entries past activitiesShown are
            // appended, so streaming updates never duplicate earlier ones.
            if (!row.activityOpen) {
                return;
            }
            // Only append the entries that were not shown yet.
            for (int index = row.activitiesShown; index < count; index++) {
                JSONObject activity = activities == null ? null : activities.optJSONObject(index);
                String title = activity == null ? logs.optString(index) : activity.optString("label");
                String detail = activity == null ? "" : activity.optString("detail");
                TextView entry = ui.text(title + (detail.isEmpty() ? "" : "\n" + detail), 11, ui.muted);
                ui.pad(entry, 2, 4, 2, 4);
                if (!detail.isEmpty()) {
                    entry.setTextIsSelectable(true);
                }
                row.activityDetails.addView(entry);
            }
            row.activitiesShown = count;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable value) throws T { throw (T) value; }

    /**
     * Blurred strips drawn over the scrolled content: a 3.5dp blur at the top fading from the
     * stage colour to transparent, and an 8dp blur behind the floating composer. Each strip is
     * re-recorded into a RenderNode with a blur effect on every draw.
     */
    private static final class AcrylicEdges {
        private final int base;
        private final RenderNode upper = new RenderNode("Nya chat edge"), lower = new RenderNode("Nya composer backdrop");
        private final Paint fade = new Paint();

        AcrylicEdges(NyaStyle s) {
            base = s.stage;
            upper.setRenderEffect(RenderEffect.createBlurEffect(s.dp(3.5f), s.dp(3.5f), Shader.TileMode.CLAMP));
            lower.setRenderEffect(RenderEffect.createBlurEffect(s.dp(8f), s.dp(8f), Shader.TileMode.CLAMP));
        }

        /**
         * Records the content shifted so the strip starting at top lands at the node's origin,
         * then draws the blurred node clipped to the strip; the top strip also gets a gradient
         * from the opaque stage colour to the same colour with zero alpha.
         */
        void draw(Canvas canvas, View root, int top, int height, int width, boolean topEdge) {
            RenderNode node = topEdge ? upper : lower;
            node.setPosition(0, top, width, top + height);
            RecordingCanvas record = node.beginRecording(width, height);
            record.translate(root.getLeft(), root.getTop() - top);
            root.draw(record);
            node.endRecording();
            int state = canvas.save();
            canvas.clipRect(0, top, width, top + height);
            canvas.drawRenderNode(node);
            if (topEdge) {
                fade.setShader(new LinearGradient(0, top, 0, top + height, base, base & 0xffffff,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, width, top + height, fade);
            }
            canvas.restoreToCount(state);
        }
    }

    /**
     * Scroll view whose requested positions apply after layout, so a target measured from new
     * content is reached once that content has its height; any touch cancels pending targets.
     */
    private final class ChatViewport extends ScrollView {
        private int requested = -1;
        private IntSupplier finishPosition;
        private boolean touching;
        int glassHeight;
        Runnable scrollFeedback;
        private AcrylicEdges acrylic;

        ChatViewport() {
            super(MainActivity.this);
            setClipChildren(true);
            setClipToPadding(true);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        /**
         * Falls back to a normal draw below API 31, with blur off, without hardware acceleration
         * or without content. Otherwise draws the content clipped between the strips, then the
         * blurred strips. The top strip appears only once scrolled, up to 17dp or a quarter of the
         * height; the bottom strip matches the composer, up to a third.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !workspace.blur || !canvas.isHardwareAccelerated()
                    || getWidth() < 1 || getHeight() < 1 || getChildCount() != 1
                    || !(getChildAt(0) instanceof LinearLayout)
                    || ((LinearLayout) getChildAt(0)).getChildCount() == 0) {
                super.dispatchDraw(canvas);
                return;
            }
            int top = getScrollY(), height = getHeight();
            int upper = top > 0 ? Math.min(ui.dp(17), height / 4) : 0;
            int lower = Math.min(glassHeight, height / 3);
            if (upper + lower == 0) {
                super.dispatchDraw(canvas);
                return;
            }
            if (acrylic == null) acrylic = new AcrylicEdges(ui);
            int save = canvas.save();
            int width = getWidth(), lowerTop = top + height - lower;
            canvas.clipRect(0, top + upper, width, lowerTop);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
            View root = getChildAt(0);
            if (upper > 0) acrylic.draw(canvas, root, top, upper, getWidth(), true);
            if (lower > 0) acrylic.draw(canvas, root, lowerTop, lower, getWidth(), false);
        }

        /**
         * At the bottom means within 30dp of the end and not under the user's finger.
         */
        boolean followsBottom() {
            return !touching && (getChildCount() == 0
                    || getChildAt(0).getHeight() - getHeight() - getScrollY() <= ui.dp(30));
        }

        /**
         * Integer.MAX_VALUE means the bottom, resolved in onLayout to the content height, which
         * scrollTo then clamps.
         */
        void positionAfterLayout(int y) {
            finishPosition = null;
            requested = y;
            requestLayout();
        }

        /**
         * Scrolls just enough for the supplied position to sit above the composer and never
         * scrolls up.
         */
        void showLastWords(IntSupplier position) {
            requested = -1;
            finishPosition = position;
            requestLayout();
        }

        boolean requestedBottom() { return requested == Integer.MAX_VALUE; }

        /**
         * A new touch cancels pending scroll targets so the reader's own scrolling wins.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    requested = -1;
                    finishPosition = null;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            if (scrollFeedback != null) scrollFeedback.run();
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (requested >= 0 && !touching) {
                int y = requested == Integer.MAX_VALUE && getChildCount() > 0
                        ? getChildAt(0).getHeight() : requested;
                requested = -1;
                scrollTo(0, y);
            }
            if (finishPosition != null && !touching) {
                int y = finishPosition.getAsInt();
                finishPosition = null;
                // Example: a reply ending at 2000px in an 800px view with a 120px composer scrolls
                // to at least 2000 - 800 + 120 + 12dp.
                scrollTo(0, Math.max(getScrollY(), y - getHeight() + glassHeight + ui.dp(12)));
            }
            if (scrollFeedback != null) scrollFeedback.run();
        }
    }

    /**
     * Rail card for a chat, tile or minimized group, drawn as a slightly turned page with a second
     * sheet behind grouped entries and corner badges for running, finished-unread and failed
     * states. Tapping restores the chat, long pressing drags it, and drops move windows.
     */
    private final class StageCard extends FrameLayout {
        final Workspace.Chat chat;
        final Workspace.Tile tile;
        final TextView title, excerpt, status;
        final FrameLayout badges;
        final View busy, good, bad;

        StageCard(Workspace.Chat chat, Workspace.Tile tile, int index) {
            super(MainActivity.this);
            this.chat = chat;
            this.tile = tile;
            setClipChildren(false);
            setClipToPadding(false);
            ui.surface(this, 0, NyaStyle.CONTROL, 0, 3);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    // The outline covers only the lower half, inset 7dp, so the shadow shows under
                    // the card's bottom edge; tiny views get none.
                    int inset = ui.dp(7), depth = view.getHeight() - ui.dp(3);
                    if (view.getWidth() <= inset * 2 || depth <= view.getHeight() / 2) return;
                    outline.setRoundRect(inset, view.getHeight() / 2, view.getWidth() - inset, depth,
                            ui.dp(9));
                }
            });

            // The first card tilts least. anchor sets the vertical pivot: 2.0 for indexes 0 and 1,
            // then 0.85 lower per index, floored at 0.35. Example: index 2 gives 1.15, index 3
            // gives 0.35. The layout listener offsets the body to cancel the shift scaling around
            // that pivot causes.
            int level = index == 0 ? 1 : 0;
            float anchor = Math.max(0.35f, 2f - Math.max(0, index - 1) * 0.85f);
            LinearLayout body = ui.column();
            body.setCameraDistance(ui.dp(2_400));
            body.setRotationY(level != 0 ? 3.8f : 12f);
            body.setScaleX(level != 0 ? 0.97f : 0.94f);
            body.setScaleY(0.96f);
            body.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                    oldRight, oldBottom) -> {
                float height = bottom - top;
                view.setPivotY(height * anchor);
                view.setTranslationY((height * 0.5f - height * anchor) * (1 - 0.96f));
            });
            body.setGravity(Gravity.CENTER_VERTICAL);
            ui.pad(body, 7, 8, 6, 6);
            if (tile != null ? tile.panes.size() > 1
                    : !expandMinimized && workspace.minimized.size() > 1) {
                View paper = new View(MainActivity.this);
                ui.surface(paper, ui.tinted, 8, ui.line, 1);
                paper.setRotation(4f);
                paper.setTranslationY(ui.dp(5));
                FrameLayout.LayoutParams second = ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL);
                second.setMargins(ui.dp(4), 0, ui.dp(2), 0);
                addView(paper, second);
            }
            ui.surface(body, ui.surface, NyaStyle.CONTROL, ui.line, 0);
            addView(body, ui.fp(MATCH_PARENT, MATCH_PARENT, Gravity.FILL));
            setForeground(ui.states(0, ui.tinted, NyaStyle.CONTROL, 0));

            title = ui.text("", 10, ui.ink);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            excerpt = ui.text("", 8, ui.muted);
            excerpt.setMaxLines(2);
            excerpt.setEllipsize(TextUtils.TruncateAt.END);
            status = ui.text("", 8, ui.link);
            status.setSingleLine();
            status.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(title);
            ui.space(body, 4);
            body.addView(excerpt);
            ui.space(body, 4);
            body.addView(status);

            badges = new FrameLayout(MainActivity.this);
            badges.setClipChildren(false);
            badges.setElevation(ui.dp(5));
            FrameLayout.LayoutParams badgeShelf = ui.fp(17, 22, Gravity.TOP | Gravity.RIGHT);
            badgeShelf.topMargin = ui.dp(4);
            badgeShelf.rightMargin = ui.dp(4);
            addView(badges, badgeShelf);
            ProgressBar spinner = new ProgressBar(ui.context);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(ui.link));
            busy = spinner;
            good = new NyaStyle.Glyph(MainActivity.this, "check", ui.green);
            bad = new NyaStyle.Glyph(MainActivity.this, "close", ui.danger);
            View[] markers = {busy, good, bad};
            int kind = 0;
            for (View marker : markers) {
                // Badge backgrounds: accent for running, green for finished, and for failed the
                // stage colour in dark mode or a fixed pale tint in light mode.
                int paper = kind == 2
                        ? (ui.dark ? ui.stage : 0xffffe6ec)
                        : kind == 1 ? ui.greenWash : ui.accentWash;
                ui.surface(marker, paper, 9, 0, 2);
                badges.addView(marker, ui.fp(16, 16, Gravity.TOP | Gravity.RIGHT));
                kind++;
            }

            ui.bind(this, () -> restore(chat));
            setOnLongClickListener(view -> {
                startTaskDrag(view, chat);
                return true;
            });
            // A chat from the active tile dropped here is minimized; a chat from another tile
            // dropped on a tile card moves its tile to this card's index.
            setOnDragListener((view, drag) -> {
                if (!(drag.getLocalState() instanceof Workspace.Chat)) return false;
                Workspace.Chat moving = (Workspace.Chat) drag.getLocalState();
                if (drag.getAction() == DragEvent.ACTION_DROP && moving != chat) {
                    Workspace.Tile source = workspace.containing(moving);
                    if (source == workspace.active) {
                        changePlacement(() -> workspace.minimize(moving), TO_DOCK);
                    } else if (source != null && tile != null) {
                        changePlacement(() -> workspace.move(source, workspace.tiles.indexOf(tile)));
                    }
                }
                return true;
            });
            refresh();
        }

        /**
         * Excerpt: the last reply's text, or a draft marker, whitespace collapsed within the first
         * 120 characters and then cut to 70. State spans the tile's panes, or every minimized chat
         * for the collapsed group card; running beats failed, which beats finished-unread. The
         * badge states leave the visible line empty but stay in the accessibility text.
         */
        void refresh() {
            if (!chat.title.contentEquals(title.getText())) title.setText(chat.title);
            JSONObject last = chat.last();
            String line = last == null ? chat.hasDraft() ? "草稿" : "" : last.optString("text").trim();
            String value = line.substring(0, Math.min(120, line.length())).replaceAll("\\s+", " ");
            value = value.substring(0, Math.min(70, value.length()));
            if (!value.contentEquals(excerpt.getText())) excerpt.setText(value);
            excerpt.setVisibility(value.isEmpty() ? GONE : VISIBLE);

            Iterable<Workspace.Chat> chats = tile != null ? tile.panes
                    : !expandMinimized && !workspace.minimized.isEmpty()
                            && workspace.minimized.get(0) == chat
                            ? workspace.minimized : Collections.singletonList(chat);
            boolean running = false, unread = false, failed = false;
            for (Workspace.Chat member : chats) {
                JSONObject reply = member.last();
                if (reply == null) continue;
                String phase = reply.optString("status");
                running |= "running".equals(phase);
                if (!reply.optString("id").equals(member.seenReply)) {
                    unread |= "done".equals(phase);
                    failed |= "error".equals(phase) || "stopped".equals(phase);
                }
            }
            busy.setVisibility(running ? VISIBLE : GONE);
            good.setVisibility(!running && !failed && unread ? VISIBLE : GONE);
            bad.setVisibility(!running && failed ? VISIBLE : GONE);
            String note = running ? "生成中" : failed ? "中止或失败" : unread ? "已完成"
                    : tile == null ? "已收起" : tile.panes.size() > 1 ? "双窗口" : "";
            // The badges already show these states, so the visible line stays empty for them.
            String shown = running || failed || unread ? "" : note;
            if (!shown.contentEquals(status.getText())) status.setText(shown);
            status.setVisibility(shown.isEmpty() ? GONE : VISIBLE);
            String accessibility = "切换到 " + chat.title + (note.isEmpty() ? "" : " " + note);
            if (!accessibility.equals(getContentDescription())) setContentDescription(accessibility);
        }
    }

    /**
     * Drawer shell that follows a leftward drag and closes past a threshold, letting vertical
     * drags and taps through to its children.
     */
    private final class DrawerShell extends LinearLayout {
        final PanelLayer layer;
        VelocityTracker velocity;
        boolean tracking, dragging;
        float startX, startY, startingOffset;

        DrawerShell(PanelLayer layer) {
            super(MainActivity.this);
            this.layer = layer;
            setOrientation(VERTICAL);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getRawX();
                    startY = event.getRawY();
                    tracking = true;
                    dragging = false;
                    if (velocity != null) velocity.recycle();
                    velocity = VelocityTracker.obtain();
                    velocity.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX() - startX;
                    float vertical = Math.abs(event.getRawY() - startY);
                    if (vertical > ui.dp(14) && vertical > Math.abs(x)) tracking = false;
                    // Dragging starts after 12dp leftward and 1.35 times the vertical distance;
                    // mostly vertical movement beyond 14dp stops tracking.
                    if (tracking && x < -ui.dp(12) && -x > vertical * 1.35f) {
                        beginDrag();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clearVelocity();
                    break;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (velocity == null || !tracking) return super.onTouchEvent(event);
            velocity.addMovement(event);
            int action = event.getActionMasked();
            float delta = event.getRawX() - startX;
            if (!dragging && action == MotionEvent.ACTION_MOVE && delta < -ui.dp(10)) beginDrag();
            if (!dragging) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    clearVelocity();
                }
                return super.onTouchEvent(event);
            }

            // Offset stays between fully hidden (minus the width) and fully open (0).
            float offset = Math.max(-getWidth(), Math.min(0, startingOffset + delta));
            if (action == MotionEvent.ACTION_MOVE) {
                setTranslationX(offset);
                // The backdrop fades with the drawer, from 0x88 in dark mode or 0x51 in light mode
                // down to 0.
                layer.screen.getBackground().setAlpha((int) ((ui.dark ? 0x88 : 0x51)
                        * (offset / getWidth() + 1)));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                velocity.computeCurrentVelocity(1_000);
                // Closes beyond 32% of the width, or beyond 22dp with a leftward speed over 630dp
                // per second. Example: a 300px drawer dragged 100px (33%) closes; otherwise it
                // springs back.
                boolean close = action == MotionEvent.ACTION_UP
                        && (-offset > getWidth() * 0.32f
                        || offset < -ui.dp(22) && velocity.getXVelocity() < -ui.dp(630));
                clearVelocity();
                if (close && panels.peek() == layer) closePanel();
                else {
                    if (workspace.motion) animate().translationX(0)
                            .setDuration(220).setInterpolator(NyaStyle.RETURN).start();
                    else setTranslationX(0);
                    layer.screen.getBackground().setAlpha(ui.dark ? 0x88 : 0x51);
                }
            }
            return true;
        }

        private void beginDrag() {
            if (dragging) return;
            animate().cancel();
            layer.screen.animate().cancel();
            startingOffset = getTranslationX();
            layer.screen.setAlpha(1);
            dragging = true;
        }

        private void clearVelocity() {
            tracking = false;
            if (velocity != null) {
                velocity.recycle();
                velocity = null;
            }
        }
    }

    /**
     * User bubble sized to fit its text on one line plus 27dp, at least 67dp (224dp with files),
     * and never wider than the available width or 460dp.
     */
    private final class UserBubble extends LinearLayout {
        private final int preferredWidth;

        UserBubble(JSONObject turn, int textSp) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTypeface(ui.font);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    ui.sp(textSp), getResources().getDisplayMetrics()));
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(
                    turn.optString("text"), paint));
            JSONArray files = turn.optJSONArray("files");
            int minimum = files != null && files.length() > 0 ? 224 : 67;
            preferredWidth = Math.max(textWidth + ui.dp(27), ui.dp(minimum));
        }

        @Override protected void onMeasure(int specWidth, int specHeight) {
            int cap = ui.dp(460);
            int available = Math.min(MeasureSpec.getSize(specWidth), cap);
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(preferredWidth, available),
                    MeasureSpec.EXACTLY), specHeight);
        }
    }
}
