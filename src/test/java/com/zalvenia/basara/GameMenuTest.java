/*
 * Runs the in-game activity under Robolectric with a prepared game, and checks the start-up side
 * effects, the pause menu and its settings rows. Settings go through an AppSettings over the same
 * application context. Values set before an activity starts therefore reach the engine and
 * Config.toml, and values changed in the menu are read back directly. Helpers find a row by its
 * label and tap or touch inside it.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(ctx);

    @Before
    public void setUp() throws Exception {
        // Fixes screen size and orientation so that the menu layout, and the views the tests
        // search, are the same on every run.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land-mdpi");
        ShadowEnvironment.addExternalDir("storage");
        readyGame(ctx);
    }

    /** The game's start: save restored from Saves/Auto, Config.toml, a run log, the engine gets its settings;
     *  Back pauses it in the menu, Resume goes on, a waiting change goes into Restart. */
    @Test
    public void gameStartsPausesAndRestarts() throws Exception {
        File auto = new File(AppFiles.homeSub("Saves"), "Auto/latest.zip");
        auto.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(auto))) {
            zip.putNextEntry(new ZipEntry("basara2w.dat"));
            // One entry of 173,568 zero bytes under the save file's name, zipped as the latest
            // auto save.
            zip.write(new byte[173_568]);
        }
        // Set before the activity starts, so Config.toml and the engine's display call both carry
        // 1.5.
        settings.setResolutionScale(1.5f);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        assertTrue(SaveData.hasSave(ctx));
        assertEquals("Your save was restored from Basara2Heroes/Saves/Auto.", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.readString(new File(AppFiles.dataDir(ctx), "Config.toml").toPath()).contains("resolution_scale = 1.5"));
        File[] runs = AppFiles.homeSub("Logs").listFiles();
        // This game start made exactly one run log folder, with a crash subfolder in it.
        assertEquals(1, runs.length);
        assertTrue(new File(runs[0], "crash").isDirectory());
        assertTrue(engine("nativeApplyDisplaySettings").contains("resolutionScale=1.5"));
        assertNotNull(engine("nativeSetDeviceName"));

        // A full Back press, down then up, opens the menu and pauses the engine.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("nativeSetMenuPause paused=true", engine("nativeSetMenuPause"));
        for (String tab : new String[] {"DISPLAY", "GRAPHICS", "PERFORMANCE", "CONTROLS", "SAVE DATA", "CHEATS", "TEXTURES", "SYSTEM"})
            assertNotNull(tab, find(top(), tab));
        click(top(), "RESUME");
        assertEquals("nativeSetMenuPause paused=false", engine("nativeSetMenuPause"));

        // onMenu reopens the menu without Back; Real Widescreen only applies on restart, so it
        // counts as a waiting change.
        game.onMenu();
        idle();
        click(top(), "REAL WIDESCREEN");
        assertTrue(settings.realWidescreen());
        assertTrue(text(top()).contains("⟳ 1 change waiting for Restart"));
        View menu = top();
        click(menu, "RESTART");
        assertTrue(text(top()).contains("Will change:\n• Real Widescreen: Off → On"));
        // Back closes the confirmation without restarting; the menu view held in menu is reused
        // for the second try.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(menu, "RESTART");
        click(top(), "Restart");
        // Confirming finishes the game and starts the launcher with the restart extra set.
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra(LauncherActivity.EXTRA_RESTART_GAME, false));
        assertTrue(game.isFinishing());
    }

    /** The rows answer: descriptions show, a choice cycles, the slider saves on release, a toggle flips,
     *  the overlay chips tick, and Bahasa Indonesia rebuilds the menu until English brings it back. */
    @Test
    public void settingsRowsAnswer() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.onMenu();
        idle();
        assertTrue(text(top()).contains("The shape of the picture."));
        // The > arrow steps the aspect choice once, to 4:3.
        inRow("ASPECT RATIO", ">");
        assertEquals(AppSettings.ASPECT_4_3, settings.aspectMode());

        View slider = inRow("RENDER RESOLUTION", Ui.Slider.class);
        // Dragging to the right edge leaves the stored scale alone; only releasing saves it, here
        // the slider's top value 4.
        touch(slider, MotionEvent.ACTION_DOWN, 1);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() - 1);
        assertEquals(1f, settings.resolutionScale(), 0);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() - 1);
        assertEquals(4f, settings.resolutionScale(), 0);

        // The overlay chips stay disabled until the overlay itself is on.
        assertTrue(text(top()).contains("Turn Performance Overlay on to choose."));
        click(top(), "PERFORMANCE OVERLAY");
        assertTrue(settings.showFps());
        click(top(), "✓ FPS");
        // Tapping a ticked chip clears only its own bit from the default set.
        assertEquals(AppSettings.OVERLAY_DEFAULT & ~AppSettings.OVERLAY_FPS, settings.overlayItems());
        assertNotNull(find(top(), "FPS"));

        // Two steps land on language 2, whose translated labels replace the English ones, so the
        // upper-cased "Display" differs.
        inRow("LANGUAGE", ">");
        inRow("LANGUAGE", ">");
        assertEquals(2, settings.language());
        String display = Tr.t("Display").toUpperCase(java.util.Locale.ROOT);
        assertNotEquals("DISPLAY", display);
        assertNotNull(find(top(), display));
        // The row is found by its translated name; one step back to 1 brings DISPLAY back.
        inRow(Tr.t("Language").toUpperCase(java.util.Locale.ROOT), "<");
        assertEquals(1, settings.language());
        assertNotNull(find(top(), "DISPLAY"));
    }

    /** Taps the label (or finds the view of that type) in the row whose name is given. */
    private static View inRow(String name, Object what) {
        // Climbs from the label to the first ancestor whose subtree holds the target, which is the
        // row containing both.
        View row = find(top(), name);
        while (find(row, what) == null) row = (View) row.getParent();
        View v = find(row, what);
        // Only labels are tapped; a class target is returned for the caller to touch.
        if (what instanceof String) {
            v.performClick();
            idle();
        }
        return v;
    }

    private static View find(View root, Object what) {
        if (what instanceof String) return Screens.find(root, (String) what);
        // A depth-first search that returns the first view of that class, the root itself
        // included.
        if (((Class<?>) what).isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), what);
                if (v != null) return v;
            }
        return null;
    }

    private static void touch(View v, int action, float x) {
        // A single-pointer event at x and half the view's height; it is recycled after dispatch,
        // and then the looper runs.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }
}
