/*
 * Builds a plain-text device report from build properties, settings and the selected GPU driver,
 * and either copies it to the clipboard or zips it with chosen game-run folders. show lists the
 * run folders of Logs as checkboxes, crashed runs first. share writes device_info.txt plus every
 * ticked run into a fresh zip in cacheDir/share and offers it to the share sheet as a content uri.
 * Provider answers that uri by opening the same-named file in cacheDir/share read-only and
 * reporting its name and size.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Share Log (the ticked game runs of Logs/ and the device info as one zip, served to the share
 *  sheet by Provider from cacheDir/share) and Device Info. */
final class LogShare {
    private LogShare() {}

    /** The lines a tester's report needs; English, as it goes to the developers. */
    static String deviceInfo(Context ctx) {
        // The settings are read afresh from ctx rather than passed in by the caller.
        AppSettings s = new AppSettings(ctx);
        String app;
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Any exception while reading the package info leaves "?" in the App line.
            app = p.versionName + " (" + p.getLongVersionCode() + ")";
        } catch (Exception e) {
            app = "?";
        }
        // An unset or removed driver resolves to null and is reported as System.
        GpuDrivers.Driver driver = GpuDrivers.find(ctx, s.gpuDriver());
        return "Phone: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nABI: " + Build.SUPPORTED_ABIS[0]
                + "\nGPU: " + s.gpuName()
                + "\nRAM: " + DeviceProfile.ramMb(ctx) + " MB"
                + "\nApp: " + app
                + "\nRenderer: " + AppSettings.rendererName(GpuDrivers.effectiveRenderer(ctx, s))
                + "\nGPU driver: " + (driver == null ? "System" : driver.label()) + "\n";
    }

    static void copyDeviceInfo(Activity activity) {
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Device info", deviceInfo(activity)));
        Toast.makeText(activity, Tr.t("Device info copied."), Toast.LENGTH_SHORT).show();
    }

    /** The run folders in Logs (named by their start time), newest first. */
    static List<File> runs() {
        File logs = AppFiles.homeSub("Logs");
        // A null Logs folder, or one that can't be listed, gives an empty list.
        File[] dirs = logs == null ? null : logs.listFiles(File::isDirectory);
        List<File> list = new ArrayList<>();
        if (dirs != null) Collections.addAll(list, dirs);
        // The names are compared as text in reverse, which is newest first because they are start
        // times.
        list.sort((a, b) -> b.getName().compareTo(a.getName()));
        return list;
    }

    /**
     * A run counts as crashed when its crash subfolder has at least one entry. A missing subfolder
     * gives null, so false.
     */
    private static boolean crashed(File run) {
        File[] reports = new File(run, "crash").listFiles();
        return reports != null && reports.length > 0;
    }

    static void show(Activity activity) {
        List<File> runs = runs();
        if (runs.isEmpty()) {
            Toast.makeText(activity, Tr.t("No logs yet: each game run writes one."), Toast.LENGTH_LONG).show();
            return;
        }
        // Stable sort: the runs with a crash report first, each part still newest first.
        runs.sort((a, b) -> Boolean.compare(crashed(b), crashed(a)));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        List<CheckBox> boxes = new ArrayList<>();
        for (File run : runs) {
            CheckBox box = new CheckBox(activity);
            // Underscores in the folder name show as spaces.
            box.setText(run.getName().replace('_', ' ') + (crashed(run) ? "  " + Tr.t("(crashed)") : ""));
            box.setTextColor(0xFFFFFFFF);
            box.setButtonTintList(ColorStateList.valueOf(LauncherActivity.ACCENT));
            // Only the first box starts ticked. That is the newest crashed run when there is one,
            // otherwise the newest run.
            box.setChecked(boxes.isEmpty());
            boxes.add(box);
            list.addView(box);
        }
        new Sheet(activity, Tr.t("Share Log"), Tr.t("Tick the game runs to send. The device info goes with them."))
                .view(list)
                .action(Tr.t("Share"), null, true, false, () -> {
                    List<File> ticked = new ArrayList<>();
                    // runs and boxes were filled in the same order, so index i pairs a box with
                    // its folder. With nothing ticked, the zip holds only device_info.txt.
                    for (int i = 0; i < runs.size(); i++)
                        if (boxes.get(i).isChecked()) ticked.add(runs.get(i));
                    share(activity, ticked);
                })
                .action(Tr.t("Cancel"), null, false, false, null)
                .show();
    }

    private static void share(Activity activity, List<File> runs) {
        File dir = new File(activity.getCacheDir(), "share");
        // Earlier zips go; only this one is served.
        AppFiles.deleteRecursively(dir);
        dir.mkdirs();
        // The name carries the local time to the second.
        File zip = new File(dir, "basara-log-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip");
        // try-with-resources closes the stream, which finishes the zip before the intent points at
        // it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("device_info.txt"));
            out.write(deviceInfo(activity).getBytes(StandardCharsets.UTF_8));
            // Each run goes in under a folder named after the run.
            for (File run : runs) add(out, run, run.getName());
        } catch (IOException e) {
            // On failure the toast shows the exception's message, and no share sheet opens.
            Toast.makeText(activity, Tr.t("Could not make the log zip: ") + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + activity.getPackageName() + ".logs/" + zip.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, Tr.t("Share Log")));
    }

    private static void add(ZipOutputStream out, File f, String path) throws IOException {
        // listFiles is null for a plain file, so non-null means a folder to recurse into. An empty
        // folder adds no entry.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) add(out, c, path + "/" + c.getName());
            return;
        }
        // Entry names join the parts with "/", as zip paths use, for example run/sub/file.txt.
        out.putNextEntry(new ZipEntry(path));
        Files.copy(f.toPath(), out);
    }

    /** Serves the zips in cacheDir/share by their name (the uri's last segment). */
    public static final class Provider extends ContentProvider {
        private File file(Uri u) {
            // Only the uri's last segment is used; any path before it is dropped.
            return new File(new File(getContext().getCacheDir(), "share"), u.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // mode is ignored, so the file always opens read-only. A missing file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Returns the display name and size columns, whatever projection the caller asked for.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            File f = file(u);
            // length() is 0 for a missing file.
            c.addRow(new Object[] {f.getName(), f.length()});
            return c;
        }

        @Override public String getType(Uri u) { return "application/zip"; }
        /**
         * Writes aren't supported: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
