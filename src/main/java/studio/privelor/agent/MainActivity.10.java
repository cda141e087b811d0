package studio.privelor.agent;
import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int SELECT_ATTACHMENT = 404, SELECT_ATTACHMENT_WITH_CONTENT = 405, EXPORT_WORKSPACE = 401, IMPORT_WORKSPACE = 402, IMPORT_SKILL = 403, SET_WALLPAPER = 406, EXPORT_ARTIFACT = 407;
    private NyaStyle ui; private Workspace workspace; private AgentEngine engine;
    private final Map<String, Integer> scrollPositions = new HashMap<>();
    private String soloPane = "";
    private FrameLayout overlay; private LinearLayout stageWindow; private ActionMenu actionMenu;
    private String pickerChat; private boolean keyboardVisible, pullingDrawer;
    private String exportArtifactId = "";
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();
    private final ArrayDeque<PageRoute> pageRoutes = new ArrayDeque<>();


    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A successful result with no Uri and no clip data falls to the else branch and is handled
        // like a cancel.
        if (result == RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
            // The pending chat is cleared before reading, so a later result cannot attach to the
            // same chat again.
            if (request == SELECT_ATTACHMENT || request == SELECT_ATTACHMENT_WITH_CONTENT) { String chat = pickerChat; pickerChat = null; if (chat != null) readAttachmentResult(chat, data); }
            else if (request == IMPORT_SKILL) importSkill(data);
            else if (request == SET_WALLPAPER) setWallpaper(data.getData());
            else if (request == EXPORT_ARTIFACT) saveArtifact(data.getData());
            else if (request == EXPORT_WORKSPACE) {
                try {
                    // Capture the workspace by value before offloading file I/O.
                    Workspace snapshot = Workspace.read(new JSONObject(workspace.json().toString()));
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
                        // The backup may finish reading after the activity is gone, so the
                        // restored data is discarded instead of being shown.
                        if (isFinishing() || isDestroyed()) { restored.discard(); return; }
                        // A one-element array lets the confirm action record acceptance, because
                        // lambdas can only capture effectively final locals.
                        final boolean[] replaced = {false};
                        confirm("导入对话备份？", "备份包含 " + restored.workspace.chats.size() + " 段对话，将替换当前对话和布局。", "替换并导入", () -> {
                            replaced[0] = true;
                            closePanel(); engine.clearJobs();
                            workspace = restored.workspace;
                            // Saved routes and scroll positions refer to the old workspace, so
                            // they are dropped with it.
                            scrollPositions.clear(); pageRoutes.clear(); poll(); save(); showPage(0);
                            toast("备份已导入");
                        });
                        // The confirm dialog has just become the top panel. Closing it without
                        // accepting discards the restored backup, and a confirmed import keeps it.
                        // This must be set after confirm() opens the dialog.
                        panels.peek().onClosed = () -> { if (!replaced[0]) restored.discard(); };
                    });
                } catch (Exception e) { runOnUiThread(() -> toast("导入失败 · " + e.getMessage())); }
            }, "nya-backup-import").start();
        } else {
            // A cancelled picker or export clears its pending target so a later result is not
            // misrouted.
            if (request == SELECT_ATTACHMENT || request == SELECT_ATTACHMENT_WITH_CONTENT) pickerChat = null;
            if (request == EXPORT_ARTIFACT) exportArtifactId = "";
        }
    }
    @Override public void onBackPressed() {
        if (actionMenu != null) { closeActionMenu(); return; }
        if (overlay != null) { closePanel(); return; }
        PageLocation location = location();
        // Routes are popped until one leads to the current page. Stale routes are thrown away, not
        // kept for later.
        while (!pageRoutes.isEmpty()) {
            PageRoute route = pageRoutes.pop();
            if (!route.to.matches(location)) continue;
            Workspace.Tile current = null;
            for (Workspace.Tile tile : workspace.tiles) if (tile.id.equals(route.from.tile)) { current = tile; break; }
            // An empty tile id means the route started outside any tile. A non-empty id whose tile
            // no longer exists makes the route unusable.
            if (!route.from.tile.isEmpty() && current == null) continue;
            workspace.active = current;
            Workspace.Chat origin = workspace.chats.get(route.from.chat);
            // The origin chat is reopened only if it belongs to this tile or is not shown
            // anywhere, so it is never moved out of another tile.
            if (current != null && origin != null && (current.panes.contains(origin) || workspace.containing(origin) == null)) workspace.openHere(origin);
            // The page animates in the opposite direction from the one the route was taken in.
            save(); showPage(-route.direction); if (route.reveal != null) route.reveal.run(); return;
        }
        // Leaving solo view comes after all routes, just before the activity itself handles back.
        if (!soloPane.isEmpty()) { toggleSolo(workspace.active.focus); return; }
        super.onBackPressed(); }

    private enum PanelKind { PAGE, DRAWER, SHEET, DIALOG }
    private static final class PageLocation { final String tile, chat; PageLocation(String tile, String chat) { this.tile = tile; this.chat = chat; }
        boolean matches(PageLocation other) { return tile.equals(other.tile) && chat.equals(other.chat); } }
    private static final class PageRoute { final PageLocation from, to; final int direction; final Runnable reveal;
        PageRoute(PageLocation from, PageLocation to, int direction, Runnable reveal) { this.from = from; this.to = to; this.direction = direction; this.reveal = reveal; } }
    private static final class PanelLayer {
        FrameLayout screen; LinearLayout shell; ScrollView scroll; float fromX, fromY, pivotX, pivotY;
        boolean full, sidebar, scale; Runnable onClosed, returnAction, refresh; TextView phoneStatus;
    }

    private final class SwipeDeck extends FrameLayout {
        float startX, startY, direction, stageOffset; PanelLayer drawer; boolean candidate, gesturing, drawerHeader, drawerEdge;
        SwipeDeck() { super(MainActivity.this); }
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = event.getX(); startY = event.getY(); drawer = null; gesturing = false;
                // The header zone is the top 55dp, minus the rightmost 72dp.
                drawerHeader = startY < ui.dp(55) && startX < getWidth() - ui.dp(72);
                drawerEdge = startX < ui.dp(56);
                candidate = !keyboardVisible && panels.isEmpty() && actionMenu == null;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) return recognize(event);
            return false;
        }
        private boolean recognize(MotionEvent event) {
            if (!candidate || gesturing) return gesturing;
            float dx = event.getX() - startX, dy = Math.abs(event.getY() - startY);
            // A mostly vertical move past 14dp gives up horizontal handling for the rest of this
            // touch.
            if (dy > ui.dp(14) && dy > Math.abs(dx)) { candidate = false; return false; }
            // Horizontal travel must be at least 13dp and 1.4 times the vertical travel. With dy =
            // 20dp, dx must reach 28dp.
            if (Math.abs(dx) < ui.dp(13) || Math.abs(dx) < dy * 1.4f) return false;
            boolean drawerGesture = (drawerHeader && dx < 0) || (dx > 0 && drawerEdge) || (!carousel() && startX < getWidth() - ui.dp(58) && !drawerEdge);
            // The finally block resets pullingDrawer even if showHistory throws. The panel it
            // opens becomes the one dragged.
            if (drawerGesture) { direction = Math.signum(dx); pullingDrawer = true; try { showHistory(); } finally { pullingDrawer = false; } drawer = panels.peek(); }
            else if (!drawerHeader && !workspace.tiles.isEmpty() && startY < getHeight() - ui.dp(116)) {
                // The running stage animation is cancelled without its end action, and the drag
                // resumes from its current offset.
                if (stageWindow != null) { stageWindow.animate().withEndAction(null).cancel(); stageOffset = stageWindow.getTranslationX(); }
            } else { candidate = false; return false; }
            gesturing = true; return true;
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!candidate) return false;
            // The width is floored at 1 to avoid dividing by zero before layout.
            float dx = event.getX() - startX, width = Math.max(1, getWidth());
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !gesturing && !recognize(event)) return true;
            if (drawer != null) {
                // The amount is the fraction of the drawer's hidden distance covered, clamped to
                // 0..1. With fromX = -300, direction 1 and dx = 150, amount = .5: the shell sits
                // at -150 and the alpha is .5.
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
                    // The stage follows the finger at 38% of its travel.
                    stageWindow.setTranslationX(stageOffset + dx*.38f);
                    // The scale drops by 7.5% per full width of drag, floored at .96. The floor is
                    // reached near 53% of the width.
                    float shrink = Math.max(.96f, 1 - Math.abs(dx) / width * .075f);
                    stageWindow.setScaleX(shrink); stageWindow.setScaleY(shrink);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A touch never recognized as a swipe is consumed and reset.
                if (!gesturing) { candidate = false; gesturing = false; return true; }
                // A release beyond 54dp turns pages. Dragging left (dx < 0) goes forward; a
                // shorter drag or a cancel snaps back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > ui.dp(54)) movePage(dx < 0 ? 1 : -1);
                else settleSwipe();
                candidate = false; gesturing = false;
            }
            return true;
        }
    }

    private final class ChatPane {
        final class MessageRow {
            int activitiesShown; TextView activityButton; LinearLayout activityDetails; boolean activityOpen, finalized, finishing;
            TextView reasoning, reasoningButton; boolean reasoningOpen; TextView status; StreamTextView streaming;
            final JSONObject message; final LinearLayout card, body, accessories;
            MessageRow(JSONObject message, LinearLayout card, LinearLayout body, LinearLayout accessories) { this.message = message; this.card = card; this.body = body; this.accessories = accessories; }
        }
        static final int INITIAL_MESSAGES = 40;
        int firstRendered; boolean greetingClosing;
        final ArrayList<MessageRow> messageRows = new ArrayList<>();
        String approvalId = ""; int visibleCount = INITIAL_MESSAGES;
        final Workspace.Chat chat; final int messageSize;
        final LinearLayout container; final TextView title, mode; final ChatViewport scroll;
        final LinearLayout timeline, emptyGreeting, approvalRow; final HorizontalScrollView draftScroller; final LinearLayout draftFiles;
        final EditText input; final FrameLayout sendSlot; final TextView searchButton, toolChip, connection;
    }

    /**
     * The unchecked cast is erased at runtime, so checked exceptions pass through without being
     * declared. This method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable value) throws T { throw (T) value; }

}
