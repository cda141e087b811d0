/*
 * Drives MainActivity under Robolectric the way a user would. It collects every visible view from
 * all window roots, matches views by text or content description, and taps or types into them.
 * idle advances the main looper's clock, while until mixes idling with real sleeps so the app's
 * worker threads can progress between checks. fresh resets process-wide state and must run before
 * a test touches the engine. The higher-level helpers script the settings screens by their
 * on-screen labels.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import studio.privelor.stubs.AndroidKeyStoreStub;
import studio.privelor.stubs.Stubs;

/** Drives MainActivity as a user would: finds views by their text or description, taps and types. */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume; the other constructor then
     * idles.
     */
    AppDriver() { this(Robolectric.buildActivity(MainActivity.class).setup()); }

    /**
     * Starts the stand-ins and the keystore stand-in, and drops the engine singleton an earlier
     * test left, as a new process would: each test starts on its own fresh application.
     */
    static void fresh() throws Exception {
        Stubs.start();
        AndroidKeyStoreStub.install();
        // Clears AgentEngine's private static instance by reflection, so the next AgentEngine.get
        // builds a new engine on the current application.
        java.lang.reflect.Field engine = AgentEngine.class.getDeclaredField("instance");
        engine.setAccessible(true);
        engine.set(null, null);
    }

    AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Idling here lets work posted during setup settle before a test inspects the screen.
        idle();
    }

    /** Closes this activity and starts a new one on the same stored state. */
    AppDriver relaunch() {
        // The old activity is fully destroyed before a new one is built. Stored settings and chats
        // survive because both activities share the same application files.
        controller.pause().stop().destroy();
        return new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
    }

    void idle() {
        // Three 400 ms steps advance the looper clock by 1.2 s, running delayed posts that fall
        // due within it.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            // The real sleep gives background threads time; an interrupt becomes an
            // AssertionError.
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what + "; screen: " + screen());
    }

    void waitFor(String text) { until(text, () -> find(text) != null); }

    static List<View> all(View view, List<View> out) {
        // INVISIBLE and GONE views are skipped together with their whole subtree. The walk is
        // preorder, so a parent always comes before its children in the list.
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), out);
        return out;
    }

    List<View> views() {
        List<View> out = new ArrayList<>();
        for (View root : roots()) all(root, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        try {
            // Reads WindowManagerGlobal's mViews so that dialogs and popups are searched too. If
            // any reflective step fails, only the activity's decor view is walked.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            roots.addAll((List<View>) field.get(global));
        } catch (ReflectiveOperationException e) { roots.add(activity.getWindow().getDecorView()); }
        return roots;
    }

    static String label(View view) {
        // Non-empty TextView text wins over the content description; a view with neither gives "".
        if (view instanceof TextView text && text.getText() != null && text.getText().length() > 0)
            return text.getText().toString();
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The last visible view whose text or description equals the given text (the newest panel's). */
    View find(String text) {
        View found = null;
        // Each match overwrites the previous one, so the last view in traversal order wins.
        for (View view : views()) if (label(view).equals(text)) found = view;
        return found;
    }

    View findContaining(String text) {
        View found = null;
        for (View view : views()) if (label(view).contains(text)) found = view;
        return found;
    }

    void tap(String text) {
        View view = find(text);
        // An exact label match is tried first, and only then a substring match.
        if (view == null) view = findContaining(text);
        assertNotNull("no view " + text + " on " + screen(), view);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        idle();
    }

    /** The newest field whose label (its description) or hint is the given text. */
    EditText field(String name) {
        EditText match = null;
        for (View view : views())
            if (view instanceof EditText edit && (name.equals(String.valueOf(edit.getContentDescription()))
                    || name.equals(String.valueOf(edit.getHint())))) match = edit;
        assertNotNull("no field " + name + " on " + screen(), match);
        return match;
    }

    void type(String name, String text) {
        field(name).setText(text);
        idle();
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) {
            String label = label(view);
            // Newlines become spaces so the failure message stays on one line.
            if (!label.isEmpty()) out.append(label.replace('\n', ' ')).append(" | ");
        }
        return out.toString();
    }

    /** Sets up the custom provider at the model stand-in through the settings, as a user would. */
    void connectModel() {
        tap("打开历史侧栏");
        tap("设置");
        tap("模型服务商");
        tap("自定义");
        type("API 地址", Stubs.modelBase());
        type("API Key", Stubs.MODEL_KEY);
        type("模型 ID", "stub-chat");
        tap("保存并使用");
        // Connection is confirmed only once a view labelled with the model id appears.
        until("the model to be connected", () -> find("模型 · stub-chat") != null);
    }

    /** Closes every open panel, as the back key does. */
    void home() {
        // At most 8 back presses; it stops early once neither the back nor the close-drawer label
        // is visible.
        for (int i = 0; i < 8 && (find("返回") != null || find("关闭侧栏") != null); i++) {
            activity.onBackPressed();
            idle();
        }
    }

    /** Opens 设置 → page through the history drawer. */
    void settings(String page) {
        home();
        tap("打开历史侧栏");
        tap("设置");
        tap(page);
    }

    /** Types a message into the composer of the current chat and sends it. */
    void send(String text) {
        type("发消息…", text);
        tap("发送");
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
