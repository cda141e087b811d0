/*
 * Lets a job thread drive the phone through accessibility. readScreen walks the active window into
 * a numbered JSON node list kept in snapshot, and execute then acts on those ids, on screen
 * coordinates or through global actions, always answering with a {success, error} object. Node and
 * overlay work runs on the main thread through onMain, which makes the caller wait up to five
 * seconds, or through onMainLater, which does not wait. actionDescription and sensitive describe
 * and screen an action before it runs, and confirm shows that text in a top overlay card with 拒绝
 * and 允许 buttons. The shown counter links confirm, showStatus and hideStatus, so a late answer
 * never overwrites newer overlay content.
 */
package studio.privelor.agent;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone assistant. AgentEngine drives it from a job thread; the node snapshot and the overlay
 * are touched on the main thread only, and job-thread calls wait for that work.
 */
public final class PhoneAccessibilityService extends AccessibilityService {
    /**
     * MAX_NODES caps the nodes kept in a snapshot, MAX_VISITED caps every node popped (skipped
     * containers included), MAX_TEXT is the clip length and MAX_APPS caps the launcher list.
     */
    private static final int MAX_NODES = 160, MAX_VISITED = 3000, MAX_TEXT = 160, MAX_APPS = 300;
    private static final long CONFIRM_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
    // Matched against the lower-cased description, which holds the node text and the model's reason.
    private static final String[] SENSITIVE = {"支付", "付款", "转账", "购买", "下单", "结算", "红包",
            "发送", "发布", "发表", "删除", "清空", "卸载", "pay", "send", "delete", "remove", "purchase",
            "buy", "checkout", "transfer", "uninstall"};
    /**
     * Written in onServiceConnected and release, read by job threads through connected(); volatile
     * so those threads see the latest value.
     */
    private static volatile PhoneAccessibilityService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The nodes of the latest readScreen; a node's id is its index here.
     */
    private final List<AccessibilityNodeInfo> snapshot = new ArrayList<>();
    /**
     * Null while no overlay window is attached: show creates it on first use and hideStatus
     * removes it.
     */
    private LinearLayout overlay;
    // Counts overlay contents, so an answered confirmation restores the status only if nothing
    // replaced it meanwhile.
    private int shown;
    /**
     * The latest status text and stop action are kept so that confirm can redraw the status after
     * an approval.
     */
    private String statusText = "";
    private Runnable statusStop;

    static PhoneAccessibilityService connected() { return instance; }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override public void onInterrupt() { }

    @Override
    public boolean onUnbind(Intent intent) {
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        // Clears the static reference only when it still points here, so teardown of an old
        // instance never hides a newer connected one.
        if (instance == this) instance = null;
        hideStatus();
    }

    /**
     * A transition without an active window fails with an IllegalStateException cause, as does a
     * failed or too early screenshot; AgentEngine retries those or reads without the picture.
     */
    JSONObject readScreen(boolean screenshot) throws ExecutionException, InterruptedException {
        // The screenshot is taken and awaited on the calling thread before the tree is read on the
        // main thread; below API 30 the request is dropped and the result has no screenshot_data.
        String image = screenshot && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? screenshot() : null;
        return onMain(() -> snapshot(image));
    }

