/*
 * A full-screen dimmed overlay that shows a scrollable card of rows next to a trigger view, and
 * runs the dismiss callback when the area outside the card is tapped. onMeasure fixes the card
 * width and records its natural height. onLayout uses that height to choose a side, clamp the card
 * inside margins and set its pivot at the trigger. The first layout plays the open animation;
 * close() blocks touches and runs its action after the fade-out.
 */
package studio.privelor.agent;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class ActionMenu extends FrameLayout {
    private final NyaStyle s;
    private final View trigger;
    private final ScrollView card;
    private final int widthLimit;
    private final boolean alignRight;
    /**
     * Screen positions reused on every layout; subtracting origin from anchor gives the trigger's
     * position inside this overlay.
     */
    private final int[] anchor = new int[2], origin = new int[2];
    /**
     * opening stays true until the first layout, so the entry animation runs once; closing makes
     * dispatchTouchEvent drop all touches.
     */
    private boolean opening = true, closing;
    /**
     * Card height when measured AT_MOST the overlay height; onLayout compares it with the room
     * below the trigger.
     */
    private int naturalHeight;

    ActionMenu(NyaStyle style, View anchor, int maxWidthDp, boolean rightAligned, String title, Runnable dismiss, View... rows) {
        super(style.context);
        s = style;
        trigger = anchor;
        widthLimit = s.dp(maxWidthDp);
        alignRight = rightAligned;
        setClipChildren(false); setBackgroundColor(s.dark ? 0x3D000000 : 0x13000000);
        // Only taps outside the card reach this listener, because the card is clickable and
        // consumes its own taps.
        setOnClickListener(v -> dismiss.run()); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts invisible so the first layout can fade the overlay in.
        if (s.motion) setAlpha(0f);
        LinearLayout list = s.column(); s.pad(list, 0, 3, 0, 3);
        for (View row : rows) list.addView(row, s.lp(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        card = new ScrollView(s.context); card.setClipToOutline(true); card.setClickable(true); card.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
        s.surface(card, s.surface, NyaStyle.CARD, s.line, 10f); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) card.setAccessibilityPaneTitle(title);
        card.addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    /**
     * Width example: with widthLimit 560 px, a 400 px overlay and dp(18f) of 36 px, the card gets
     * 364 px.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { int width=MeasureSpec.getSize(widthMeasureSpec), height=MeasureSpec.getSize(heightMeasureSpec); setMeasuredDimension(width,height); int menuWidth=Math.max(0,Math.min(widthLimit,width-s.dp(18f))); card.measure(exact(menuWidth),MeasureSpec.makeMeasureSpec(height,MeasureSpec.AT_MOST)); naturalHeight=card.getMeasuredHeight(); }
    // Places the card below the trigger, or above it when the content does not fit below and there is more room above.
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){ getLocationOnScreen(origin); trigger.getLocationOnScreen(anchor); int ax=anchor[0]-origin[0], ay=anchor[1]-origin[1], cardWidth=card.getMeasuredWidth(), gap=s.dp(4f), margin=s.dp(9f); int topSpace=Math.max(0,ay-gap-margin), below=Math.max(0,getHeight()-ay-trigger.getHeight()-gap-margin); boolean above=naturalHeight>below&&topSpace>below; int target=Math.max(above?topSpace:below,s.dp(50f)), height=Math.min(naturalHeight,Math.min(target,Math.max(0,getHeight()-margin*2))); int left=Math.max(margin,Math.min(alignRight?ax+trigger.getWidth()-cardWidth:ax,getWidth()-cardWidth-margin)), y=Math.max(margin,Math.min(above?ay-height-gap:ay+trigger.getHeight()+gap,getHeight()-height-margin)); if(height!=card.getMeasuredHeight())card.measure(exact(cardWidth),exact(height)); card.layout(left,y,left+cardWidth,y+height); card.setPivotX(Math.max(0,Math.min(cardWidth,ax+trigger.getWidth()/2f-left))); card.setPivotY(above?height:0); if(opening&&!closing&&s.motion){card.setScaleX(.92f);card.setScaleY(.92f);card.animate().scaleX(1).scaleY(1).setDuration(220).setInterpolator(NyaStyle.EASE).start();animate().alpha(1).setDuration(175).setInterpolator(NyaStyle.EASE).start();} opening=false; }
    private static int exact(int size){return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);} @Override public boolean dispatchTouchEvent(MotionEvent event){ return !closing && super.dispatchTouchEvent(event); }
    /**
     * Cancels any running open animation so the fade-out starts from the current scale and alpha;
     * before the first layout, or without motion, the action runs at once.
     */
    void close(Runnable action){closing=true;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);if(s.motion&&!opening){animate().cancel();card.animate().cancel();card.animate().scaleX(.92f).scaleY(.92f).setDuration(165).setInterpolator(NyaStyle.RETURN).start();animate().alpha(0).setDuration(165).setInterpolator(NyaStyle.RETURN).withEndAction(action).start();}else action.run();}
}
