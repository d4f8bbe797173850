/*
 * Lays a dimmed full-screen overlay with a panel of sliders and buttons over the touch controls,
 * and edits the TouchControlsView directly while it is open. open snapshots the layout, opacity
 * and stick mode. Save writes the live values to the host's settings, and Cancel restores the
 * snapshot. Both then remove the overlay, leave editing mode and notify the host. Touches on the
 * overlay outside the panel go to drag, which picks the control under the first finger and moves
 * it by that finger's change in position. picked ties the size slider to that control.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Moves and resizes the touch controls over the paused game. */
final class LayoutEditor {
    /**
     * Supplies the settings that save writes to, and is told once either Save or Cancel has
     * removed the overlay.
     */
    interface Host {
        AppSettings settings();
        void onEditorClosed();
    }

    private final Activity activity;
    private final TouchControlsView touch;
    private final Host host;
    /**
     * Non-null exactly while the editor is open, which isOpen tests.
     */
    private FrameLayout overlay;
    /**
     * Snapshot taken by open and put back by cancel.
     */
    private String oldLayout;
    private float oldOpacity;
    private boolean oldFixed;
    /**
     * Index of the control being edited, or -1 for none; at -1 the size slider is disabled and
     * ignores changes.
     */
    private int picked = -1;
    /** The pointer id of the finger that picked the control. */
    private int finger;
    /**
     * Last position of the tracked finger, so each move applies only the change since the previous
     * event.
     */
    private float lastX, lastY;
    private TextView sizeLabel, opacityLabel, stickMode;
    private SeekBar size;

    LayoutEditor(Activity activity, TouchControlsView touch, Host host) {
        this.activity = activity;
        this.touch = touch;
        this.host = host;
    }

    void open() {
        oldLayout = touch.layout();
        oldOpacity = touch.opacity();
        oldFixed = touch.fixedStick();
        // Each open starts with nothing picked, so the size slider starts disabled.
        picked = -1;
        touch.setEditing(true, -1);

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x33000000);
        // drag always returns true, so the overlay consumes every touch and none reach the views
        // beneath it.
        overlay.setOnTouchListener((v, e) -> drag(e));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so touches on the panel stop there instead of falling through to the
        // overlay's drag handler.
        panel.setClickable(true);
        panel.setBackground(Ui.box(activity, 0xE01D2F48, Ui.EDGE, 8));
        panel.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
        panel.addView(Ui.text(activity, Tr.t("Drag a control to move it; pick one to resize it."), 13,
                LauncherActivity.MUTED));

        sizeLabel = Ui.text(activity, "", 13, 0xFFFFFFFF);
        panel.addView(sizeLabel);
        // 50 % .. 200 %.
        size = new SeekBar(activity);
        // Progress 0..150 maps to scale (50 + p) / 100; for example, progress 70 gives 1.2.
        size.setMax(150);
        size.setOnSeekBarChangeListener(slider(p -> {
            // showSize's setProgress also lands here when it changes the value. Picking a control
            // can therefore snap its scale to a whole percent, for example 1.234 to 1.23.
            if (picked < 0) return;
            touch.setScale(picked, (50 + p) / 100f);
            showSize();
        }));
        panel.addView(size);

        opacityLabel = Ui.text(activity, "", 13, 0xFFFFFFFF);
        panel.addView(opacityLabel);
        // 20 % .. 100 %.
        SeekBar opacity = new SeekBar(activity);
        opacity.setMax(80);
        // Opacity 0.65 gives progress 45. This is set before the listener is attached, so it
        // doesn't call setOpacity.
        opacity.setProgress(Math.round(touch.opacity() * 100) - 20);
        opacity.setOnSeekBarChangeListener(slider(p -> {
            touch.setOpacity((20 + p) / 100f);
            showOpacity();
        }));
        panel.addView(opacity);

        stickMode = button("", v -> {
            touch.setFixedStick(!touch.fixedStick());
            showStick();
        });
        panel.addView(stickMode);

