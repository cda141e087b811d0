/*
 * A TextView that types a growing target string onto the screen a few code points per animation
 * frame, blurring and fading in each new piece for CLEAR_MS. show() either extends the target and
 * schedules reveal ticks, or replaces the text at once. Each reveal appends a chunk, tags it with
 * a BlurSpan, switches to a software layer and reposts itself until the text catches up, then runs
 * any pending completion. onDraw keeps redrawing while blur is live, then strips the spans and
 * drops the layer. finish() sets the final selectable text.
 */
package studio.privelor.agent;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.widget.TextView;

final class StreamTextView extends TextView {
    /**
     * tick is one shared instance so removeCallbacks in resetBlur can cancel a posted reveal;
     * beforeGrowth runs just before each append.
     */
    private final Runnable tick = this::reveal, beforeGrowth;
    private final BlurMaskFilter blur;
    private static final long CLEAR_MS = 72;
    /**
     * The full text to reach; while animating, the shown text is a prefix of it.
     */
    private String target = "";
    private Runnable completion;
    /**
     * Keeps at most one reveal posted at a time.
     */
    private boolean queued;
    /**
     * Zero means no blur is active; otherwise the uptime when the newest span stops blurring.
     */
    private long blurUntil;

    StreamTextView(NyaStyle style, int size, Runnable beforeGrowth) {
        super(style.context);
        this.beforeGrowth = beforeGrowth;
        setTypeface(style.font);
        setTextSize(style.sp(size));
        setTextColor(style.ink);
        setIncludeFontPadding(false);
        setLineSpacing(style.dp(3f), 1);
        blur = new BlurMaskFilter(Math.max(1, style.dp(1.2f)), BlurMaskFilter.Blur.NORMAL);
        // An editable buffer is what lets getEditableText return something reveal can append to.
        setText("", BufferType.EDITABLE);
    }

    void show(String text, boolean animate) {
        if (target.equals(text)) return;
        // Only a pure extension of the current target animates; the shown prefix stays and reveal
        // catches up to the new end.
        if (animate && text.startsWith(target)) {
            target = text;
            schedule();
            return;
        }
        // Any other change cancels pending ticks and blur and replaces the text instantly.
        resetBlur();
        setText(text, BufferType.EDITABLE);
        target = text;
    }

    void finishWhenVisible(String text, boolean animate, Runnable callback) {
        show(text, animate);
        // The callback runs at once when the text has caught up, animation is off, or the view is
        // detached and would get no frame callbacks; otherwise reveal runs it on reaching the end.
        if (length() == target.length() || !animate || !isAttachedToWindow()) callback.run();
        else { completion = callback; schedule(); }
    }

    private void schedule() {
        // A detached view gets no frame callbacks; onAttachedToWindow resumes the schedule.
        if (queued || !isAttachedToWindow()) return;
        queued = true;
        postOnAnimation(tick);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (length() < target.length()) schedule();
    }

    @Override protected void onDetachedFromWindow() {
        resetBlur();
        // A completion pending at detach is dropped and never runs.
        completion = null;
        super.onDetachedFromWindow();
    }

    private void reveal() {
        queued = false;
        Editable out = getEditableText();
        // After finish() the text is non-editable, so this returns null and stops revealing.
        if (out == null || out.length() >= target.length()) return;
        // One code point per frame for short backlogs, larger chunks when far behind.
        int start = out.length(), remaining = target.length() - start;
        // With 84 or fewer left, one per frame; with 100 left, max(2, 1) = 2; with 560 left, 10.
        int chunk = remaining <= 84 ? 1 : Math.max(2, remaining / 56);
        int end = start, taken = 0;
        // Stepping by code point keeps surrogate pairs together.
        while (taken < chunk && end < target.length()) {
            end += Character.charCount(target.codePointAt(end));
            taken++;
        }
        beforeGrowth.run();
        out.append(target, start, end);
        // Past 4200 chars the text is appended without blur.
        if (end < 4200) {
            long now = SystemClock.uptimeMillis();
            // Prunes spans older than CLEAR_MS so they do not pile up over a long stream.
            removeExpired(out, now);
            out.setSpan(new BlurSpan(now), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            blurUntil = now + CLEAR_MS;
            // Mask filters are only drawn on a software layer.
            if (getLayerType() != LAYER_TYPE_SOFTWARE) setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        if (end < target.length()) schedule();
        else if (completion != null) { Runnable done = completion; completion = null; done.run(); }
    }

    void finish(String text) {
        resetBlur();
        target = text;
        // A spannable, non-editable buffer makes getEditableText return null, so any stray reveal
        // does nothing.
        setText(text, BufferType.SPANNABLE);
        setTextIsSelectable(true);
    }

    private void resetBlur() {
        removeCallbacks(tick);
        queued = false;
        blurUntil = 0;
        // Long.MAX_VALUE makes every span count as expired.
        if (getEditableText() != null) removeExpired(getEditableText(), Long.MAX_VALUE);
        setLayerType(LAYER_TYPE_NONE, null);
    }

    private void removeExpired(Editable out, long now) {
        BlurSpan[] spans = out.getSpans(0, out.length(), BlurSpan.class);
        for (BlurSpan span : spans) if (now - span.start >= CLEAR_MS) out.removeSpan(span);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurUntil == 0) return;
        // Blur strength and alpha depend on the clock, so each frame must redraw until the last
        // span ages out.
        if (SystemClock.uptimeMillis() < blurUntil) postInvalidateOnAnimation();
        else post(() -> {
            // Rechecked because a reveal in between may have pushed blurUntil later.
            if (blurUntil != 0 && SystemClock.uptimeMillis() >= blurUntil) {
                blurUntil = 0;
                if (getEditableText() != null) removeExpired(getEditableText(), Long.MAX_VALUE);
                setLayerType(LAYER_TYPE_NONE, null);
            }
        });
    }

    // Blurs and fades in freshly appended text until it is CLEAR_MS old.
    private final class BlurSpan extends CharacterStyle {
        final long start;

        BlurSpan(long start) { this.start = start; }

        @Override public void updateDrawState(TextPaint paint) {
            long age = SystemClock.uptimeMillis() - start;
            if (age < CLEAR_MS) {
                paint.setMaskFilter(blur);
                // Alpha scales from 0.58 at age 0 toward 1 at CLEAR_MS; at age 36 ms it is 0.58 +
                // 0.21 = 0.79.
                paint.setAlpha(Math.round(paint.getAlpha() * (0.58f + age * .42f / CLEAR_MS)));
            }
        }
    }
}
