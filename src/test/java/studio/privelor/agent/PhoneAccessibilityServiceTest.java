/*
 * Drives PhoneAccessibilityService under Robolectric against a hand-built shop screen set as the
 * root of the active window. readScreen takes a snapshot that gives nodes numeric ids; execute,
 * actionDescription and sensitive look nodes up by those ids, so a readScreen call must come
 * before them. showStatus, confirm and finishStatus add and swap overlay windows through the
 * window manager; windows and find inspect them. confirm blocks its caller, so the test runs it on
 * its own thread and pumps the main looper until the question appears.
 */
package studio.privelor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccessibilityServiceTest {
    private PhoneAccessibilityService service;
    private ShadowAccessibilityService system;
    /**
     * Kept as fields so the tests can read back the actions performed on each node.
     */
    private AccessibilityNodeInfo row, field, secret, pay;

    // A shop screen: a clickable row holding a label, a text field, a password field and a button.
    @Before
    public void setUp() {
        // setupService creates the service; onServiceConnected is called by hand so that
        // connected() returns it.
        service = Robolectric.setupService(PhoneAccessibilityService.class);
        service.onServiceConnected();
        system = Shadow.extract(service);
        // The root's package name is what readScreen reports as "package".
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null, 0);
        root.setPackageName("com.example.shop");
        row = node("android.widget.LinearLayout", null, 100);
        row.setClickable(true);
        // The label is a child of the row, so the row is its nearest clickable ancestor.
        shadowOf(row).addChild(node("android.widget.TextView", "购物车", 100));
        field = node("android.widget.EditText", "", 300);
        field.setEditable(true);
        secret = node("android.widget.EditText", "", 400);
        secret.setEditable(true);
        secret.setPassword(true);
        pay = node("android.widget.Button", "立即支付", 500);
        pay.setClickable(true);
        // Child order sets the snapshot ids the tests use: label 1, text field 2, password field
        // 3, button 4.
        for (AccessibilityNodeInfo child : new AccessibilityNodeInfo[]{row, field, secret, pay}) shadowOf(root).addChild(child);
        system.setRootInActiveWindow(root);
    }

    @Test
    public void readsTheScreenAndActsOnItsNodes() throws Exception {
        assertSame(service, PhoneAccessibilityService.connected());
        JSONObject screen = service.readScreen(false);
        assertEquals("com.example.shop", screen.getString("package"));
        // Six nodes in the tree give five entries in the snapshot.
        assertEquals(5, screen.getJSONArray("nodes").length());
        JSONObject label = screen.getJSONArray("nodes").getJSONObject(1);
        assertEquals("购物车", label.getString("text"));
        assertEquals("TextView", label.getString("class"));
        // Bounds are [left, top, right, bottom]; node("...", ..., 100) yields 0, 100, 1080, 180.
        assertEquals("[0,100,1080,180]", label.getJSONArray("bounds").toString());
        assertTrue(screen.getJSONArray("nodes").getJSONObject(2).getBoolean("editable"));
        // A click on the label goes to its clickable row; the field gets the text.
        assertTrue(run("{\"action\":\"click\",\"id\":\"1\"}").getBoolean("success"));
        // Clicking id 1, the label, performed ACTION_CLICK on the row instead.
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadowOf(row).getPerformedActions().get(0));
        // Input sets text with the ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE argument on the field.
        assertTrue(run("{\"action\":\"input\",\"id\":\"2\",\"text\":\"牛奶\"}").getBoolean("success"));
        assertEquals("牛奶", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        // Id 9 is not in the last snapshot, so the call fails with an error naming the snapshot.
        JSONObject stale = run("{\"action\":\"click\",\"id\":\"9\"}");
        assertFalse(stale.getBoolean("success"));
        assertTrue(stale.getString("error").contains("快照"));
        // back is a global action and needs no id.
        assertTrue(run("{\"action\":\"back\"}").getBoolean("success"));
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) system.getGlobalActionsPerformed().get(0));
        // A refused screenshot or no active window is a transition the engine retries.
        system.setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT);
        // Both the refused screenshot and the missing root surface as an ExecutionException
        // wrapping IllegalStateException.
        assertTransition(true);
        system.setRootInActiveWindow(null);
        assertTransition(false);
        // Unbinding clears the static connected() reference.
        service.onUnbind(null);
        assertNull(PhoneAccessibilityService.connected());
    }

    @Test
    public void confirmWaitsForAnAnswerInTheOverlay() throws Exception {
        // The question replaces the status overlay; once answered, the status comes back with its
        // stop button and step text.
        service.showStatus("第 1 步 click", () -> { });
        assertTrue(confirm("允许", new AtomicBoolean()));
        // Idling the main looper lets the overlay swap finish before the views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find("停止") != null && find("第 1 步 click") != null && find("允许") == null);
        assertFalse(confirm("拒绝", new AtomicBoolean()));
        // A stop during the question ends it as declined.
        service.showStatus("第 2 步 click", () -> { });
        // Setting the stop flag while the question is open ends it as declined.
        assertFalse(confirm(null, new AtomicBoolean()));
    }

    @Test
    public void sensitiveActionsAlwaysAsk() throws Exception {
        service.readScreen(false);
        // Id 4 is the pay button; the description takes the node text and the reason.
        JSONObject click = new JSONObject("{\"action\":\"click\",\"id\":\"4\",\"reason\":\"结账\"}");
        String description = service.actionDescription(click);
        assertEquals("点击「立即支付」\n理由：结账", description);
        // Paying, typing into the password field and a tap whose reason mentions deleting are all
        // sensitive; plain text input into the ordinary field is not.
        assertTrue(service.sensitive(click, description));
        JSONObject password = new JSONObject("{\"action\":\"input\",\"id\":\"3\",\"text\":\"x\"}");
        assertTrue(service.sensitive(password, service.actionDescription(password)));
        JSONObject search = new JSONObject("{\"action\":\"input\",\"id\":\"2\",\"text\":\"牛奶\"}");
        assertFalse(service.sensitive(search, service.actionDescription(search)));
        JSONObject delete = new JSONObject("{\"action\":\"tap\",\"x\":5,\"y\":5,\"reason\":\"删除这条消息\"}");
        assertTrue(service.sensitive(delete, service.actionDescription(delete)));
    }

    @Test
    public void statusOverlayStopsAndFinishesIntoTheApp() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // The latch lets the test wait up to five seconds for the stop callback to run.
        service.showStatus("正在读取", stopped::countDown);
        find("停止").performClick();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // A click on the parent of the finished text opens MainActivity and removes every overlay
        // window.
        service.finishStatus("已完成，点击查看");
        ((View) find("已完成，点击查看").getParent()).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        assertTrue(windows().isEmpty());
    }

    /**
     * Each node is visible, 1080 wide and 80 tall, starting at the given top.
     */
    static AccessibilityNodeInfo node(String type, String text, int top) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(type);
        node.setText(text);
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect(0, top, 1080, top + 80));
        return node;
    }

    /**
     * readScreen must throw; any return falls through to fail().
     */
    private void assertTransition(boolean screenshot) throws Exception {
        try {
            service.readScreen(screenshot);
            fail();
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    /**
     * A fresh stop flag, never set, for each action.
     */
    private JSONObject run(String action) throws Exception {
        return service.execute(new JSONObject(action), new AtomicBoolean());
    }

    /**
     * Asks from a job thread and taps the button, or sets the stop flag when the button is null.
     */
    private boolean confirm(String button, AtomicBoolean stopped) throws Exception {
        // confirm blocks until answered, so it runs on its own thread while this one pumps the
        // main looper until 拒绝 shows or five seconds pass.
        FutureTask<Boolean> answer = new FutureTask<>(() -> service.confirm("点击「立即支付」", stopped));
        new Thread(answer).start();
        long deadline = System.currentTimeMillis() + 5_000;
        while (find("拒绝") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(find("点击「立即支付」") != null);
        // A null button stands for the stop path: the flag is set and no button is pressed.
        if (button == null) stopped.set(true);
        else find(button).performClick();
        // The timeout makes a confirm that never returns fail the test instead of hanging it.
        return answer.get(5, TimeUnit.SECONDS);
    }

    private java.util.List<View> windows() {
        // The views the service added to the window manager, meaning its overlays.
        ShadowWindowManagerImpl manager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }

    /**
     * findViewsWithText also matches parts of a text, so the loop keeps only an exact match; null
     * is returned so that callers can assert a view is gone.
     */
    private TextView find(String text) {
        ArrayList<View> found = new ArrayList<>();
        for (View window : windows()) window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        return null;
    }
}
