/*
 * Builds a modal dialog as a full-screen window whose own view tree draws the dimmed backdrop and
 * a centred, scrollable panel. The constructor builds that tree and adds the title and optional
 * body. The chained methods add rows to one column of content and buttons to a second column below
 * it, so the order of calls sets the order of rows, and each returns the same Sheet. The cancel
 * setting is kept both in a field read by the backdrop and on the dialog, so taps on the backdrop
 * and Back agree.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/** The app's dialog: a dark panel over a dimmed screen, built by chaining. */
final class Sheet {
    private static final int WHITE = 0xffffffff;
    private final Activity activity;
    private final Dialog dialog;
    /** Body, steps, paragraphs and views; the actions always follow below. */
    private final LinearLayout items;
    private final LinearLayout actions;
    /**
     * Read by the backdrop's click handler, because the window fills the screen and a tap on the
     * dim area is a click on a view, not a touch outside the dialog.
     */
    private boolean cancelable = true;

    Sheet(Activity activity, String title, String body) {
        this.activity = activity;
        // A full-screen theme, so the backdrop view rather than the window supplies the dim and
        // receives the taps around the panel.
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        items = column();
        TextView t = Ui.text(activity, title, 19, WHITE);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        items.addView(t, Ui.matchWidth(0));
        // A null body gives a sheet with the title alone.
        if (body != null) paragraph(body);
        actions = column();

        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(20), dp(20), dp(20));
        panel.addView(items, Ui.matchWidth(0));
        // The 18 dp top margin is the gap between the last content row and the first button.
        panel.addView(actions, Ui.matchWidth(dp(18)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(Ui.box(activity, 0xff161616, LauncherActivity.RAISED, 16));
        scroll.addView(panel);
        // The panel takes its own taps, so only the backdrop closes the sheet.
        scroll.setClickable(true);

        FrameLayout backdrop = new FrameLayout(activity);
        backdrop.setBackgroundColor(0xa6000000);
        // The lesser of a 440 dp cap and 90% of the screen width; on a 1000 px wide screen the
        // panel is never wider than 900 px.
        int width = Math.min(dp(440), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.9f));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The margins keep a tall panel off the screen edges while the scroll view takes the
        // overflow.
        lp.topMargin = lp.bottomMargin = dp(24);
        backdrop.addView(scroll, lp);
        // Fires only for taps beside the panel, since the clickable scroll view takes every tap
        // that lands on it.
        backdrop.setOnClickListener(v -> {
            if (cancelable) dialog.cancel();
        });

        dialog.setContentView(backdrop);
        Window w = dialog.getWindow();
        // With a transparent window and a full-size layout, only the backdrop's colour shows, and
        // it covers the whole screen.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Closes the sheet, then runs run. */
    Sheet action(String label, String subtitle, boolean primary, boolean destructive, Runnable run) {
        // The sheet is dismissed before run is called, so the callback runs with the sheet already
        // gone; a null run just closes it.
        button(label, subtitle, primary, destructive, v -> {
            dialog.dismiss();
            if (run != null) run.run();
        });
        return this;
    }

    /** Hands the button's own label to onClick and leaves the sheet open. */
    Sheet actionStay(String label, boolean primary, Consumer<TextView> onClick) {
        // A one-element array lets the listener reach the label that button() returns; own[0] is
        // set before the view can be tapped.
        TextView[] own = new TextView[1];
        own[0] = button(label, null, primary, false, v -> onClick.accept(own[0]));
        return this;
    }

    /**
     * A 24 dp numbered badge beside a title and text; the text column gets width 0 and weight 1,
     * so it takes all the width the badge leaves.
     */
    Sheet step(String number, String title, String text) {
        LinearLayout row = new LinearLayout(activity);
        TextView n = Ui.text(activity, number, 13, WHITE);
        n.setTypeface(Typeface.DEFAULT_BOLD);
        n.setGravity(Gravity.CENTER);
        n.setBackground(Ui.box(activity, LauncherActivity.ACCENT, 0, 12));
        row.addView(n, new LinearLayout.LayoutParams(dp(24), dp(24)));
        LinearLayout col = column();
        TextView h = Ui.text(activity, title, 14, WHITE);
        h.setTypeface(Ui.MEDIUM);
        col.addView(h);
        col.addView(Ui.text(activity, text, 13, LauncherActivity.MUTED), Ui.matchWidth(dp(2)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(12);
        row.addView(col, lp);
        items.addView(row, Ui.matchWidth(dp(12)));
        return this;
    }

    Sheet paragraph(String text) {
        items.addView(Ui.text(activity, text, 14, LauncherActivity.MUTED), Ui.matchWidth(dp(10)));
        return this;
    }

    /**
     * Smaller and fainter than a paragraph, with a tighter 8 dp gap above it.
     */
    Sheet note(String text) {
        items.addView(Ui.text(activity, text, 12, LauncherActivity.FAINT), Ui.matchWidth(dp(8)));
        return this;
    }

    /**
     * A red-edged, red-tinted box with a red title over muted text.
     */
    Sheet warning(String title, String text) {
        LinearLayout box = column();
        box.setBackground(Ui.box(activity, 0x1fff6b6b, LauncherActivity.RED, 10));
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView h = Ui.text(activity, title, 14, LauncherActivity.RED);
        h.setTypeface(Ui.MEDIUM);
        box.addView(h);
        box.addView(Ui.text(activity, text, 13, LauncherActivity.MUTED), Ui.matchWidth(dp(4)));
        items.addView(box, Ui.matchWidth(dp(10)));
        return this;
    }

    Sheet view(View view) {
        // Whatever layout params the view carried are replaced by match-width ones with a 12 dp
        // top margin.
        items.addView(view, Ui.matchWidth(dp(12)));
        return this;
    }

    /** When false, Back and taps outside leave the sheet open. */
    Sheet cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // Set in both places: the dialog flag governs Back, the field governs the backdrop.
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Runs on Back or a tap outside. */
    Sheet onCancel(Runnable run) {
        // A null run leaves any earlier cancel listener in place.
        if (run != null) dialog.setOnCancelListener(d -> run.run());
        return this;
    }

    /** Runs on every close, actions included. */
    Sheet onDismiss(Runnable run) {
        // run must not be null; it is called on each dismiss, including those from action buttons
        // and dismiss().
        dialog.setOnDismissListener(d -> run.run());
        return this;
    }

    void show() {
        dialog.show();
    }

    void dismiss() {
        dialog.dismiss();
    }

    private TextView button(String label, String subtitle, boolean primary, boolean destructive,
                            View.OnClickListener click) {
        LinearLayout b = column();
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(dp(46));
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        // Primary buttons get a solid red or accent box; the others pass 0 with a red or edge
        // colour, and their label is red when destructive.
        b.setBackground(primary ? Ui.box(activity, destructive ? LauncherActivity.RED : LauncherActivity.ACCENT, 0, 12)
                : Ui.box(activity, 0, destructive ? LauncherActivity.RED : Ui.EDGE, 12));
        TextView t = Ui.text(activity, label, 15, destructive && !primary ? LauncherActivity.RED : WHITE);
        t.setTypeface(Ui.MEDIUM);
        t.setGravity(Gravity.CENTER);
        b.addView(t);
        if (subtitle != null) {
            TextView s = Ui.text(activity, subtitle, 12, primary ? 0xddffffff : LauncherActivity.MUTED);
            s.setGravity(Gravity.CENTER);
            b.addView(s, Ui.matchWidth(dp(2)));
        }
        b.setOnClickListener(click);
        // Only buttons after the first get an 8 dp top margin, so the gaps fall between buttons
        // and never above the first.
        actions.addView(b, Ui.matchWidth(actions.getChildCount() > 0 ? dp(8) : 0));
        return t;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private int dp(float v) {
        return Ui.dp(activity, v);
    }
}
