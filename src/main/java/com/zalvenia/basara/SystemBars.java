/*
 * Hides, shows and lays content behind the status and navigation bars, and reads their insets.
 * Each method picks one of two paths from NEW: on Android 11 (R) and later the
 * WindowInsetsController and inset types, below it the decor view's visibility flags and the older
 * inset getters. hide and edgeToEdge share the layout flags, so hiding the bars on the older path
 * does not shift the content.
 */
package com.zalvenia.basara;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** The status and navigation bars; Android 10 (API 29) takes the older flags. */
final class SystemBars {
    /**
     * Worked out once, when the class loads.
     */
    private static final boolean NEW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    /**
     * These flags lay the content out as if the bars were absent; hide adds them to its own flags
     * so the layout does not jump when the bars go.
     */
    private static final int LAYOUT = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private SystemBars() {}

    /** Hides both bars; a swipe shows them for a moment. */
    static void hide(Window w) {
        if (w == null) return;
        if (NEW) {
            WindowInsetsController c = w.getInsetsController();
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(WindowInsets.Type.systemBars());
        } else {
            // Immersive sticky mode: a swipe brings the bars back for a moment and they hide again
            // by themselves.
            w.getDecorView().setSystemUiVisibility(LAYOUT | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    static void show(Window w) {
        if (NEW) {
            w.getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this also clears the LAYOUT flags set by edgeToEdge.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /** Lets the content draw behind the bars. */
    static void edgeToEdge(Window w) {
        if (NEW) w.setDecorFitsSystemWindows(false);
        else w.getDecorView().setSystemUiVisibility(LAYOUT);
    }

    static Insets bars(WindowInsets insets, boolean withCutout) {
        if (NEW) return insets.getInsets(WindowInsets.Type.systemBars()
                | (withCutout ? WindowInsets.Type.displayCutout() : 0));
        Insets bars = insets.getSystemWindowInsets();
        DisplayCutout cut = withCutout ? insets.getDisplayCutout() : null;
        // Takes the larger of each side; a 24 px status bar under an 80 px cutout gives a top of
        // 80.
        return cut == null ? bars : Insets.max(bars, Insets.of(cut.getSafeInsetLeft(), cut.getSafeInsetTop(),
                cut.getSafeInsetRight(), cut.getSafeInsetBottom()));
    }

    static WindowInsets consumed(WindowInsets insets) {
        // On the older path the insets are consumed through the call; on the newer one the shared
        // CONSUMED value is returned.
        return NEW ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    }
}
