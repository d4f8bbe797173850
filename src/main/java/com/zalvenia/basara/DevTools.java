package com.zalvenia.basara;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;

/** Reset and Clear, and the testing options (Dump Textures, Report Texture Keys) that turn
 *  themselves off a day after a game first started with them. */
final class DevTools {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private DevTools() {}

    /** Shared by both processes: when a game first started with a testing option on. */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("dev_tools", Context.MODE_MULTI_PROCESS);
    }

    private static void clearContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) AppFiles.deleteRecursively(f);
    }

    static void showReset(Activity activity, boolean devTools, Runnable afterEach) {
        Sheet sheet = new Sheet(activity, Tr.t("Reset and Clear"), null);
        item(sheet, activity, afterEach, Tr.t("Reset all settings"), Tr.t("Every setting goes back to its default."),
                Tr.t("All settings were reset."), () -> activity
                        .getSharedPreferences("settings", Context.MODE_MULTI_PROCESS).edit().clear().commit());
        item(sheet, activity, afterEach, Tr.t("Clear HD texture cache"), Tr.t("It fills again while you play."),
                Tr.t("HD texture cache cleared."), () -> clearContents(AppFiles.hdCacheDir()));
        // The engine keeps its compiled shaders in dataDir/shader_cache.
        item(sheet, activity, afterEach, Tr.t("Clear shader cache"), Tr.t("The next start stutters a little while it fills again."),
                Tr.t("Shader cache cleared."), () -> clearContents(new File(AppFiles.dataDir(activity), "shader_cache")));
        if (devTools)
            item(sheet, activity, afterEach, Tr.t("Reset testing options"), Tr.t("Turns Dump Textures and Report Texture Keys off."),
                    Tr.t("Testing options reset."), () -> turnOffTesting(activity));
        item(sheet, activity, afterEach, Tr.t("Clear logs"), Tr.t("Deletes every game run's log and crash reports."),
                Tr.t("Logs cleared."), () -> clearContents(AppFiles.homeSub("Logs")));
        sheet.action(Tr.t("Cancel"), null, false, false, null).show();
    }

    private static void item(Sheet sheet, Activity activity, Runnable afterEach, String label, String subtitle,
                             String done, Runnable work) {
        sheet.action(label, subtitle, false, true, () -> {
            work.run();
            Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
            if (afterEach != null) afterEach.run();
        });
    }

    static void onGameStart(Activity activity) {
        AppSettings s = new AppSettings(activity);
        SharedPreferences prefs = prefs(activity);
        if (!s.dumpTextures() && !s.textureKeyReport())
            prefs.edit().remove("testing_since").commit();
        else if (!prefs.contains("testing_since"))
            prefs.edit().putLong("testing_since", System.currentTimeMillis()).commit();
    }

    static void checkExpired(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (!prefs.contains("testing_since") || System.currentTimeMillis() - prefs.getLong("testing_since", 0) <= DAY)
            return;
        if (turnOffTesting(activity))
            Toast.makeText(activity, Tr.t("Dump Textures and Report Texture Keys are off again: they were on for more than a day."),
                    Toast.LENGTH_LONG).show();
    }

    /** Both testing options off and testing_since forgotten; whether either was still on. */
    private static boolean turnOffTesting(Context ctx) {
        AppSettings s = new AppSettings(ctx);
        boolean wasOn = s.dumpTextures() || s.textureKeyReport();
        s.setDumpTextures(false);
        s.setTextureKeyReport(false);
        prefs(ctx).edit().remove("testing_since").commit();
        return wasOn;
    }
}
