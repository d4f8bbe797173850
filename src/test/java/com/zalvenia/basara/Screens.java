package com.zalvenia.basara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** What the tests share: running the main looper, reading and tapping what is on screen. */
final class Screens {
    private Screens() {}

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the looper until the condition holds (worker threads are real), at most five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    /** The window of the dialog shown last. */
    static View top() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    static String text(View root) {
        StringBuilder s = new StringBuilder();
        collect(root, s, null);
        return s.toString();
    }

    /** The last text view under root whose text is the label (a sheet's actions come last). */
    static TextView find(View root, String label) {
        TextView[] found = new TextView[1];
        collect(root, new StringBuilder(), v -> {
            if (v.getText().toString().equals(label)) found[0] = v;
        });
        return found[0];
    }

    /** Taps the label, or the nearest parent of it that takes clicks, then runs the looper. */
    static void click(View root, String label) {
        press(root, label);
        idle();
    }

    /** The same tap without running the looper afterwards. */
    static void press(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no " + label + " in:\n" + text(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The last line the engine stand-in logged for this call, or null. */
    static String engine(String call) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            if (item.msg.startsWith(call + " ") || item.msg.equals(call)) last = item.msg;
        return last;
    }

    /** An unpacked game that passes the checks: the header and the reference archives. */
    static void readyGame(Context ctx) throws Exception {
        File game = AppFiles.gameDir(ctx);
        new File(game, "sys").mkdirs();
        ByteBuffer header = ByteBuffer.allocate(0x440);
        header.put("RBSJ08".getBytes()).putInt(0x18, 0x5D1C9EA3);
        Files.write(new File(game, "sys/boot.bin").toPath(), header.array());
        for (String line : new String(ctx.getAssets().open("disc_archives.txt").readAllBytes()).split("\n")) {
            if (line.startsWith("#") || line.isBlank()) continue;
            File archive = new File(game, line.split(" ")[0]);
            archive.getParentFile().mkdirs();
            Files.write(archive.toPath(), new byte[Integer.parseInt(line.split(" ")[1].trim())]);
        }
    }

    private static void collect(View v, StringBuilder s, java.util.function.Consumer<TextView> each) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('\n');
            if (each != null) each.accept((TextView) v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), s, each);
    }
}
