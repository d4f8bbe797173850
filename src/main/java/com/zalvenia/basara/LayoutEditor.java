package com.zalvenia.basara;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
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
    interface Host {
        AppSettings settings();
        void onEditorClosed();
    }

    private final Activity activity;
    private final TouchControlsView touch;
    private final Host host;
    private FrameLayout overlay;
    private String oldLayout;
    private float oldOpacity;
    private boolean oldFixed;
    private int picked = -1;
    private float lastX, lastY;
    private TextView sizeLabel, opacityLabel, stickMode;
    private SeekBar size;

    LayoutEditor(Activity activity, TouchControlsView touch, Host host) {
        this.activity = activity;
        this.touch = touch;
        this.host = host;
    }

    void open() {
        if (overlay != null) return;
        oldLayout = touch.layout();
        oldOpacity = touch.opacity();
        oldFixed = touch.fixedStick();
        picked = -1;
        touch.setEditing(true, -1);

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x33000000);
        overlay.setOnTouchListener((v, e) -> drag(e));

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        GradientDrawable look = new GradientDrawable();
        look.setColor(0xE01D2F48);
        look.setStroke(dp(1), 0xFF4A4A55);
        look.setCornerRadius(dp(8));
        panel.setBackground(look);
        panel.setPadding(dp(12), dp(8), dp(12), dp(8));
        panel.addView(label(Tr.t("Drag a control to move it; pick one to resize it."), LauncherActivity.MUTED));

        sizeLabel = label("", 0xFFFFFFFF);
        panel.addView(sizeLabel);
        // 50 % .. 200 %.
        size = new SeekBar(activity);
        size.setMax(150);
        size.setOnSeekBarChangeListener(slider(p -> {
            if (picked < 0) return;
            touch.setScale(picked, (50 + p) / 100f);
            showSize();
        }));
        panel.addView(size);

        opacityLabel = label("", 0xFFFFFFFF);
        panel.addView(opacityLabel);
        // 20 % .. 100 %.
        SeekBar opacity = new SeekBar(activity);
        opacity.setMax(80);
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
            touch.setLayout("");
            showSize();
        }));
        actions.addView(button(Tr.t("Cancel"), v -> cancel()));
        actions.addView(button(Tr.t("Save"), v -> save()));
        panel.addView(actions);

        // Between the top buttons and the right stick, away from the other controls.
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(dp(260), -2, Gravity.CENTER_HORIZONTAL);
        at.topMargin = dp(52);
        overlay.addView(panel, at);
        activity.addContentView(overlay, new ViewGroup.LayoutParams(-1, -1));
        showSize();
        showOpacity();
        showStick();
    }

    boolean isOpen() { return overlay != null; }

    /** Stores layout, opacity and stick mode, then closes. */
    void save() {
        if (overlay == null) return;
        AppSettings settings = host.settings();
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

    /** A touch on a control picks it; dragging moves it. */
    private boolean drag(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            picked = touch.controlAt(x, y);
            touch.setEditing(true, picked);
            showSize();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && picked >= 0) {
            touch.moveControl(picked, x - lastX, y - lastY);
        }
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

    private static SeekBar.OnSeekBarChangeListener slider(Progress p) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) { p.changed(progress); }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        };
    }

    private TextView label(String s, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(13);
        return t;
    }

    private TextView button(String s, View.OnClickListener click) {
        TextView b = label(s, 0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable look = new GradientDrawable();
        look.setColor(LauncherActivity.RAISED);
        look.setCornerRadius(dp(4));
        b.setBackground(look);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(0, dp(4), dp(6), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private int dp(float v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
