/*
 * Builds the views the screens are made of: styled text, headings, dividers, rounded boxes, icon
 * buttons, chips, a drawn on/off switch, a title bar, a step slider and a wrapping row layout.
 * Sizes are given in dp and turned into pixels by dp(), which rounds by the display density.
 * Colours come from EDGE and LauncherActivity's colour constants. The factory methods share no
 * state and return ready views. Slider keeps its own step, label and listener, and FlowLayout's
 * measure and layout passes run the same flow() routine so both agree on where each child wraps.
 */
package com.zalvenia.basara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The small building blocks every screen is made of. */
final class Ui {
    /**
     * Medium-weight face shared by headings, button labels and chips.
     */
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Border colour for outlined boxes and dividers, and the colour of the switch's off track and
     * the slider's empty track.
     */
    static final int EDGE = 0xff4a4a55;
    private Ui() {}

    /**
     * Base for every label here; the size is in sp so it follows the user's font-size setting, and
     * the other helpers restyle the returned view.
     */
    static TextView text(Context ctx, String s, float sp, int color) {
        TextView v = new TextView(ctx);
        v.setText(s);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        return v;
    }

    /** A section heading. */
    static TextView caption(Context ctx, String s) {
        // Locale.ROOT keeps the uppercasing independent of the device language, so letters such as
        // the Turkish dotted i are not changed by locale rules.
        TextView v = text(ctx, s.toUpperCase(Locale.ROOT), 12, 0xff3d85e0);
        v.setTypeface(MEDIUM);
        v.setLetterSpacing(0.08f);
        return v;
    }

    /** A 1 px divider with its own layout params. */
    static View line(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(EDGE);
        // The height of 1 is raw pixels, not dp, so the line stays one pixel thick at any density;
        // only the 4 dp margins above and below scale.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lp.topMargin = lp.bottomMargin = dp(ctx, 4);
        v.setLayoutParams(lp);
        return v;
    }

    /** A filled box; a stroke of 0 draws no border. */
    static Drawable box(Context ctx, int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        // stroke is a colour, so 0 means "no border" and fully transparent black can't be asked
        // for as a border colour; the border is 1 dp wide.
        if (stroke != 0) d.setStroke(dp(ctx, 1), stroke);
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    /**
     * topMargin is used as raw pixels and is not passed through dp().
     */
    static LinearLayout.LayoutParams matchWidth(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    static int dp(Context ctx, float v) {
        // Rounds to the nearest pixel: 4 dp at density 2.75 is 11 px, and 3 dp at 1.5 is 4.5,
        // which rounds to 5.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /** An icon and a label; style 1 is the filled primary look. */
    static LinearLayout button(Context ctx, int icon, String label, int style, View.OnClickListener click) {
        LinearLayout b = new LinearLayout(ctx);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(ctx, 18), dp(ctx, 12), dp(ctx, 18), dp(ctx, 12));
        // Style 1 gets an accent fill with no border; any other value gets the surface fill with
        // an EDGE border. Both use 24 dp corners.
        b.setBackground(style == 1 ? box(ctx, LauncherActivity.ACCENT, 0, 24)
                : box(ctx, LauncherActivity.SURFACE, EDGE, 24));
        ImageView i = new ImageView(ctx);
        i.setImageResource(icon);
        b.addView(i, new LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)));
        TextView t = text(ctx, label, 16, 0xffffffff);
        t.setTypeface(MEDIUM);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(ctx, 10);
        b.addView(t, lp);
        b.setOnClickListener(click);
        return b;
    }

    /** A pill; when not enabled it is dimmed and takes no clicks. */
    static TextView chip(Context ctx, String text, boolean selected, boolean enabled, View.OnClickListener click) {
        TextView c = text(ctx, text, 12, 0xffffffff);
        c.setTypeface(MEDIUM);
        c.setGravity(Gravity.CENTER);
        // A single line ellipsized at the end keeps a long label from growing the chip's height.
        c.setMaxLines(1);
        c.setEllipsize(TextUtils.TruncateAt.END);
        c.setPadding(dp(ctx, 10), dp(ctx, 5), dp(ctx, 10), dp(ctx, 5));
        // Selected chips are accent-filled with no border; unselected ones are surface-filled with
        // a RAISED border. Both have 3 dp corners.
        c.setBackground(selected ? box(ctx, LauncherActivity.ACCENT, 0, 3)
                : box(ctx, LauncherActivity.SURFACE, LauncherActivity.RAISED, 3));
        c.setSelected(selected);
        if (enabled) {
            c.setOnClickListener(click);
        } else {
            c.setEnabled(false);
            c.setAlpha(0.4f);
        }
        return c;
    }

