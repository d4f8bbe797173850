package com.zalvenia.basara;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Crash reports: Java crashes written by an uncaught-exception handler, the game process's other
 *  ends read back from the exit reasons the system records. */
final class CrashReport {
    /** Shared by both processes: the pid ended on purpose and the newest exit already looked at. */
    private static final String PREFS = "crash_report";
    private static Thread.UncaughtExceptionHandler handler;
    private static volatile Supplier<File> target;

    private CrashReport() {}

    static void installLauncherHandler(Activity activity) {
        install(() -> {
            File logs = AppFiles.homeSub("Logs");
            return logs == null ? null : new File(logs, "launcher_crash.txt");
        });
    }

    /** The game's crashes go into the newest run's crash/ folder: the one GameActivity makes next. */
    static void installJavaHandler(Activity activity) {
        install(() -> {
            List<File> runs = LogShare.runs();
            return runs.isEmpty() ? null : new File(runs.get(0), "crash/java_crash.txt");
        });
    }

    private static void install(Supplier<File> where) {
        target = where;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Already ours (an activity made again): only the target changes.
        if (handler != null && previous == handler) return;
        handler = (thread, e) -> {
            try {
                File f = target.get();
                if (f != null) {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        out.write(("Thread: " + thread.getName() + "\nTime: " + new Date() + "\n\n"
                                + Log.getStackTraceString(e)).getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Throwable ignored) { }
            if (previous != null) previous.uncaughtException(thread, e);
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** For testers checking the reports: a crash at the game's start. */
    static void testCrashIfAsked() {
        // Thrown once onCreate has made this run's log folder.
        if ("1".equals(Updater.debugProperty("debug.basara.test_crash", "0")))
            new Handler(Looper.getMainLooper()).post(() -> {
                throw new RuntimeException("test crash (debug.basara.test_crash is 1)");
            });
    }

    static void endedOnPurpose(Context ctx, int pid) {
        prefs(ctx).edit().putInt("ended_pid", pid).commit();
    }

    /** The newest exit of the game process not looked at yet: for a crash or ANR that wasn't
     *  ended on purpose, writes last_crash.txt into its run's crash/ folder and returns a short
     *  description; else null. */
    static String checkLastGameExit(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        String game = ctx.getPackageName() + ":game";
        ApplicationExitInfo last = null;
        for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 0))
            if (game.equals(info.getProcessName()) && (last == null || info.getTimestamp() > last.getTimestamp()))
                last = info;
        SharedPreferences prefs = prefs(ctx);
        if (last == null || last.getTimestamp() <= prefs.getLong("seen", 0)) return null;
        prefs.edit().putLong("seen", last.getTimestamp()).commit();
        int reason = last.getReason();
        if (reason != ApplicationExitInfo.REASON_CRASH && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                && reason != ApplicationExitInfo.REASON_ANR || last.getPid() == prefs.getInt("ended_pid", 0))
            return null;
        String what = reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                ? String.format(Locale.ROOT, Tr.t("native crash (signal %d)"), last.getStatus())
                : reason == ApplicationExitInfo.REASON_ANR ? Tr.t("not responding (ANR)") : Tr.t("Java crash");
        String description = last.getDescription();
        // The run folders are named by their start time: the exit's run is the newest one
        // started before it; none when every run started after it.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date(last.getTimestamp()));
        File run = null;
        for (File r : LogShare.runs()) {
            if (r.getName().compareTo(stamp) <= 0) { run = r; break; }
        }
        if (run != null) {
            File crash = new File(run, "crash");
            crash.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(crash, "last_crash.txt"));
                 InputStream trace = last.getTraceInputStream()) {
                out.write(("Reason: " + what + "\nDescription: " + description + "\nTime: "
                        + new Date(last.getTimestamp()) + "\nPid: " + last.getPid() + "\n\n")
                        .getBytes(StandardCharsets.UTF_8));
                byte[] buf = new byte[8192];
                if (trace != null)
                    for (int n; (n = trace.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                Log.w("Basara", "could not write last_crash.txt", e);
            }
        }
        return reason != ApplicationExitInfo.REASON_CRASH_NATIVE && description != null
                && !description.isEmpty() ? description : what;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }
}
