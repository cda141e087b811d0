/*
 * Builds the app's styled Android views and drawables from one palette chosen at construction:
 * theme, accent, backdrop and dark mode become a fixed set of colour fields, and every factory
 * method (text, buttons, rows, switches, inputs, icons) reads those fields and the chosen
 * typeface. Rounded backgrounds come from ContinuousShape, which traces softened corners, and
 * icons come from Glyph, which strokes named shapes on a 24-unit grid. Elevation is kept per view
 * in a weak map so that refreshShadow can reapply or drop shadows after the shadows flag changes.
 * Clicks go through bind, which records the clicked view in lastAction before running the action.
 */
package studio.privelor.agent;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.WeakHashMap;
import java.util.function.Consumer;

final class NyaStyle {
    /**
     * MATCH and WRAP equal the layout-param constants for match-parent and wrap-content, so size()
     * passes them through unchanged; CONTROL is the corner radius in dp for buttons and inputs.
     */
    static final int MATCH = -1, WRAP = -2, CONTROL = 13, CARD = 17, SHEET = 26, PINK = 0xFFF8E7EF;
    static final PathInterpolator EASE = new PathInterpolator(.22f, 0, .12f, 1), RETURN = new PathInterpolator(.36f, 0, .28f, 1);
    final Context context;
    final boolean dark;
    /**
     * Each colour is final and fixed by the constructor, so a theme or dark-mode change needs a
     * new instance and newly built views.
     */
    final int ink, muted, background, surface, stage, grouped, tinted, line, link, primary, primaryInk, accentWash,
            pinkWash, replyWash, glass, danger, green, greenWash;
    final Typeface font;
    /**
     * Both flags are read later: motion only when pressMotion installs an animator, and shadows
     * each time refreshShadow runs, so changing motion leaves existing views as they were.
     */
    boolean motion = true, shadows;
    final int fontSize;
    /**
     * Set by bind's click listener just before the action runs, so the action can find the view
     * that was tapped.
     */
    View lastAction;
    /**
     * Weak keys let detached views be collected, while refreshShadow can still find the elevation
     * that surface() registered.
     */
    private final WeakHashMap<View, Float> elevations = new WeakHashMap<>();

    NyaStyle(Context base, boolean dark, boolean shadows) { this(base, dark, shadows, "plain", "source", 0); }

    NyaStyle(Context base, boolean dark, boolean shadows, String backdrop, String family, int fontSize) {
        this(base, dark, shadows, backdrop, family, fontSize, "nya", "", "");
    }

