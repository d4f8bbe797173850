/*
 * Checks the launcher's start-up gates under Robolectric. On a first start that means the low-end
 * preset toast, the file-access gate, the What's New notes and then the game; on a later start it
 * goes straight to the game. A second test covers a changed disc that is asked about once, Play,
 * and a restart request that shows a wait screen before starting the game. Storage is absent until
 * ShadowEnvironment.addExternalDir is called, which is how the tests pass the access gate.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** First start: the Low-End toast (the preset keeps the 0.75x that 4 GB of RAM gives), the file-access
     *  gate, What's New once, then the game. */
    @Test
    public void firstStartWalksTheGates() throws Exception {
        // A low-RAM device with 4 GiB (4 << 30 bytes) gets the Low-End preset at level 1 and a
        // 0.75 render scale.
        shadowOf(ctx.getSystemService(ActivityManager.class)).setIsLowRamDevice(true);
        ActivityManager.MemoryInfo fourGb = new ActivityManager.MemoryInfo();
        fourGb.totalMem = 4L << 30;
        shadowOf(ctx.getSystemService(ActivityManager.class)).setMemoryInfo(fourGb);
        ActivityController<LauncherActivity> launch = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity a = launch.get();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Low-End preset"));
        assertEquals(1, new AppSettings(ctx).lowEndLevel());
        assertEquals(0.75f, new AppSettings(ctx).resolutionScale(), 0);
        assertTrue(text(top()).contains("Allow file access first"));

        click(top(), "Open Settings");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // Granting storage, preparing the game and then pausing and resuming makes the launcher
        // check the gate again.
        ShadowEnvironment.addExternalDir("storage");
        readyGame(ctx);
        launch.pause().resume();
        idle();
        assertTrue(text(top()).contains("What's New\nInstalled: Basara 1.2.1"));
        // No game starts while the notes are open; Done starts it.
        assertNull(shadowOf(a).peekNextStartedActivity());
        click(top(), "Done");
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The next start goes straight into the game: no notes, no toast.
        ShadowToast.reset();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        assertEquals(GameActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A changed disc is asked about once; Play starts the game; the game's restart request restarts it. */
    @Test
    public void changedDiscOnceThenPlayAndRestart() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        readyGame(ctx);
        // Marks the current notes as seen, so What's New doesn't come before the disc question.
        new AppSettings(ctx).setNotesSeen("50:" + "Hotfix: smoother menus, cutscenes and ultimates");
        File archive = new File(AppFiles.gameDir(ctx), AppFiles.archivePaths()[0]);
        // One extra byte makes the first archive's size differ from the reference, which the
        // launcher reports as a changed disc.
        try (RandomAccessFile f = new RandomAccessFile(archive, "rw")) { f.setLength(f.length() + 1); }

        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        assertTrue(text(top()).contains("This isn't the original disc"));
        click(top(), "Choose Another File");
        assertTrue(text(top()).contains("Download"));
        click(top(), "Cancel");
        click(a.getWindow().getDecorView(), "Play");
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The next launcher starts the game without a new dialog: the top window is still the one
        // from before.
        View browser = top();
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        assertSame(browser, top());
        assertNotNull(shadowOf(again).getNextStartedActivity());

        Intent restart = new Intent(ctx, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_RESTART_GAME, true);
        LauncherActivity restarting = Robolectric.buildActivity(LauncherActivity.class, restart).setup().get();
        idle();
        assertTrue(text(restarting.getWindow().getDecorView()).contains("Restarting the game…"));
        assertNull(shadowOf(restarting).peekNextStartedActivity());
        // Nothing has started yet; advancing the main looper by 700 ms lets the delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(GameActivity.class.getName(), shadowOf(restarting).getNextStartedActivity().getComponent().getClassName());
    }
}
