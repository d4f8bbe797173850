/*
 * Installs custom Vulkan drivers from a zip into one folder per driver, finds them again by folder
 * name, decides which renderer can run with the current settings and GPU, and hands the chosen
 * driver to the engine through environment variables. applyToGame marks a start with a driver by
 * writing its id to a pending file. checkLastStart later finds that mark still there, clears the
 * driver setting and returns a message. checkGpuLost consumes a gpu_lost mark the same way and
 * lowers Render Resolution one step. endedOnPurpose removes both marks.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.system.Os;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Custom Vulkan drivers (.zip with a meta.json, unpacked into dataDir/gpu_drivers/<id>/), the
 *  renderers that run with them, and the reports on a driver that failed or a GPU that was lost. */
final class GpuDrivers {
    private static final String META = "meta.json";

    private GpuDrivers() {}

    /**
     * One installed driver, built from its folder and its parsed meta.json. id is the folder name,
     * so find(ctx, id) can build it again.
     */
    static final class Driver {
        final String id, description, author;
        private final String name, version;
        private final File dir;
        /** The library's file name inside dir. */
        private final String library;

        private Driver(File dir, JSONObject meta) {
            this.dir = dir;
            id = dir.getName();
            // name falls back to the id; version, description and author fall back to the empty
            // string, as optString does.
            name = meta.optString("name", id);
            version = meta.optString("driverVersion");
            description = meta.optString("description");
            author = meta.optString("author");
            // Only the last path part is kept because install copies every entry flat into dir, so
            // "lib/x.so" is found as dir/x.so.
            library = new File(meta.optString("libraryName")).getName();
        }

        /**
         * trim drops the trailing space when version is empty, so "Turnip" with no version gives
         * "Turnip".
         */
        String label() { return (name + " " + version).trim(); }
    }