    NyaStyle(Context base, boolean dark, boolean shadows, String backdrop, String family, int fontSize, String theme,
            String customAccent, String customBackground) {
        // Views are built with this wrapped context, so platform widgets such as Switch and
        // EditText take the Material light or dark defaults that match the palette.
        context = new ContextThemeWrapper(base, dark ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_Light_NoActionBar);
        this.dark = dark;
        this.shadows = shadows;
        this.fontSize = fontSize;
        font = switch (family) {
            case "system" -> Typeface.DEFAULT;
            case "serif" -> Typeface.SERIF;
            case "mono" -> Typeface.MONOSPACE;
            // Any family other than the three named ones, the "source" default included, loads the
            // bundled font asset.
            default -> Typeface.createFromAsset(base.getAssets(), "fonts/SourceHanSansCN-Medium.otf");
        };
        // The system palette colours used below exist only from API 31, so the wallpaper backdrop
        // falls back to fixed colours on older devices.
        boolean nativePalette = "wallpaper".equals(backdrop) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        ink = dark ? 0xFFF1F3F6 : 0xFF161A21;
        muted = dark ? 0xFFB3BFCE : 0xFF515D6E;
        int defaultBackground = nativePalette
                ? base.getColor(dark ? android.R.color.system_neutral1_900 : android.R.color.system_neutral1_10)
                : dark ? 0xFF15181D : "claude".equals(theme) ? 0xFFFAF7F0 : 0xFFFFFFFF;
        // A non-empty custom value overrides the default and goes through Color.parseColor, which
        // throws for text it cannot parse.
        background = customBackground.isEmpty() ? defaultBackground : Color.parseColor(customBackground);
        surface = dark ? 0xFF222831 : 0xFFFFFFFF;
        // 74% background and 26% surface, so the stage sits between the two tones.
        stage = mix(surface, background, .74f);
        grouped = dark ? 0xFF191C21 : 0xFFF3F3F6;
        tinted = dark ? 0xFF30343D : 0xFFF0EFF3;
        line = dark ? 0xFF444853 : 0xFFE0DDE4;
        // The fixed pink set below is used only for the "nya" theme with no custom accent; a
        // custom accent overrides every preset, "nya" included.
        boolean nyaPalette = customAccent.isEmpty() && "nya".equals(theme);
        int accentColor = nyaPalette ? 0
                : customAccent.isEmpty() ? presetAccent(theme) : Color.parseColor(customAccent);
        if (!nyaPalette) {
            // Light example with the "chatgpt" accent 0xFF529782: each channel keeps 54%, so red
            // 82 becomes 44, green 151 becomes 82 and blue 130 becomes 70, giving 0xFF2C5246.
            link = mix(accentColor, dark ? 0xFFFFFFFF : 0xFF000000, dark ? .58f : .46f);
            primary = mix(surface, accentColor, dark ? .32f : .27f);
            primaryInk = dark ? mix(accentColor, 0xFFFFFFFF, .84f) : mix(accentColor, 0xFF000000, .68f);
            accentWash = mix(surface, accentColor, .10f);
            pinkWash = mix(surface, accentColor, dark ? .26f : .15f);
        } else {
            link = dark ? 0xFFE7BCD4 : 0xFF713953;
            primary = dark ? 0xFF694057 : 0xFFF0D6E3;
            primaryInk = dark ? 0xFFFFEBF5 : 0xFF59243F;
            accentWash = dark ? 0xFF372B35 : 0xFFF4EAF0;
            pinkWash = dark ? 0xFF3F2939 : PINK;
        }
        // Computed after the branch so it follows whichever primary was picked.
        replyWash = mix(surface, primary, dark ? .29f : .30f);
        // Keeps the surface RGB and replaces its alpha with 0xE5 in dark mode or 0xE0 in light
        // mode, so 0xFF222831 becomes 0xE5222831.
        glass = surface & 0xFFFFFF | (dark ? 0xE5000000 : 0xE0000000);
        danger = dark ? 0xFFFFAFBC : 0xFFA3263D;
        green = dark ? 0xFFA6E6BB : 0xFF196739;
        greenWash = dark ? 0xFF263B30 : 0xFFDEF4E6;
    }

    /**
     * Reached only for a non-"nya" theme without a custom accent, so an unknown theme name gets
     * the default accent instead of failing.
     */
    private static int presetAccent(String theme) {
        return switch (theme) {
            case "chatgpt" -> 0xFF529782;
            case "gemini" -> 0xFF767FCD;
            case "claude" -> 0xFFB77760;
            default -> 0xFFB7739C;
        };
    }

    /**
     * Linear blend of each RGB channel, where fraction is the share of the second colour; the
     * alpha of both inputs is dropped and the result is opaque. Example: mix(0xFF000000,
     * 0xFFFFFFFF, .25f) gives round(255 * .25) = 64 per channel, so 0xFF404040.
     */
    static int mix(int first, int second, float fraction) {
        float other = 1 - fraction;
        return Color.rgb(Math.round(Color.red(first) * other + Color.red(second) * fraction),
                Math.round(Color.green(first) * other + Color.green(second) * fraction),
                Math.round(Color.blue(first) * other + Color.blue(second) * fraction));
    }

    int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /**
     * Adds the user's size offset to a base size and clamps it at 8; with an offset of -6, a base
     * of 12 becomes 8 rather than 6.
     */
    float sp(float value) { return Math.max(8, value + fontSize); }

