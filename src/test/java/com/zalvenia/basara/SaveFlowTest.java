/*
 * Drives the save-data menu of GameActivity end to end under Robolectric. It makes a backup into
 * the Saves folder, then imports that zip, which GameActivity hands to LauncherActivity by intent.
 * A second launcher run with the same action and no file puts the earlier save back, and a last
 * import comes in through a faked system-picker result. Each stage fills the save with its own
 * byte, so byte 100 tells which stage's data is on disk. The steps must run in this order, since
 * each checks the file the step before it left.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveFlowTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The save file the whole flow reads and replaces, under the NAND title folder in the app's
     * data directory.
     */
    private final File save = new File(AppFiles.dataDir(ctx), "NAND/title/00010000/5242534a/data/basara2w.dat");

    /** Back Up into the folder picked in the app's browser, Import Save of it through the launcher,
     *  Undo Last Import, and an import picked with the system picker. */
    @Test
    public void backUpImportUndoAndSystemPicker() throws Exception {
        // Adds an external storage directory before the activity starts, so folders the app
        // resolves there can be created during the run.
        ShadowEnvironment.addExternalDir("storage");
        readyGame(ctx);
        // The save holds byte 1 here: the value the backup must carry and the first import must
        // bring back.
        writeSave(1);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.onMenu();
        idle();
        View menu = top();
        click(menu, "SAVE DATA");
        assertTrue(text(menu).contains("Replaces this phone's save with a .zip made by Back Up."));
        click(menu, "BACK UP");
        assertTrue(text(top()).contains("Where to save the backup"));
        click(top(), "Save Here");
        File saves = AppFiles.homeSub("Saves");
        // Back Up finishes off the main thread, so the test waits for exactly one zip to appear
        // instead of listing the folder at once.
        await(() -> saves.list((d, n) -> n.endsWith(".zip")).length == 1);
        File backup = saves.listFiles((d, n) -> n.endsWith(".zip"))[0];
        await(() -> text(top()).contains("Save backed up"));

        // Writes 2s with a later modification time, so a working import shows up as byte 1 coming
        // back.
        writeSave(2);
        click(menu, "IMPORT");
        click(top(), backup.getName());
        // Picking the backup doesn't import inside GameActivity; it starts the launcher with the
        // import action, and the test then runs that launcher itself.
        Intent toLauncher = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.ACTION_IMPORT_SAVE, toLauncher.getStringExtra(LauncherActivity.EXTRA_ACTION));
        Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup();
        await(() -> text(top()).contains("Save imported"));
        assertEquals(1, saveByte());

        // An import intent with no file in it; the flow expects it to restore the save the
        // previous import replaced, which holds byte 2.
        Intent undo = new Intent(ctx, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_ACTION, LauncherActivity.ACTION_IMPORT_SAVE);
        Robolectric.buildActivity(LauncherActivity.class, undo).setup();
        await(() -> text(top()).contains("Save restored"));
        assertEquals(2, saveByte());

        // startImport opens the system picker; the result below is faked with the backup's file
        // URI, as if the user had chosen it.
        SaveData.startImport(game);
        Intent picker = shadowOf(game).getNextStartedActivity();
        shadowOf(game).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        await(() -> saveByte() == 1);
        // The undo and this import, within the same minute, each keep their own backup.
        assertEquals(2, SaveData.backupDir(ctx).list((d, n) -> n.startsWith("before-import-")).length);
    }

    private void writeSave(int fill) throws Exception {
        // 173,568 bytes of one value; only byte 100 is read back, as the mark of which stage wrote
        // the file.
        byte[] bytes = new byte[173_568];
        Arrays.fill(bytes, (byte) fill);
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), bytes);
        // Each fill sets the modification time fill seconds ahead of now, so two writes in the
        // same second still get different times.
        save.setLastModified(System.currentTimeMillis() + fill * 1000L);
    }

    private int saveByte() {
        try {
            return Files.readAllBytes(save.toPath())[100];
        } catch (java.io.IOException e) {
            // Gives -1 on a read failure, a value no fill in this test writes, so the assertions
            // fail rather than the test throwing.
            return -1;
        }
    }
}