    static boolean supported() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; }

    private static File root(Context ctx) { return new File(AppFiles.dataDir(ctx), "gpu_drivers"); }

    /** The mark of a start with a driver that hasn't drawn yet; the engine deletes it. */
    private static File pendingFile(Context ctx) { return new File(AppFiles.dataDir(ctx), "gpu_driver_pending"); }

    /**
     * Gives null instead of throwing, so callers treat an unreadable meta.json like a missing one.
     */
    private static JSONObject parse(String json) {
        try { return new JSONObject(json); }
        catch (JSONException e) { return null; }
    }

    /**
     * The zip is checked before the disk is touched: meta.json must exist and parse, and
     * libraryName must name an entry. Each failure is an IOException carrying a sentence for the
     * user.
     */
    static Driver install(Context ctx, File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry entry = z.getEntry(META);
            if (entry == null)
                throw new IOException(Tr.t("This .zip has no meta.json inside, so it isn't a GPU driver."));
            JSONObject meta = parse(Updater.readAll(z.getInputStream(entry)));
            if (meta == null) throw new IOException(Tr.t("The meta.json in this .zip can't be read."));
            String lib = meta.optString("libraryName");
            if (lib.isEmpty() || z.getEntry(lib) == null)
                throw new IOException(Tr.t("The driver library that meta.json names isn't in this .zip."));
            // Each run of characters other than letters, digits, dot, underscore and hyphen
            // becomes one underscore. For example, name "My Drv" with version "1.2" gives
            // "My_Drv-1.2", and a meta.json with no name gives "driver-" plus the version.
            String id = (meta.optString("name", "driver") + "-" + meta.optString("driverVersion"))
                    .replaceAll("[^A-Za-z0-9._-]+", "_");
            File dir = new File(root(ctx), id);
            // Installing the same name and version again replaces the earlier folder instead of
            // merging into it.
            AppFiles.deleteRecursively(dir);
            dir.mkdirs();
            // Flat: every file goes into the driver's folder under its own name; a failed copy leaves no folder.
            try {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (e.isDirectory()) continue;
                    try (InputStream in = z.getInputStream(e)) {
                        // Entry paths are cut to their last part, so two entries with the same
                        // file name in different zip folders land on one file, and the later one
                        // wins through REPLACE_EXISTING.
                        Files.copy(in, new File(dir, new File(e.getName()).getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                AppFiles.deleteRecursively(dir);
                throw e;
            }
            return new Driver(dir, meta);
        }
    }

    /**
     * Each folder goes through find, so a folder without a readable meta.json is skipped. The list
     * is sorted by id, and it is empty when the root folder doesn't exist, because listFiles then
     * gives null.
     */
    static List<Driver> installed(Context ctx) {
        List<Driver> list = new ArrayList<>();
        File[] dirs = root(ctx).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                Driver driver = find(ctx, d.getName());
                if (driver != null) list.add(driver);
            }
        }
        list.sort((a, b) -> a.id.compareTo(b.id));
        return list;
    }

    /**
     * A null or empty id stands for the system driver and gives null. A missing folder or
     * meta.json, or bad JSON, also gives null.
     */
    static Driver find(Context ctx, String id) {
        if (id == null || id.isEmpty()) return null;
        File dir = new File(root(ctx), id);
        try {
            JSONObject meta = parse(new String(Files.readAllBytes(new File(dir, META).toPath()), StandardCharsets.UTF_8));
            return meta == null ? null : new Driver(dir, meta);
        } catch (IOException gone) {
            return null;
        }
    }

    static void remove(Context ctx, Driver driver) { AppFiles.deleteRecursively(driver.dir); }

    static boolean rendererRuns(Context ctx, AppSettings settings, int renderer) {
        // OpenGL ES: the drivers are Vulkan only.
        if (renderer == 2) return find(ctx, settings.gpuDriver()) == null;
        if (renderer == 4) {
            String gpu = settings.gpuName();
            // The GPU name is lowercased before matching, so "Adreno (TM) 540" matches
            // "adreno[^0-9]*5\d\d" and rules out 4, while "Adreno 650" does not match.
            return !DeviceProfile.powerVr(gpu) && Build.VERSION.SDK_INT != Build.VERSION_CODES.Q
                    && !Pattern.compile("adreno[^0-9]*5\\d\\d").matcher(gpu.toLowerCase(Locale.ROOT)).find();
        }
        return true;
    }

    static int effectiveRenderer(Context ctx, AppSettings settings) {
        int chosen = settings.renderer();
        // A chosen renderer that can't run falls back to 0; for example, 4 chosen on an Adreno 530
        // gives 0.
        return rendererRuns(ctx, settings, chosen) ? chosen : 0;
    }

    static boolean useRenderer10(Context ctx, AppSettings settings) {
        return effectiveRenderer(ctx, settings) == 4;
    }

    /** Tells the engine where the selected driver is and marks this start as pending. */
    static void applyToGame(Activity activity, AppSettings settings) {
        Driver d = find(activity, settings.gpuDriver());
        // With no driver selected, or with its folder gone, nothing is set and no mark is written,
        // so checkLastStart has nothing to report.
        if (d == null) return;
        try {
            // The true flag overwrites any earlier value. The library is passed as a bare file
            // name inside the directory.
            Os.setenv("BASARA_GPU_DRIVER_DIR", d.dir.getAbsolutePath(), true);
            Os.setenv("BASARA_GPU_DRIVER_LIB", d.library, true);
            // The mark holds the driver id so that checkLastStart can name the driver. Any failure
            // in these steps becomes an unchecked RuntimeException.
            Files.write(pendingFile(activity).toPath(), d.id.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A start still pending while no game runs: the driver didn't start the game. Back to
     *  System, and the sentence to show; else null. */
    static String checkLastStart(Context ctx, AppSettings settings) {
        File mark = pendingFile(ctx);
        if (!mark.exists()) return null;
        String id;
        try { id = new String(Files.readAllBytes(mark.toPath()), StandardCharsets.UTF_8); }
        catch (IOException e) { id = ""; }
        // The mark is deleted and the setting cleared before the message is built, so the report
        // comes once and the next start uses the system driver.
        mark.delete();
        settings.setGpuDriver("");
        // The folder may have been removed since the start; the raw id is then shown instead of
        // the label.
        Driver d = find(ctx, id);
        return String.format(Tr.t("The GPU driver %s didn't start the game, so Basara went back to System."),
                d != null ? d.label() : id);
    }

    static File gpuLostFile(Context ctx) { return new File(AppFiles.dataDir(ctx), "gpu_lost"); }

    /** After a lost GPU: Render Resolution one step down (0.5x and "Match screen" stay), once. */
    static String checkGpuLost(Context ctx, AppSettings settings) {
        // delete() returns false when the file is missing, so this one call both tests for the
        // mark and consumes it.
        if (!gpuLostFile(ctx).delete()) return null;
        int i = SettingsMenu.resolutionIndex(settings);
        // Indices 0 and 1 stay as they are. From i = 3, the scale becomes RESOLUTION_SCALES[2],
        // and the message below names that entry. At 1 or lower, the message names the unchanged
        // scale.
        if (i > 1) settings.setResolutionScale(AppSettings.RESOLUTION_SCALES[--i]);
        return String.format(Tr.t("The GPU stopped responding, so Render Resolution is now %s for the next start."),
                AppSettings.resolutionLabel(AppSettings.RESOLUTION_SCALES[i]));
    }

    /**
     * Clears both marks, so the next checkLastStart and checkGpuLost each return null.
     */
    static void endedOnPurpose(Context ctx) {
        pendingFile(ctx).delete();
        gpuLostFile(ctx).delete();
    }
}