        LinearLayout actions = new LinearLayout(activity);
        actions.addView(button(Tr.t("Reset"), v -> {
            // Reset hands setLayout an empty layout. showSize then reads the picked control's
            // scale afresh.
            touch.setLayout("");
            showSize();
        }));
        actions.addView(button(Tr.t("Cancel"), v -> cancel()));
        actions.addView(button(Tr.t("Save"), v -> save()));
        panel.addView(actions);

        // Between the top buttons and the right stick, away from the other controls.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(Ui.dp(activity, 260),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        at.topMargin = Ui.dp(activity, 52);
        overlay.addView(panel, at);
        // addContentView puts the overlay above the activity's existing content; close later
        // removes it from that parent.
        activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The labels and the size slider are filled only once every view they use exists.
        showSize();
        showOpacity();
        showStick();
    }

    boolean isOpen() { return overlay != null; }

    /** Stores layout, opacity and stick mode, then closes. */
    void save() {
        AppSettings settings = host.settings();
        // The live values are read from touch, not from the sliders.
        settings.setTouchLayout(touch.layout());
        settings.setTouchOpacity(touch.opacity());
        settings.setFixedStick(touch.fixedStick());
        close();
    }

    /** Puts back what the controls had, then closes. */
    private void cancel() {
        touch.setLayout(oldLayout);
        touch.setOpacity(oldOpacity);
        touch.setFixedStick(oldFixed);
        close();
    }

    private void close() {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        touch.setEditing(false, -1);
        host.onEditorClosed();
    }

    /** A touch on a control picks it; dragging moves it. Only the first finger counts. */
    private boolean drag(MotionEvent e) {
        // The first finger down is recorded at ACTION_DOWN. Later fingers have other ids, so
        // findPointerIndex skips them.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) finger = e.getPointerId(0);
        int at = e.findPointerIndex(finger);
        // -1 when the tracked finger is missing from this event, for example after it lifted while
        // another finger stays down. The event is still consumed.
        if (at < 0) return true;
        float x = e.getX(at), y = e.getY(at);
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // picked takes whatever controlAt returns, and showSize updates the slider to match
            // it.
            picked = touch.controlAt(x, y);
            touch.setEditing(true, picked);
            showSize();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && picked >= 0) {
            // Moves by the change since the last event; for example, lastX 100 and x 112 move the
            // control 12 px right.
            touch.moveControl(picked, x - lastX, y - lastY);
        }
        // Updated on every event, ACTION_DOWN included, so the first move measures from where the
        // finger landed.
        lastX = x;
        lastY = y;
        return true;
    }

    private void showSize() {
        size.setEnabled(picked >= 0);
        if (picked < 0) {
            sizeLabel.setText(Tr.t("Size: pick a control"));
            return;
        }
        // A scale of 1.2 shows 120% and puts the slider at 70.
        int percent = Math.round(touch.scale(picked) * 100);
        sizeLabel.setText(Tr.t("Size: ") + percent + "%");
        size.setProgress(percent - 50);
    }

    private void showOpacity() {
        opacityLabel.setText(Tr.t("Opacity: ") + Math.round(touch.opacity() * 100) + "%");
    }

    private void showStick() {
        stickMode.setText(touch.fixedStick() ? Tr.t("Left stick: Fixed") : Tr.t("Left stick: Floating"));
    }

    private interface Progress { void changed(int progress); }

    /**
     * Adapts the one-method callback to the three-method listener, forwarding every progress
     * change, whether from the user or from code.
     */
    private static SeekBar.OnSeekBarChangeListener slider(Progress p) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) { p.changed(progress); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        };
    }

    private TextView button(String s, View.OnClickListener click) {
        TextView b = Ui.text(activity, s, 13, 0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 6), Ui.dp(activity, 10), Ui.dp(activity, 6));
        b.setBackground(Ui.box(activity, LauncherActivity.RAISED, 0, 4));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(activity, 4), Ui.dp(activity, 6), 0);
        b.setLayoutParams(lp);
        return b;
    }

}
