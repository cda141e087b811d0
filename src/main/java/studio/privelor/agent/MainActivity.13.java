package studio.privelor.agent;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String VERSION = "0.9.1";

    private NyaStyle ui;

    private Workspace workspace;
    private FrameLayout stage;
    private boolean expandMinimized;
    private final Map<String, ChatPane> panes = new HashMap<>();
    private final ArrayDeque<PanelLayer> panels = new ArrayDeque<>();

    private static class PanelLayer {
        FrameLayout screen;
        LinearLayout shell;
        ScrollView scroll;
        Runnable refresh;
        Runnable returnAction;
        Runnable onClosed;
        TextView phoneStatus;
        boolean full, sidebar, scale;
        float pivotX, pivotY, fromX, fromY;
    }

    private static final class AcrylicEdges {
        private final int base;
        private final RenderNode upper = new RenderNode("Nya chat edge"), lower = new RenderNode("Nya composer backdrop");
        private final Paint fade = new Paint();

        AcrylicEdges(NyaStyle s) {
            base = s.stage;
            upper.setRenderEffect(RenderEffect.createBlurEffect(s.dp(3.5f), s.dp(3.5f), Shader.TileMode.CLAMP));
            lower.setRenderEffect(RenderEffect.createBlurEffect(s.dp(8f), s.dp(8f), Shader.TileMode.CLAMP));
        }

        void draw(Canvas canvas, View root, int top, int height, int width, boolean topEdge) {
            RenderNode node = topEdge ? upper : lower;
            node.setPosition(0, top, width, top + height);
            RecordingCanvas record = node.beginRecording(width, height);
            // The child is drawn into the node shifted up by the strip's top, so the node holds
            // only the slice of content behind that strip.
            record.translate(root.getLeft(), root.getTop() - top);
            root.draw(record);
            node.endRecording();
            int state = canvas.save();
            canvas.clipRect(0, top, width, top + height);
            canvas.drawRenderNode(node);
            if (topEdge) {
                // The fade runs from the opaque stage colour to the same colour with alpha zero,
                // so the top strip dissolves into the content below it.
                fade.setShader(new LinearGradient(0, top, 0, top + height, base, base & 0xffffff,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, width, top + height, fade);
            }
            canvas.restoreToCount(state);
        }
    }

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
         * Background blur needs RenderEffect (API 31) and a hardware canvas; it also expects a
         * single column child with content. Otherwise the plain draw path runs.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            if (Build.VERSION.SDK_INT < 31 || !workspace.blur || !canvas.isHardwareAccelerated()
                    || getWidth() < 1 || getHeight() < 1 || getChildCount() != 1
                    || !(getChildAt(0) instanceof LinearLayout)
                    || ((LinearLayout) getChildAt(0)).getChildCount() == 0) {
                super.dispatchDraw(canvas);
                return;
            }
            int top = getScrollY(), height = getHeight();
            // The top strip appears only once the content is scrolled, capped at 17dp or a quarter
            // of the height. The bottom strip follows glassHeight, capped at a third.
            int upper = top > 0 ? Math.min(ui.dp(17), height / 4) : 0;
            int lower = Math.min(glassHeight, height / 3);
            if (upper + lower == 0) {
                super.dispatchDraw(canvas);
                return;
            }
            if (acrylic == null) acrylic = new AcrylicEdges(ui);
            int save = canvas.save();
            int width = getWidth(), lowerTop = top + height - lower;
            // The middle band is drawn sharp and clipped, so the strips below are the only place
            // the content shows under the blur and nothing is painted twice.
            canvas.clipRect(0, top + upper, width, lowerTop);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
            View root = getChildAt(0);
            if (upper > 0) acrylic.draw(canvas, root, top, upper, getWidth(), true);
            if (lower > 0) acrylic.draw(canvas, root, lowerTop, lower, getWidth(), false);
        }

        boolean followsBottom() {
            // This counts as following the bottom when the user is not touching and the content
            // ends within 30dp of the viewport's lower edge.
            return !touching && (getChildCount() == 0
                    || getChildAt(0).getHeight() - getHeight() - getScrollY() <= ui.dp(30));
        }

        /**
         * Integer.MAX_VALUE as y means "scroll to the end"; onLayout turns it into the child's
         * height and scrollTo clamps it.
         */
        void positionAfterLayout(int y) {
            finishPosition = null;
            requested = y;
            requestLayout();
        }

        /**
         * The supplier is read after the next layout so it sees final heights. This replaces any
         * pending absolute position.
         */
        void showLastWords(IntSupplier position) {
            requested = -1;
            finishPosition = position;
            requestLayout();
        }

        boolean requestedBottom() { return requested == Integer.MAX_VALUE; }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch drops any pending scroll request, so a late layout cannot pull
                    // the list away from the user's finger.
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
                // The request is cleared before scrolling so it applies once, even if the scroll
                // causes another layout.
                requested = -1;
                scrollTo(0, y);
            }
            if (finishPosition != null && !touching) {
                int y = finishPosition.getAsInt();
                finishPosition = null;
                // This puts the position 12dp above the bottom glass, and it only ever scrolls
                // down. Max with the current scroll never moves content back up.
                scrollTo(0, Math.max(getScrollY(), y - getHeight() + glassHeight + ui.dp(12)));
            }
            if (scrollFeedback != null) scrollFeedback.run();
        }
    }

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
            ui.surface(this, 0, 13, 0, 3);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    // The shadow outline covers only the lower half, inset 7dp at the sides. On
                    // views too small for that the outline stays empty and no shadow is cast.
                    int inset = ui.dp(7), depth = view.getHeight() - ui.dp(3);
                    if (view.getWidth() <= inset * 2 || depth <= view.getHeight() / 2) return;
                    outline.setRoundRect(inset, view.getHeight() / 2, view.getWidth() - inset, depth,
                            ui.dp(9));
                }
            });

            int level = index == 0 ? 1 : 0;
            // The pivot anchor moves up the stack: index 0 and 1 give 2.0, index 2 gives 1.15, and
            // later cards stop at 0.35.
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
                // This offset cancels the vertical drift from scaling by 0.96 about the pivot, so
                // the card's centre stays put. With height 100 and anchor 2, the pivot is at 200
                // and the shift is (50 - 200) * 0.04 = -6. The 0.96 must match setScaleY.
                view.setTranslationY((height * 0.5f - height * anchor) * (1 - 0.96f));
            });
            body.setGravity(Gravity.CENTER_VERTICAL);
            ui.pad(body, 7, 8, 6, 6);
            // A tilted second sheet behind the card marks a tile with two panes, or a collapsed
            // stack of several minimized chats.
            if (tile != null ? tile.panes.size() > 1
                    : !expandMinimized && workspace.minimized.size() > 1) {
                View paper = new View(MainActivity.this);
                ui.surface(paper, ui.tinted, 8, ui.line, 1);
                paper.setRotation(4f);
                paper.setTranslationY(ui.dp(5));
                FrameLayout.LayoutParams second = ui.fp(-1, -1, Gravity.FILL);
                second.setMargins(ui.dp(4), 0, ui.dp(2), 0);
                addView(paper, second);
            }
            ui.surface(body, ui.surface, 13, ui.line, 0);
            addView(body, ui.fp(-1, -1, Gravity.FILL));
            setForeground(ui.states(0, ui.tinted, 13, 0));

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
            // The order of markers sets the colours: kind 0 is busy, 1 is done, 2 is failed.
            for (View marker : markers) {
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
            setOnDragListener((view, drag) -> {
                // Returning true for every chat drag keeps this card receiving drag events. A drop
                // of the card onto itself changes nothing.
                if (!(drag.getLocalState() instanceof Workspace.Chat)) return false;
                Workspace.Chat moving = (Workspace.Chat) drag.getLocalState();
                if (drag.getAction() == android.view.DragEvent.ACTION_DROP && moving != chat) {
                    Workspace.Tile source = workspace.containing(moving);
                    if (source == workspace.active) {
                        changePlacement(() -> workspace.minimize(moving), -2);
                    } else if (source != null && tile != null) {
                        changePlacement(() -> workspace.move(source, workspace.tiles.indexOf(tile)));
                    }
                }
                return true;
            });
            refresh();
        }

        void refresh() {
            // Text is compared before setText so unchanged refreshes do not trigger a relayout.
            if (!chat.title.contentEquals(title.getText())) title.setText(chat.title);
            JSONObject last = chat.last();
            String line = last == null ? chat.hasDraft() ? "草稿" : "" : last.optString("text").trim();
            // The text is cut to 120 chars before whitespace is collapsed, which bounds the regex
            // work, then cut again to 70 for display.
            String value = line.substring(0, Math.min(120, line.length())).replaceAll("\\s+", " ");
            value = value.substring(0, Math.min(70, value.length()));
            if (!value.contentEquals(excerpt.getText())) excerpt.setText(value);
            excerpt.setVisibility(value.isEmpty() ? GONE : VISIBLE);

            // When not expanded, the first minimized card stands for the whole minimized stack, so
            // its badges merge every chat in it.
            Iterable<Workspace.Chat> chats = tile != null ? tile.panes
                    : !expandMinimized && !workspace.minimized.isEmpty()
                            && workspace.minimized.get(0) == chat
                            ? workspace.minimized : Collections.singletonList(chat);
            boolean running = false, unread = false, failed = false;
            for (Workspace.Chat state : chats) {
                JSONObject reply = state.last();
                if (reply == null) continue;
                String phase = reply.optString("status");
                running |= "running".equals(phase);
                // A finished or failed reply counts only while its id differs from seenReply.
                // Running overrides both in the badge choice below.
                if (!reply.optString("id").equals(state.seenReply)) {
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
            // The spoken description keeps the state note even when the visible status line is
            // blank.
            String accessibility = "切换到 " + chat.title + (note.isEmpty() ? "" : " " + note);
            if (!accessibility.equals(getContentDescription())) setContentDescription(accessibility);
        }
    }

    private static class PageLocation {
        final String tile, chat;

        PageLocation(String tile, String chat) {
            this.tile = tile;
            this.chat = chat;
        }

        boolean matches(PageLocation other) {
            return tile.equals(other.tile) && chat.equals(other.chat);
        }
    }

    private static class PageRoute {
        final PageLocation from, to;
        final int direction;
        final Runnable reveal;

        PageRoute(PageLocation from, PageLocation to, int direction, Runnable reveal) {
            this.from = from;
            this.to = to;
            this.direction = direction;
            this.reveal = reveal;
        }
    }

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
                    // A move that goes mostly vertical past 14dp gives up the swipe for good until
                    // the next down event, leaving scrolling to the children.
                    if (vertical > ui.dp(14) && vertical > Math.abs(x)) tracking = false;
                    // Only a leftward move past 12dp that is at least 1.35 times the vertical
                    // travel takes the gesture from the children.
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
            // This path runs when no child consumed the down event, so a lower 10dp threshold
            // starts the drag.
            if (!dragging && action == MotionEvent.ACTION_MOVE && delta < -ui.dp(10)) beginDrag();
            if (!dragging) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    clearVelocity();
                }
                return super.onTouchEvent(event);
            }

            // The offset is clamped to [-width, 0]: the drawer can slide out to the left but never
            // past its resting position.
            float offset = Math.max(-getWidth(), Math.min(0, startingOffset + delta));
            if (action == MotionEvent.ACTION_MOVE) {
                setTranslationX(offset);
                // Scrim alpha falls linearly with the slide. At half the width out, the dark
                // theme's 0x88 becomes about 0x44.
                layer.screen.getBackground().setAlpha((int) ((ui.dark ? 0x88 : 0x51)
                        * (offset / getWidth() + 1)));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Units of 1000 give pixels per second, which matches the 630dp per second fling
                // threshold.
                velocity.computeCurrentVelocity(1_000);
                // The drawer closes past 32% of its width, or on a leftward fling faster than
                // 630dp/s once it has moved at least 22dp. A cancel always springs back.
                boolean close = action == MotionEvent.ACTION_UP
                        && (-offset > getWidth() * 0.32f
                        || offset < -ui.dp(22) && velocity.getXVelocity() < -ui.dp(630));
                clearVelocity();
                // Only the topmost panel may close from its own gesture.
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
            // The drag starts from the current translation and cancels running animations, so
            // grabbing the drawer mid-animation does not jump it.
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
     * This adapter leaves only afterTextChanged for subclasses to implement.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
    }

    private final class UserBubble extends LinearLayout {
        private final int preferredWidth;

        UserBubble(JSONObject turn, int textSp) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTypeface(ui.font);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    ui.sp(textSp), getResources().getDisplayMetrics()));
            // The width is measured with the same font and size as the bubble text, so short
            // messages get a snug bubble.
            int text = (int) Math.ceil(Layout.getDesiredWidth(
                    turn.optString("text"), paint));
            JSONArray files = turn.optJSONArray("files");
            // Bubbles carrying files get a wider floor (224dp instead of 67dp); 27dp is added for
            // the horizontal padding.
            int minimum = files != null && files.length() > 0 ? 224 : 67;
            preferredWidth = Math.max(text + ui.dp(27), ui.dp(minimum));
        }

        @Override protected void onMeasure(int specWidth, int specHeight) {
            int cap = ui.dp(460);
            // The final width is the smallest of preferred, parent width and 460dp, forced as
            // EXACTLY. A 300dp bubble in a 280dp parent becomes 280dp.
            int available = Math.min(MeasureSpec.getSize(specWidth), cap);
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(preferredWidth, available),
                    MeasureSpec.EXACTLY), specHeight);
        }
    }

}
