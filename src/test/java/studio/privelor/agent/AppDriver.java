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

/** Drives MainActivity as a user would: finds views by their text or description, taps and types. */
final class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    AppDriver() { this(Robolectric.buildActivity(MainActivity.class).setup()); }

    AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        idle();
    }

    /** Closes this activity and starts a new one on the same stored state. */
    AppDriver relaunch() {
        controller.pause().stop().destroy();
        return new AppDriver();
    }

    void idle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what + "; screen: " + screen());
    }

    void waitFor(String text) { until(text, () -> find(text) != null); }

    static List<View> all(View view, List<View> out) {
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
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
            field.setAccessible(true);
            roots.addAll((List<View>) field.get(global));
        } catch (ReflectiveOperationException e) { roots.add(activity.getWindow().getDecorView()); }
        return roots;
    }

    static String label(View view) {
        if (view instanceof TextView text && text.getText() != null && text.getText().length() > 0)
            return text.getText().toString();
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The last visible view whose text or description equals the given text (the newest panel's). */
    View find(String text) {
        View found = null;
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
        if (view == null) view = findContaining(text);
        assertNotNull("no view " + text + " on " + screen(), view);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        idle();
    }

    /** Types into the field whose hint, or the label just before it, is the given text. */
    EditText field(String hint) {
        EditText match = null;
        View previous = null;
        for (View view : views()) {
            if (view instanceof EditText edit && (hint.equals(String.valueOf(edit.getHint()))
                    || (previous != null && label(previous).equals(hint)))) match = edit;
            if (!(view instanceof ViewGroup)) previous = view;
        }
        assertNotNull("no field " + hint + " on " + screen(), match);
        return match;
    }

    void type(String hint, String text) {
        field(hint).setText(text);
        idle();
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        for (View view : views()) {
            String label = label(view);
            if (!label.isEmpty()) out.append(label.replace('\n', ' ')).append(" | ");
        }
        return out.toString();
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