    /**
     * Negative values are the MATCH and WRAP markers and must not be scaled; zero and positive
     * values are converted from dp to pixels.
     */
    int size(int value) { return value >= 0 ? dp(value) : value; }

    LinearLayout.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(size(width), size(height)); }

    /**
     * The compact form shares width along a horizontal row, while the other shares height in a
     * vertical column; the 0 and WRAP values are raw layout values, not dp.
     */
    LinearLayout.LayoutParams weight(boolean compact) {
        return compact ? new LinearLayout.LayoutParams(0, WRAP, 1)
                : new LinearLayout.LayoutParams(MATCH, 0, 1);
    }

    FrameLayout.LayoutParams fp(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    LinearLayout column() {
        LinearLayout value = new LinearLayout(context);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    LinearLayout row() {
        LinearLayout value = new LinearLayout(context);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    void pad(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    void spaceHorizontal(LinearLayout parent, int width) { parent.addView(new View(context), lp(width, MATCH)); }

    void space(LinearLayout parent, int height) { parent.addView(new View(context), lp(MATCH, height)); }

    TextView text(CharSequence value, float scaledSize, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp(scaledSize));
        view.setTypeface(font);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // Adds 3dp between lines on top of the font's own spacing, and the font padding is
        // switched off above.
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    Drawable shape(int color, float radius, int stroke) {
        // Radius is converted to pixels here, and the stroke width is kept to at least one pixel
        // even where dp(1) rounds to zero; a stroke colour of 0 means no outline.
        return new ContinuousShape(color, dp(radius), stroke, Math.max(1, dp(1)));
    }

    /**
     * The elevation is stored before refreshShadow runs so the shadows flag decides whether it
     * shows; a zero or negative elevation does not add an entry.
     */
    void surface(View view, int color, float radius, int stroke, float elevation) {
        view.setBackground(shape(color, radius, stroke));
        if (elevation > 0) elevations.put(view, elevation);
        refreshShadow(view);
        // Shadow colours can be set only from API 28; the ambient shadow is cleared so only the
        // tinted spot shadow shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(Color.TRANSPARENT);
            view.setOutlineSpotShadowColor(dark ? 0xFF000000 : 0xFF26344A);
        }
    }

    void refreshShadow(View view) {
        Float value = elevations.get(view);
        // Views never given an elevation through surface() are left as they are; registered ones
        // get 0 while shadows is off, so their values survive a later toggle.
        if (value != null) view.setElevation(shadows ? dp(value) : 0);
    }

    Drawable states(int normal, int pressed, float radius, int stroke) {
        int ripple = dark ? 0x40F2B3D8 : 0x30963263;
        // The white shape with the same radius serves as the ripple mask, so the ripple is clipped
        // to the rounded outline; only its coverage matters, not its colour.
        return new RippleDrawable(ColorStateList.valueOf(ripple), shape(normal, radius, stroke),
                shape(0xFFFFFFFF, radius, 0));
    }

    TextView button(String value, int color, int textColor, Runnable action) {
        TextView view = new Button(context);
        view.setAllCaps(false);
        view.setLetterSpacing(0);
        // Clears the Button's default press animator first so that pressMotion below can install
        // the scale animator in its place; with motion off the button has none.
        view.setStateListAnimator(null);
        view.setText(value);
        view.setTextSize(sp(12));
        view.setTypeface(font);
        view.setTextColor(textColor);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        // All four minimum sizes from the Button style are cleared, then a 44dp height floor is
        // set again on the View.
        view.setMinimumHeight(dp(44));
        view.setMinimumWidth(0);
        view.setMinHeight(0);
        view.setMinWidth(0);
        pad(view, 13, 7, 13, 7);
        view.setBackground(states(color, tinted, CONTROL, 0));
        bind(view, action);
        pressMotion(view);
        return view;
    }

    View actionRow(String value, String current, boolean stacked, String iconName, String arrowName, int color,
            Runnable action) {
        LinearLayout row = row();
        // The row uses the same ripple helper with a transparent resting colour, so it shows only
        // a ripple when pressed.
        row.setMinimumHeight(dp(45));
        pad(row, 14, 7, 12, 7);
        row.setBackground(states(0, tinted, 0, 0));
        row.addView(new Glyph(context, iconName, color), lp(19, 19));
        LinearLayout labels = column();
        pad(labels, 11, 0, 8, 0);
        TextView label = text(value, 13, color);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(label);
        row.addView(labels, weight(true));
        // An empty current value adds no detail; stacked places it under the label, otherwise it
        // sits at the right, capped at 120dp and padded away from the arrow.
        if (!current.isEmpty()) {
            TextView detail = text(current, 11, muted);
            detail.setSingleLine();
            detail.setEllipsize(TextUtils.TruncateAt.END);
            if (stacked) labels.addView(detail);
            else {
                detail.setMaxWidth(dp(120));
                pad(detail, 0, 0, 8, 0);
                row.addView(detail);
            }
        }
        if (arrowName != null) {
            // Only the "check" glyph counts as a selection: it takes the link colour and marks the
            // row selected, while any other trailing glyph is muted.
            boolean select = "check".equals(arrowName);
            row.addView(new Glyph(context, arrowName, select ? link : muted), lp(16, 16));
            row.setSelected(select);
        }
        bind(row, action);
        return row;
    }

    Switch switchControl(String label, boolean checked, Consumer<Boolean> change) {
        Switch control = new Switch(context);
        control.setText(label);
        control.setTypeface(font);
        control.setTextColor(ink);
        control.setTextSize(sp(13));
        control.setMinHeight(dp(53));
        pad(control, 12, 6, 12, 6);
        control.setShowText(false);
        // ColorStateList picks the first state set that matches, so the checked entry must come
        // before the empty catch-all.
        control.setThumbTintList(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { dark ? primaryInk : link, surface }));
        control.setTrackTintList(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { primary, line }));
        control.setBackground(states(0, pinkWash, 16, 0));
        // Checked before the listener is attached, so setting the initial value does not call
        // change.
        control.setChecked(checked);
        control.setOnCheckedChangeListener((view, isChecked) -> change.accept(isChecked));
        return control;
    }

    void bind(View view, Runnable action) {
        view.setFocusable(true);
        view.setOnClickListener(clicked -> {
            lastAction = clicked;
            action.run();
        });
        // Reports every bound view to accessibility services as a Button, so plain rows and frames
        // are announced as buttons.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName("android.widget.Button");
            }
        });
    }

    View icon(String symbol, String description, boolean primaryStyle, Runnable action) {
        FrameLayout view = new FrameLayout(context);
        view.setContentDescription(description);
        // The primary style fills with primary and has no outline, while the plain style uses the
        // tinted fill with a line-coloured stroke.
        view.setBackground(states(primaryStyle ? primary : tinted, tinted, 9,
                primaryStyle ? 0 : line));
        view.addView(new Glyph(context, symbol, primaryStyle ? primaryInk : ink), fp(22, 22, Gravity.CENTER));
        bind(view, action);
        pressMotion(view);
        return view;
    }

    /**
     * On press the view scales to 96.6% in 90ms, and any other state returns it to full size in
     * 145ms, both on the EASE curve.
     */
    private void pressMotion(View view) {
        if (!motion) return;
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[] { android.R.attr.state_pressed }, scale(view, .966f, 90));
        animator.addState(new int[] {}, scale(view, 1, 145));
        view.setStateListAnimator(animator);
    }

    private static ObjectAnimator scale(View view, float value, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, value), PropertyValuesHolder.ofFloat(View.SCALE_Y, value));
        animator.setDuration(duration);
        animator.setInterpolator(EASE);
        return animator;
    }

    EditText input(String value, String hint, boolean singleLine) {
        EditText view = new EditText(context);
        view.setTextSize(sp(13));
        view.setTextColor(ink);
        view.setHintTextColor(muted);
        view.setBackground(shape(tinted, CONTROL, line));
        view.setSingleLine(singleLine);
        // The multi-line text type is set only when singleLine is false, after setSingleLine, so
        // the field accepts line breaks and capitalises sentences.
        if (!singleLine) view.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        view.setTypeface(font);
        view.setHint(hint);
        view.setText(value);
        view.setSelectAllOnFocus(false);
        view.setMinHeight(dp(47));
        pad(view, 13, 8, 13, 8);
        // Setting a cursor drawable needs API 29; older devices keep the theme's cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(dark ? PINK : primaryInk);
            cursor.setCornerRadius(dp(1));
            cursor.setSize(dp(2), dp(20));
            view.setTextCursorDrawable(cursor);
        }
        // A fresh background is built on each focus change: the surface fill with a link outline
        // while focused, and the tinted fill with a line outline otherwise.
        view.setOnFocusChangeListener((changed, hasFocus) -> view.setBackground(shape(hasFocus ? surface : tinted, CONTROL,
                hasFocus ? link : line)));
        return view;
    }

    /**
     * Strokes one named icon inside its own bounds; the glyph is not exposed to accessibility, so
     * the hosting view's description is what gets read.
     */
    static final class Glyph extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String icon;
        private final Path path = new Path();

        Glyph(Context context, String glyph, int color) {
            super(context);
            icon = glyph;
            pen.setColor(color);
            // This width is in 24-unit grid space, so after canvas scaling the stroke grows with
            // the view; 1.65 units on a 48-pixel view draws about 3.3 pixels.
            pen.setStrokeWidth(1.65f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStyle(Paint.Style.STROKE);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Icons are drawn on a 24x24 grid scaled to the view size
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // Any name not matched below falls to the default shape, so a misspelt name still
            // draws something.
            switch (icon) {
                case "search" -> {
                    canvas.drawCircle(10, 10, 5, pen);
                    lines(canvas, 14, 14, 20, 20);
                }
                case "window" -> {
                    canvas.drawRoundRect(4, 6, 19, 20, 3, 3, pen);
                    lines(canvas, 8, 3, 20, 3, 21, 5, 21, 15);
                }
                case "help" -> {
                    canvas.drawCircle(12, 12, 9, pen);
                    canvas.drawArc(8, 6, 16, 14, 190, 220, false, pen);
                    lines(canvas, 12, 13, 12, 15);
                    canvas.drawCircle(12, 18, .7f, pen);
                }
                case "history" -> {
                    lines(canvas, 5, 6, 19, 6);
                    lines(canvas, 5, 12, 16, 12);
                    lines(canvas, 5, 18, 19, 18);
                }
                case "add" -> {
                    lines(canvas, 5, 12, 19, 12);
                    lines(canvas, 12, 5, 12, 19);
                }
                case "close" -> {
                    lines(canvas, 6, 6, 18, 18);
                    lines(canvas, 6, 18, 18, 6);
                }
                case "send" -> {
                    lines(canvas, 12, 19, 12, 5);
                    lines(canvas, 6, 11, 12, 5, 18, 11);
                }
                case "stop" -> {
                    // The pen is shared across draws, so filled cases must restore STROKE
                    // afterwards or later outlines would be filled.
                    pen.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(6, 6, 18, 18, 2, 2, pen);
                    pen.setStyle(Paint.Style.STROKE);
                }
                case "dots" -> {
                    pen.setStyle(Paint.Style.FILL);
                    for (int x = 6; x <= 18; x += 6)
                        canvas.drawCircle(x, 12, 1.5f, pen);
                    pen.setStyle(Paint.Style.STROKE);
                }
                case "more" -> {
                    pen.setStyle(Paint.Style.FILL);
                    for (int y = 6; y <= 18; y += 6)
                        canvas.drawCircle(12, y, 1.55f, pen);
                    pen.setStyle(Paint.Style.STROKE);
                }
                case "stack" -> {
                    canvas.drawRoundRect(3, 6, 17, 20, 2.5f, 2.5f, pen);
                    lines(canvas, 8, 3, 19, 3, 21, 5, 21, 15);
                }
                case "branch" -> {
                    canvas.drawCircle(6, 5, 2, pen);
                    canvas.drawCircle(6, 19, 2, pen);
                    canvas.drawCircle(18, 5, 2, pen);
                    lines(canvas, 6, 7, 6, 17);
                    lines(canvas, 7, 14, 13, 14, 18, 10, 18, 7);
                }
                case "trash" -> {
                    lines(canvas, 4, 7, 20, 7);
                    lines(canvas, 9, 7, 9, 4, 15, 4, 15, 7);
                    lines(canvas, 6, 7, 7, 21, 17, 21, 18, 7);
                    lines(canvas, 10, 10, 10, 17);
                    lines(canvas, 14, 10, 14, 17);
                }
                case "cycle" -> {
                    canvas.drawArc(5, 5, 19, 19, 35, 266, false, pen);
                    lines(canvas, 17, 3, 20, 8, 14, 8);
                }
                case "activity" -> lines(canvas, 2, 12, 6, 12, 9, 6, 13, 18, 16, 10, 18, 12, 22, 12);
                case "thought" -> {
                    canvas.drawCircle(9, 9, 5, pen);
                    canvas.drawCircle(16, 15, 3, pen);
                    canvas.drawCircle(20, 20, 1, pen);
                }
                case "globe" -> {
                    canvas.drawCircle(12, 12, 9, pen);
                    canvas.drawOval(8, 3, 16, 21, pen);
                    lines(canvas, 3, 12, 21, 12);
                }
                case "terminal" -> {
                    canvas.drawRoundRect(3, 4, 21, 20, 2, 2, pen);
                    lines(canvas, 7, 8, 11, 12, 7, 16);
                    lines(canvas, 13, 16, 17, 16);
                }
                case "memory" -> {
                    canvas.drawRoundRect(5, 3, 19, 21, 2, 2, pen);
                    lines(canvas, 9, 3, 9, 10, 12, 8, 15, 10, 15, 3);
                    lines(canvas, 8, 16, 15, 16);
                }
                case "palette" -> {
                    canvas.drawCircle(9, 8, 4, pen);
                    canvas.drawCircle(15, 8, 4, pen);
                    canvas.drawCircle(12, 15, 5, pen);
                }
                case "provider-openai" -> {
                    canvas.drawCircle(12, 12, 8, pen);
                    canvas.drawOval(7, 5, 17, 19, pen);
                    lines(canvas, 5, 12, 19, 12);
                }
                case "provider-gemini" -> lines(canvas, 12, 3, 14.5f, 9.5f, 21, 12, 14.5f, 14.5f, 12, 21, 9.5f, 14.5f,
                        3, 12, 9.5f, 9.5f, 12, 3);
                case "provider-deepseek" -> {
                    canvas.drawArc(3, 7, 19, 20, 5, 172, false, pen);
                    lines(canvas, 3, 13, 8, 13, 12, 8, 16, 13, 21, 8, 21, 14);
                }
                case "provider-kimi" -> {
                    lines(canvas, 6, 4, 6, 20);
                    lines(canvas, 18, 4, 7, 12, 18, 20);
                }
                case "provider-qwen" -> {
                    lines(canvas, 12, 2.8f, 20, 7, 20, 16.8f, 12, 21, 4, 16.8f, 4, 7, 12, 2.8f);
                    lines(canvas, 4, 7, 12, 12, 20, 7);
                    lines(canvas, 12, 12, 12, 21);
                }
                case "provider-glm" -> lines(canvas, 20, 7, 16, 4, 8, 4, 4, 8, 4, 16, 8, 20, 18, 20, 20, 12, 12, 12);
                case "provider-ollama" -> {
                    lines(canvas, 6, 11, 6, 4, 9, 8, 15, 8, 18, 4, 18, 11, 20, 15, 17, 20, 7, 20, 4, 15, 6, 11);
                    canvas.drawCircle(9, 13, .7f, pen);
                    canvas.drawCircle(15, 13, .7f, pen);
                }
                case "provider-custom" -> {
                    lines(canvas, 10, 4, 4, 12, 10, 20);
                    lines(canvas, 14, 4, 20, 12, 14, 20);
                }
                case "stage" -> {
                    canvas.drawRoundRect(3, 4, 21, 20, 3, 3, pen);
                    lines(canvas, 9, 4, 9, 20);
                }
                case "focus" -> {
                    lines(canvas, 4, 10, 4, 4, 10, 4);
                    lines(canvas, 14, 4, 20, 4, 20, 10);
                    lines(canvas, 20, 14, 20, 20, 14, 20);
                    lines(canvas, 10, 20, 4, 20, 4, 14);
                }
                case "paperclip" -> {
                    canvas.drawArc(5, 7, 17, 20, 30, 195, false, pen);
                    lines(canvas, 5, 12, 13, 4, 17, 4, 20, 7, 20, 10, 13, 17);
                }
                case "image" -> {
                    canvas.drawRoundRect(4, 4, 20, 20, 3, 3, pen);
                    canvas.drawCircle(9, 9, 1.5f, pen);
                    lines(canvas, 6, 17, 11, 13, 14, 15, 18, 11);
                }
                case "edit" -> {
                    lines(canvas, 5, 19, 6, 14, 16, 4, 20, 8, 10, 18, 5, 19);
                    lines(canvas, 14, 6, 18, 10);
                }
                case "tools" -> {
                    canvas.drawRoundRect(3, 7, 21, 20, 3, 3, pen);
                    lines(canvas, 8, 7, 8, 4, 16, 4, 16, 7);
                    lines(canvas, 3, 12, 10, 12, 10, 14, 14, 14, 14, 12, 21, 12);
                }
                case "split" -> {
                    canvas.drawRoundRect(4, 4, 20, 20, 3, 3, pen);
                    lines(canvas, 4, 12, 20, 12);
                }
                case "min" -> lines(canvas, 6, 12, 18, 12);
                case "back" -> {
                    lines(canvas, 19, 12, 5, 12, 12, 5);
                    lines(canvas, 5, 12, 12, 19);
                }
                case "plug" -> {
                    canvas.drawRoundRect(7, 8, 17, 16, 2, 2, pen);
                    lines(canvas, 9, 8, 9, 4);
                    lines(canvas, 15, 8, 15, 4);
                    lines(canvas, 12, 16, 12, 21);
                }
                case "skill" -> {
                    canvas.drawRoundRect(5, 4, 19, 20, 2, 2, pen);
                    lines(canvas, 9, 9, 15, 9);
                    lines(canvas, 9, 13, 15, 13);
                }
                case "left" -> lines(canvas, 14, 6, 8, 12, 14, 18);
                case "right" -> lines(canvas, 10, 6, 16, 12, 10, 18);
                case "down" -> lines(canvas, 6, 9, 12, 15, 18, 9);
                case "phone" -> {
                    canvas.drawRoundRect(7, 3, 17, 21, 2.5f, 2.5f, pen);
                    lines(canvas, 11, 18, 13, 18);
                }
                case "settings" -> {
                    lines(canvas, 4, 7, 20, 7);
                    lines(canvas, 4, 17, 20, 17);
                    canvas.drawCircle(9, 7, 2.3f, pen);
                    canvas.drawCircle(15, 17, 2.3f, pen);
                }
                case "copy" -> {
                    canvas.drawRoundRect(8, 8, 20, 20, 2, 2, pen);
                    lines(canvas, 4, 15, 4, 4, 15, 4);
                }
                case "check" -> lines(canvas, 5, 12, 10, 17, 19, 7);
                default -> {
                    canvas.drawRoundRect(4, 5, 20, 17, 4, 4, pen);
                    lines(canvas, 7, 17, 7, 21, 12, 17);
                }
            }
            canvas.restore();
        }

        /**
         * Takes x,y pairs: the first pair starts the path and each later pair adds a straight
         * segment, so the array must hold an even count of at least two values. The shared path is
         * reset on every call.
         */
        private void lines(Canvas canvas, float... points) {
            path.reset();
            path.moveTo(points[0], points[1]);
            for (int index = 2; index < points.length; index += 2)
                path.lineTo(points[index], points[index + 1]);
            canvas.drawPath(path, pen);
        }
    }

    /**
     * Rounded rectangle with softened corners, filled and optionally outlined; the path is rebuilt
     * only when the bounds change, and draw reuses it.
     */
    private static final class ContinuousShape extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int fill;
        private final int radius;
        private final int stroke;
        private final int thickness;
        private int opacity = 255;

        ContinuousShape(int fill, int radius, int stroke, int thickness) {
            this.fill = fill;
            this.radius = radius;
            this.stroke = stroke;
            this.thickness = thickness;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            path.reset();
            // The stroke is centred on the path, so the shape is inset by half the stroke width to
            // keep the outline inside the bounds.
            float inset = stroke == 0 ? 0 : thickness / 2f;
            float left = bounds.left + inset;
            float top = bounds.top + inset;
            float right = bounds.right - inset;
            float bottom = bounds.bottom - inset;
            // The radius is capped at half the shorter side; bounds of 100x40 with a 30px radius
            // use 20, which turns the ends into full half-rounds.
            float value = Math.max(0, Math.min(radius, Math.min(right - left, bottom - top) / 2f));
            path.moveTo(left + value, top);
            path.lineTo(right - value, top);
            corner(right - value, top + value, value, -90);
            path.lineTo(right, bottom - value);
            corner(right - value, bottom - value, value, 0);
            path.lineTo(left + value, bottom);
            corner(left + value, bottom - value, value, 90);
            path.lineTo(left, top + value);
            corner(left + value, top + value, value, 180);
            path.close();
        }

        // Each quarter corner is traced in 12 segments along a softened (squircle-like) arc
        private void corner(float centerX, float centerY, float value, int start) {
            for (int index = 1; index <= 12; index++) {
                double angle = Math.toRadians(start + index * 90d / 12);
                path.lineTo(centerX + value * soften(Math.cos(angle)),
                        centerY + value * soften(Math.sin(angle)));
            }
        }

        private static float soften(double value) {
            // Raises the magnitude to 0.63 and keeps the sign, which pushes the middle of each
            // corner out toward the square corner: at 45 degrees, 0.7071 becomes about 0.80 of the
            // radius. Values near zero snap to exactly 0 so the end points sit on the straight
            // edges.
            return Math.abs(value) < 1e-8 ? 0 : (float) Math.copySign(Math.pow(Math.abs(value), .63), value);
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            // The drawable alpha scales the colour's own alpha; a fill alpha of 255 with
            // setAlpha(128) draws at 128.
            paint.setAlpha(Color.alpha(fill) * opacity / 255);
            canvas.drawPath(path, paint);
            // The stroke field is a colour, and a value of 0 means no outline.
            if (stroke != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(thickness);
                paint.setColor(stroke);
                paint.setAlpha(Color.alpha(stroke) * opacity / 255);
                canvas.drawPath(path, paint);
            }
        }

        @Override
        public void getOutline(Outline outline) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // The outline, which shapes the shadow, is a plain rounded rectangle with 82% of the
            // radius to sit inside the softened corners, capped at half the shorter side.
            outline.setRoundRect(bounds, Math.min(radius * .82f,
                    Math.min(bounds.width(), bounds.height()) * .5f));
            // A transparent fill gives an outline alpha of 0, so such views cast no shadow.
            outline.setAlpha(opacity / 255f * (Color.alpha(fill) / 255f));
        }
        /**
         * Always reported as translucent, since the corners outside the path are never painted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { opacity = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    }
}