    private JSONObject snapshot(String image) throws JSONException {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        // Thrown inside onMain, so it reaches readScreen as the cause of an ExecutionException,
        // and execute reports its message.
        if (root == null) throw new IllegalStateException("当前没有可读取的前台窗口。");
        // Ids from an earlier read stop resolving as soon as this runs, because they index the new
        // list.
        snapshot.clear();
        JSONArray nodes = new JSONArray();
        ArrayDeque<AccessibilityNodeInfo> pending = new ArrayDeque<>();
        pending.push(root);
        Rect bounds = new Rect();
        int visited = 0;
        // visited is only incremented once the first two conditions hold; the walk stops at 160
        // kept nodes or 3000 popped nodes, whichever comes first.
        while (!pending.isEmpty() && snapshot.size() < MAX_NODES && visited++ < MAX_VISITED) {
            AccessibilityNodeInfo node = pending.pop();
            // Children go on the stack in reverse, so nodes come out in screen order.
            for (int i = node.getChildCount() - 1; i >= 0; i--) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) pending.push(child);
            }
            CharSequence text = node.getText(), description = node.getContentDescription();
            // Plain layout containers are left out to keep the snapshot short.
            if (!node.isVisibleToUser() || !(node.isClickable() || node.isEditable() || node.isScrollable()
                    || !TextUtils.isEmpty(text) || !TextUtils.isEmpty(description))) continue;
            node.getBoundsInScreen(bounds);
            snapshot.add(node);
            // The id is the node's index in snapshot, as a string, so node() can look it up again
            // later.
            JSONObject item = new JSONObject().put("id", String.valueOf(snapshot.size() - 1));
            if (!TextUtils.isEmpty(text)) item.put("text", clip(text));
            if (!TextUtils.isEmpty(description)) item.put("description", clip(description));
            item.put("class", className(node));
            if (node.isClickable()) item.put("clickable", true);
            if (node.isEditable()) item.put("editable", true);
            if (node.isScrollable()) item.put("scrollable", true);
            // Bounds are [left, top, right, bottom] in screen pixels, the same coordinates that
            // tap and swipe take.
            nodes.put(item.put("bounds", new JSONArray().put(bounds.left).put(bounds.top)
                    .put(bounds.right).put(bounds.bottom)));
        }
        JSONObject screen = new JSONObject().put("package", plain(root.getPackageName())).put("nodes", nodes);
        // Set when a cap ended the walk with nodes still waiting on the stack.
        if (!pending.isEmpty()) screen.put("truncated", true);
        if (image != null) screen.put("screenshot_data", image);
        return screen;
    }

    /**
     * A PNG data URL of the default display, at most 720 px wide. Needs API 30.
     */
    private String screenshot() throws ExecutionException, InterruptedException {
        CompletableFuture<ScreenshotResult> shot = new CompletableFuture<>();
        try {
            // Runnable::run runs the callback directly on whatever thread delivers it, and the
            // future hands the result to the waiting thread.
            takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult result) { shot.complete(result); }
                @Override public void onFailure(int code) {
                    shot.completeExceptionally(new IllegalStateException("截图失败（" + code + "）。"));
                }
            });
            // A failure callback makes get throw ExecutionException with the IllegalStateException
            // as its cause, which passes straight out of this method; a timeout is caught below.
            ScreenshotResult result = shot.get(5, TimeUnit.SECONDS);
            HardwareBuffer buffer = result.getHardwareBuffer();
            try {
                // Copies the frame into a software ARGB_8888 bitmap, because the hardware buffer
                // is closed in finally before returning.
                Bitmap bitmap = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace())
                        .copy(Bitmap.Config.ARGB_8888, false);
                // Keeps the aspect ratio: a 1080×2400 frame becomes 720×(2400·720/1080) =
                // 720×1600; Math.max stops a very wide frame from reaching height 0.
                if (bitmap.getWidth() > 720) bitmap = Bitmap.createScaledBitmap(bitmap, 720,
                        Math.max(1, bitmap.getHeight() * 720 / bitmap.getWidth()), true);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            } finally {
                buffer.close();
            }
        } catch (TimeoutException | RuntimeException exception) {
            // Wraps timeouts and runtime failures so readScreen's callers always see an
            // ExecutionException whose cause is an IllegalStateException.
            throw new ExecutionException(new IllegalStateException("截图失败。", exception));
        }
    }

    /**
     * Runs work on the main thread (at once when already there) and waits for it. A busy main
     * thread counts as a transition.
     */
    private <T> T onMain(Callable<T> work) throws ExecutionException, InterruptedException {
        FutureTask<T> task = new FutureTask<>(work);
        // On the main thread the task runs inline, because posting it and then waiting would block
        // the main thread until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main.post(task);
        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            // cancel(false) keeps a task that has not started yet from running later; a task that
            // is already running finishes.
            task.cancel(false);
            throw new ExecutionException(new IllegalStateException("界面暂时没有响应。"));
        }
    }

    /**
     * Fire-and-forget form of onMain for overlay updates; the caller does not wait.
     */
    private void onMainLater(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) work.run();
        else main.post(work);
    }

    /**
     * Failures come back as {success: false, error}; only an interrupt escapes.
     */
    JSONObject execute(JSONObject action, AtomicBoolean stopped) throws Exception {
        // A missing action gives an empty string, which falls through to the unsupported-action
        // error.
        String kind = action.optString("action");
        try {
            switch (kind) {
                case "read_screen": return readScreen(false).put("success", true);
                case "list_apps": return result(true, null).put("apps", apps());
                case "open_app": {
                    Intent launch = getPackageManager().getLaunchIntentForPackage(action.optString("package"));
                    if (launch == null) return result(false, "找不到可以打开的应用：" + action.optString("package"));
                    // NEW_TASK is needed to start an activity from the service's context.
                    startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return result(true, null);
                }
                // Node actions run on the main thread because snapshot is only touched there.
                case "click": case "input": case "scroll": return onMain(() -> nodeAction(action));
                case "tap": case "swipe": return gesture(action, kind.equals("swipe"));
                case "back": return result(performGlobalAction(GLOBAL_ACTION_BACK), "系统拒绝了返回操作。");
                case "home": return result(performGlobalAction(GLOBAL_ACTION_HOME), "系统拒绝了回到桌面。");
                case "wait": {
                    // The wait is clamped to 0–10000 ms with a default of 1000: 25000 becomes
                    // 10000 and -5 becomes 0.
                    long end = System.currentTimeMillis() + Math.max(0, Math.min(10_000, action.optInt("milliseconds", 1000)));
                    while (!stopped.get() && System.currentTimeMillis() < end) Thread.sleep(50);
                    return result(true, null);
                }
                default: return result(false, "不支持的手机操作：" + kind);
            }
        } catch (ExecutionException exception) {
            // Covers onMain timeouts and errors thrown inside main-thread work, e.g. the stale-id
            // IllegalArgumentException from nodeAction.
            return result(false, plain(exception.getCause().getMessage()));
        } catch (RuntimeException exception) {
            // Covers runtime failures on the job thread itself, such as a refused startActivity;
            // InterruptedException is not caught and escapes.
            return result(false, plain(exception.getMessage()));
        }
    }

    private JSONObject nodeAction(JSONObject action) throws JSONException {
        AccessibilityNodeInfo node = node(action);
        if (node == null) throw new IllegalArgumentException("节点 id 不在最新的屏幕快照中，请先读取屏幕。");
        switch (action.optString("action")) {
            case "input": {
                if (!node.isEditable()) return result(false, "这个节点不能输入文字。");
                Bundle arguments = new Bundle();
                // A missing text argument sets an empty string.
                arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, action.optString("text"));
                return result(node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments), "输入失败。");
            }
            case "scroll": {
                // The scroll goes to the node itself or the nearest scrollable ancestor found by
                // ancestor().
                AccessibilityNodeInfo target = ancestor(node, AccessibilityNodeInfo::isScrollable);
                // Any direction other than "backward", including none, scrolls forward.
                int direction = "backward".equals(action.optString("direction"))
                        ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
                return result(target != null && target.performAction(direction), "这个位置不能滚动。");
            }
            default: {
                // A text inside a clickable row is clicked through the row.
                AccessibilityNodeInfo target = ancestor(node, AccessibilityNodeInfo::isClickable);
                return result(target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK), "点击失败。");
            }
        }
    }

    /**
     * Returns null for a non-numeric id, an id outside the latest snapshot, or a missing id;
     * optString also accepts a numeric id.
     */
    private AccessibilityNodeInfo node(JSONObject action) {
        try {
            int index = Integer.parseInt(action.optString("id").trim());
            return index >= 0 && index < snapshot.size() ? snapshot.get(index) : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static AccessibilityNodeInfo ancestor(AccessibilityNodeInfo node, Predicate<AccessibilityNodeInfo> test) {
        // Tests the node itself and then up to seven parents, eight nodes in all.
        for (int depth = 0; node != null && depth < 8; depth++, node = node.getParent()) {
            if (test.test(node)) return node;
        }
        return null;
    }

    /**
     * Waits for the system to finish the gesture, at most two seconds past its duration.
     */
    private JSONObject gesture(JSONObject action, boolean swipe) throws Exception {
        String[] keys = swipe ? new String[]{"x", "y", "end_x", "end_y"} : new String[]{"x", "y"};
        for (String key : keys) {
            // optInt defaults to -1, so a missing or negative coordinate is rejected; a swipe also
            // needs end_x and end_y.
            if (action.optInt(key, -1) < 0) return result(false, "缺少有效的坐标 " + key + "。");
        }
        Path path = new Path();
        path.moveTo(action.optInt("x"), action.optInt("y"));
        if (swipe) path.lineTo(action.optInt("end_x"), action.optInt("end_y"));
        // A tap is a fixed 60 ms stroke; a swipe lasts 50–5000 ms with a default of 300, so 10
        // becomes 50.
        long duration = swipe ? Math.max(50, Math.min(5_000, action.optInt("milliseconds", 300))) : 60;
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        boolean sent = dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(),
                new GestureResultCallback() {
                    @Override public void onCompleted(GestureDescription gesture) { done.complete(true); }
                    @Override public void onCancelled(GestureDescription gesture) { done.complete(false); }
                }, null);
        if (!sent) return result(false, "系统拒绝了这个手势。");
        try {
            // The wait is the stroke length plus two seconds, e.g. 2300 ms for a default swipe; a
            // completed gesture gives success and a cancelled one gives the error.
            return result(done.get(duration + 2_000, TimeUnit.MILLISECONDS), "手势被系统取消。");
        } catch (TimeoutException exception) {
            return result(false, "手势没有按时完成。");
        }
    }

    private JSONArray apps() throws JSONException {
        PackageManager manager = getPackageManager();
        JSONArray apps = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String name = info.activityInfo.packageName;
            // A package with several launcher activities is listed once, under the label of the
            // first activity returned.
            if (apps.length() < MAX_APPS && seen.add(name)) {
                apps.put(new JSONObject().put("label", plain(info.loadLabel(manager))).put("package", name));
            }
        }
        return apps;
    }

    private static JSONObject result(boolean success, String error) throws JSONException {
        JSONObject result = new JSONObject().put("success", success);
        // The error is added only on failure, so callers can pass their failure text whatever the
        // outcome.
        return success ? result : result.put("error", error);
    }

    /**
     * The model's reason follows on its own line.
     */
    String actionDescription(JSONObject action) throws Exception {
        String what;
        switch (action.optString("action")) {
            // Node labels are read on the main thread; an id that no longer resolves is shown as
            // 已失效的节点.
            case "click": what = "点击「" + onMain(() -> label(node(action))) + "」"; break;
            case "input": what = "在「" + onMain(() -> label(node(action))) + "」中输入「" + clip(action.optString("text")) + "」"; break;
            case "scroll": what = ("backward".equals(action.optString("direction")) ? "向后" : "向前") + "滚动「"
                    + onMain(() -> label(node(action))) + "」"; break;
            case "open_app": what = "打开应用 " + appLabel(action.optString("package")) + "（" + action.optString("package") + "）"; break;
            // The tap text adds the label of the smallest snapshot node under the point, or
            // nothing when none covers it.
            case "tap": what = "点按屏幕 (" + action.optInt("x") + ", " + action.optInt("y") + ")"
                    + onMain(() -> at(action.optInt("x"), action.optInt("y"))); break;
            case "swipe": what = "从 (" + action.optInt("x") + ", " + action.optInt("y") + ") 滑动到 ("
                    + action.optInt("end_x") + ", " + action.optInt("end_y") + ")"; break;
            case "back": what = "返回上一页"; break;
            case "home": what = "回到桌面"; break;
            case "wait": what = "等待 " + action.optInt("milliseconds", 1000) + " 毫秒"; break;
            case "read_screen": what = "读取当前屏幕"; break;
            case "list_apps": what = "列出已安装的应用"; break;
            // Unknown actions are shown by their raw name.
            default: what = action.optString("action");
        }
        String reason = action.optString("reason").trim();
        return reason.isEmpty() ? what : what + "\n理由：" + clip(reason);
    }

    private String label(AccessibilityNodeInfo node) {
        if (node == null) return "已失效的节点";
        // Text of a password field is never shown; its description or class name is used instead.
        if (!TextUtils.isEmpty(node.getText()) && !node.isPassword()) return clip(node.getText());
        if (!TextUtils.isEmpty(node.getContentDescription())) return clip(node.getContentDescription());
        return className(node);
    }

    // The smallest snapshot node under the point, so a tap on a labelled button names it.
    private String at(int x, int y) {
        AccessibilityNodeInfo best = null;
        Rect bounds = new Rect();
        // Areas are computed as long so large bounds cannot overflow an int.
        long area = Long.MAX_VALUE;
        for (AccessibilityNodeInfo node : snapshot) {
            node.getBoundsInScreen(bounds);
            // The strict < keeps the first of two equal areas; a 200×100 button inside a 1080×150
            // row wins because 20000 < 162000.
            if (bounds.contains(x, y) && (long) bounds.width() * bounds.height() < area) {
                best = node;
                area = (long) bounds.width() * bounds.height();
            }
        }
        return best == null ? "" : "「" + label(best) + "」";
    }

    private String appLabel(String name) {
        try {
            PackageManager manager = getPackageManager();
            return plain(manager.getApplicationLabel(manager.getApplicationInfo(name, 0)));
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown package is shown by its package name.
            return name;
        }
    }

    /**
     * Typing into a password field, or a description that names paying, sending or deleting.
     */
    boolean sensitive(JSONObject action, String description) throws Exception {
        // The password check reads snapshot, so it runs on the main thread.
        if ("input".equals(action.optString("action")) && onMain(() -> {
            AccessibilityNodeInfo node = node(action);
            return node != null && node.isPassword();
        })) return true;
        // Lower-casing only affects the English words, and contains matches substrings, so
        // "resend" matches "send".
        String text = description.toLowerCase(Locale.ROOT);
        for (String word : SENSITIVE) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    /**
     * The text and stop action are stored before drawing so confirm can redraw this exact status
     * later.
     */
    void showStatus(String text, Runnable stop) {
        onMainLater(() -> {
            statusText = text;
            statusStop = stop;
            status();
        });
    }

    private void status() {
        Runnable stop = statusStop;
        // Without a stop action the status card has no buttons and no tap action.
        if (stop == null) show(statusText, null);
        // The stop may disconnect a request, which must not happen on the main thread.
        else show(statusText, null, button("停止", 0xFFB3261E, () -> new Thread(stop, "phone-stop").start()));
    }

    /**
     * A tap on the end text brings the app back and removes the overlay.
     */
    void finishStatus(String text) {
        // The tap hides the overlay first and then starts this app's own launch activity.
        onMainLater(() -> show(text, () -> {
            hideStatus();
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }));
    }

    void hideStatus() {
        onMainLater(() -> {
            // Bumping shown even when nothing is attached makes a pending confirm skip restoring
            // the status.
            shown++;
            if (overlay == null) return;
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
            } catch (RuntimeException ignored) {
                // Already gone with the service's window token.
            }
            overlay = null;
        });
    }

    /**
     * Holds the job's thread until 允许 or 拒绝 is tapped, the job stops, or two minutes pass.
     * Without an overlay nobody can answer, so that counts as 拒绝.
     */
    boolean confirm(String description, AtomicBoolean stopped) throws Exception {
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // Returns the shown value right after the card is drawn, so the approval path can tell
        // whether anything replaced it; a refused window answers false at once.
        int asked = onMain(() -> {
            if (!show(description, null, button("拒绝", 0xFF5F6368, () -> answer.complete(false)),
                    button("允许", 0xFF8E3B66, () -> answer.complete(true)))) answer.complete(false);
            return shown;
        });
        long deadline = System.currentTimeMillis() + CONFIRM_TIMEOUT;
        Boolean allowed = null;
        // Polls every 100 ms so the stop flag and the deadline are rechecked while waiting.
        while (allowed == null && !stopped.get() && System.currentTimeMillis() < deadline) {
            try {
                allowed = answer.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                // Checks the stop flag and the deadline again.
            }
        }
        // A late tap changes nothing once this returns.
        answer.complete(false);
        // Stop is checked again, so an approval that arrives together with a stop still returns
        // false.
        if (!Boolean.TRUE.equals(allowed) || stopped.get()) return false;
        onMainLater(() -> {
            // The status comes back only when no show or hideStatus call ran since the
            // confirmation was drawn.
            if (shown == asked && overlay != null) status();
        });
        return true;
    }

    /**
     * Shows text and buttons in the overlay, adding it on first use. False when the system refuses
     * the window.
     */
    private boolean show(String text, Runnable tap, View... buttons) {
        // Incremented on every call, even when the window is refused, so any newer content
        // invalidates an older confirmation.
        shown++;
        if (overlay == null) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            card.setBackground(round(0xF0222831, 18));
            card.setElevation(dp(6));
            // A full-width, content-high accessibility overlay that is not focusable, so key input
            // stays with the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;
            params.y = dp(36);
            // horizontalMargin is a fraction of the screen width: 3% on each side.
            params.horizontalMargin = 0.03f;
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(card, params);
            } catch (RuntimeException exception) {
                // overlay stays null, so the next call tries to attach the window again.
                return false;
            }
            overlay = card;
        }
        // The card is reused and only its content is replaced.
        overlay.removeAllViews();
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(0xFFF1F3F6);
        label.setTextSize(14);
        label.setLineSpacing(dp(3), 1);
        overlay.addView(label);
        if (buttons.length > 0) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.END);
            row.setPadding(0, dp(10), 0, 0);
            for (View button : buttons) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = dp(8);
                row.addView(button, params);
            }
            overlay.addView(row);
        }
        overlay.setOnClickListener(tap == null ? null : view -> tap.run());
        // With no tap action the card is made non-clickable and the earlier listener is cleared.
        overlay.setClickable(tap != null);
        return true;
    }

    private TextView button(String text, int color, Runnable action) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(64));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setBackground(round(color, 16));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private GradientDrawable round(int color, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Rounds dp to pixels: at density 2.75, 16 dp becomes 44 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static String className(AccessibilityNodeInfo node) {
        String name = plain(node.getClassName());
        // Keeps the simple name: "android.widget.Button" gives "Button", and a name without a dot
        // is kept whole because lastIndexOf returns -1.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Maps null to an empty string, so callers never deal with null text.
     */
    private static String plain(CharSequence text) { return text == null ? "" : text.toString(); }

    private static String clip(CharSequence text) {
        String value = plain(text).replace('\n', ' ').trim();
        // Newlines become spaces and the result is trimmed; a 200-character text keeps its first
        // 160 characters followed by "…".
        return value.length() <= MAX_TEXT ? value : value.substring(0, MAX_TEXT) + "…";
    }
}