    /** An on/off switch drawn at the end of its space; its row takes the touches. */
    static View toggle(Context ctx, boolean on) {
        View v = new View(ctx) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onMeasure(int w, int h) {
                // Asks for 40×22 dp; resolveSize lets an exact or at-most size from the parent
                // override that.
                setMeasuredDimension(resolveSize(dp(ctx, 40), w), resolveSize(dp(ctx, 22), h));
            }

            @Override protected void onDraw(Canvas c) {
                float tw = dp(ctx, 40), th = dp(ctx, 22), r = th / 2;
                // The track is pinned to the right edge and centred vertically. In a 100 px wide
                // view at density 1 it spans x 60 to 100.
                float left = getWidth() - tw, top = (getHeight() - th) / 2;
                paint.setColor(isSelected() ? LauncherActivity.ACCENT : EDGE);
                c.drawRoundRect(left, top, left + tw, top + th, r, r, paint);
                paint.setColor(isSelected() ? 0xffffffff : LauncherActivity.MUTED);
                // The knob's radius is half the track height less 3 dp (11 − 3 = 8 dp). It sits at
                // the right end when selected and at the left end otherwise.
                c.drawCircle(isSelected() ? left + tw - r : left + r, top + r, r - dp(ctx, 3), paint);
            }
        };
        v.setSelected(on);
        // The switch takes no touches itself; its state is changed by calling setSelected on it,
        // which onDraw reads to pick the colours and the knob side.
        v.setClickable(false);
        v.setFocusable(false);
        return v;
    }

    static View titleBar(Context ctx, String title, String subtitle) {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(LauncherActivity.SURFACE);
        bar.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        TextView t = text(ctx, title, 15, 0xffffffff);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(t);
        TextView s = text(ctx, subtitle, 11, LauncherActivity.FAINT);
        s.setMaxLines(1);
        s.setEllipsize(TextUtils.TruncateAt.END);
        s.setGravity(Gravity.END);
        // Zero width with weight 1 gives the subtitle all the space the title leaves,
        // right-aligned and ellipsized on one line.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(ctx, 10);
        bar.addView(s, lp);
        return bar;
    }

    /** A track with a thumb over steps 0..maxStep, the label on its right. */
    static final class Slider extends View {
        /**
         * changed fires for each new step during a drag. released fires once on up or cancel with
         * the final step, even if the step did not change.
         */
        interface Listener { void changed(int step); void released(int step); }

        private final int max;
        private int step;
        private String label = "";
        private Listener listener;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Slider(Context ctx, int maxStep, int step) {
            super(ctx);
            // A maxStep of 0 is allowed: onDraw keeps the thumb at the start, and touches always
            // give step 0.
            max = maxStep;
            this.step = step;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                    ctx.getResources().getDisplayMetrics()));
            paint.setTextAlign(Paint.Align.RIGHT);
        }

        void setLabel(String label) {
            this.label = label;
            invalidate();
        }

        void setListener(Listener l) { listener = l; }

        private float radius() { return dp(getContext(), 8); }

        /** The track runs from the left edge to where the label's space begins. */
        private float trackEnd() {
            // Reserves the larger of 64 dp or 38% of the width for the label, plus the thumb
            // radius. Example: 300 px wide at density 1 gives 300 − max(64, 114) − 8 = 178.
            return getWidth() - Math.max(dp(getContext(), 64), getWidth() * 0.38f) - radius();
        }

        @Override protected void onMeasure(int w, int h) {
            setMeasuredDimension(resolveSize(dp(getContext(), 160), w), resolveSize(dp(getContext(), 30), h));
        }

        @Override protected void onDraw(Canvas c) {
            float r = radius(), end = trackEnd(), y = getHeight() / 2f;
            // The thumb centre is interpolated from r to the track end. With max 10, step 5, r 8
            // and end 178: 8 + 170·5/10 = 93.
            float x = r + (max > 0 ? (end - r) * step / max : 0);
            paint.setStrokeWidth(dp(getContext(), 4));
            paint.setColor(EDGE);
            c.drawLine(r, y, end, y, paint);
            paint.setColor(LauncherActivity.ACCENT);
            c.drawLine(r, y, x, y, paint);
            paint.setColor(0xffffffff);
            c.drawCircle(x, y, r, paint);
            // Paint is right-aligned, so the text ends at the view's right edge. Subtracting half
            // of (descent + ascent) centres the glyphs on the track's y.
            c.drawText(label, getWidth(), y - (paint.descent() + paint.ascent()) / 2, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (!isEnabled()) return false;
            int a = e.getActionMasked();
            // Stops ancestors such as a scrolling container from taking over the gesture once the
            // finger is down.
            if (a == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE || a == MotionEvent.ACTION_UP) {
                // Maps x to a fraction of the track, clamps it to 0..1, then scales and rounds. At
                // x 93 with r 8 and end 178, f = 0.5, which is step 5 of 10. The max with 1f
                // avoids dividing by zero on a very narrow view.
                float r = radius(), f = (e.getX() - r) / Math.max(1f, trackEnd() - r);
                int s = Math.round(Math.max(0f, Math.min(1f, f)) * max);
                // The listener hears only real step changes, so small moves within one step
                // produce no calls.
                if (s != step) {
                    step = s;
                    invalidate();
                    if (listener != null) listener.changed(s);
                }
            }
            if ((a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) && listener != null)
                listener.released(step);
            // Consuming every event while enabled keeps the rest of the gesture coming to this
            // view.
            return true;
        }
    }

    /** Lays its children left to right and wraps onto new lines. */
    static final class FlowLayout extends ViewGroup {
        private final int gap;

        FlowLayout(Context ctx, int gap) {
            super(ctx);
            this.gap = gap;
        }

        /** Places (or, without layout, only measures) the children; returns the used width and height. */
        private int[] flow(int width, boolean layout) {
            // x is the next child's left edge, y the top of the current line, line the tallest
            // child on that line, and used the furthest right edge reached.
            int x = 0, y = 0, line = 0, used = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                // Children marked GONE take no space.
                if (c.getVisibility() == GONE) continue;
                int w = c.getMeasuredWidth(), h = c.getMeasuredHeight();
                // Wraps only when the line already holds a child, so a child wider than the room
                // still gets a line of its own. Example: width 100, gap 8, children 60 and 50: the
                // second would start at 68, and 118 > 100, so it moves to y = 60 + 8 if the first
                // is 60 tall.
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += line + gap;
                    line = 0;
                }
                if (layout) c.layout(getPaddingLeft() + x, getPaddingTop() + y,
                        getPaddingLeft() + x + w, getPaddingTop() + y + h);
                // used counts the child's right edge, not the trailing gap.
                used = Math.max(used, x + w);
                x += w + gap;
                line = Math.max(line, h);
            }
            // Height is the last line's top plus its tallest child; with no visible children the
            // result is 0×0.
            return new int[] {used, y + line};
        }

        @Override protected void onMeasure(int ws, int hs) {
            // Children are measured first because flow() reads their measured sizes.
            measureChildren(ws, hs);
            int pad = getPaddingLeft() + getPaddingRight();
            // With an unspecified width there is no limit, so every child goes on one line.
            int room = MeasureSpec.getMode(ws) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(ws) - pad;
            int[] size = flow(room, false);
            setMeasuredDimension(resolveSize(size[0] + pad, ws),
                    resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), hs));
        }

        @Override protected void onLayout(boolean c, int l, int t, int r, int b) {
            // Lays out within the final width less padding, the same room measure used, so the
            // wrap points match whenever the final width equals the measured one.
            flow(r - l - getPaddingLeft() - getPaddingRight(), true);
        }
    }
}
