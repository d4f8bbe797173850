package com.zalvenia.basara;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The app's folders, the game file and its checks, and Config.toml. */
final class AppFiles {
    private static final String HOME = "Basara2Heroes";
    private static final String TITLE = "NAND/title/00010000/5242534a/data";
    private static final String SOURCE = "game_source";
    private static final int KEEP_RUNS = 20;

    /** Remembered by dataDir() and hasFileAccess(), which every caller reaches first, so that
     *  archivePaths() can read its asset without a Context of its own. */
    private static Context app;
    /** The reference archives: path in the unpacked game -> size on the original disc. */
    private static Map<String, Long> reference;

    private AppFiles() {}

    static File dataDir(Context ctx) {
        app = ctx.getApplicationContext();
        return ctx.getFilesDir();
    }

    static File gameDir(Context ctx) { return new File(dataDir(ctx), "game"); }

    static File runtimeDir(Context ctx) { return new File(dataDir(ctx), "runtime"); }

    /** The folders the game writes into: its runtime folder and the save's NAND title folder. */
    static void prepareRuntime(Context ctx) throws IOException {
        make(runtimeDir(ctx));
        make(new File(dataDir(ctx), TITLE));
    }

    private static void make(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Couldn't create " + dir);
    }

    /** Basara2Heroes/<name> on the phone's shared storage, made when missing; null when it can't be. */
    static File homeSub(String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), HOME), name);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    static File textureDir() {
        File dir = homeSub("Textures");
        File readme = dir == null ? null : new File(dir, "README.txt");
        if (readme != null && !readme.exists()) {
            try (FileOutputStream out = new FileOutputStream(readme)) {
                out.write(("Custom textures for Sengoku BASARA 2 Heroes\n\n"
                        + "Put each mod in its own folder here, for example Textures/MyMod/.\n"
                        + "Inside go the replacement pictures, PNG or DDS, each named after the texture it\n"
                        + "replaces, like tex1_64x64_1a2b3c4d5e6f7a8b_5.png: the names that Dump Textures\n"
                        + "gives the files in the dump/ folder here. Edit a dumped picture, keep its name,\n"
                        + "and put it in your mod's folder.\n\n"
                        + "Then in the game's menu: Settings > Textures, turn Custom Textures on and tick\n"
                        + "the mod. It applies when the game starts again.\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The folder works without its README.
            }
        }
        return dir;
    }

    static File hdCacheDir() { return homeSub("HDCache"); }

    /** Logs/<date-time>/ with log/ and crash/ inside; only the 20 newest runs are kept. */
    static File newRunLogDir() throws IOException {
        File logs = homeSub("Logs");
        if (logs == null) throw new IOException("Couldn't create " + HOME + "/Logs");
        File run = new File(logs, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date()));
        make(new File(run, "log"));
        make(new File(run, "crash"));
        // The names sort by date, so the oldest come first.
        File[] runs = logs.listFiles(File::isDirectory);
        if (runs != null && runs.length > KEEP_RUNS) {
            Arrays.sort(runs);
            for (int i = 0; i < runs.length - KEEP_RUNS; i++) deleteRecursively(runs[i]);
        }
        return run;
    }

    static boolean hasFileAccess(Context ctx) {
        app = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                return Environment.isExternalStorageManager();
            } catch (Exception e) {
                return false;
            }
        }
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Below Android 11: asks for the storage permission. */
    static void requestLegacyFileAccess(Activity activity) {
        activity.requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7);
    }

    static String fileAccessStep() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Tr.t("Find Basara in the list and turn on \"Allow access to manage all files\".")
                : Tr.t("Tap Allow when the phone asks about files.");
    }

    /** Null for this game's disc (RBSJ08 with the Wii disc magic); else what the file is instead. */
    static String headerProblem(byte[] header) {
        if (be32(header, 0x18) != 0x5D1C9EA3)
            return Tr.t("This file isn't a disc image of the game: choose your ISO or RVZ of Sengoku BASARA 2 Heroes (RBSJ08).");
        String id = new String(header, 0, 6, StandardCharsets.US_ASCII);
        if (id.equals("RBSJ08")) return null;
        int end = 0x20;
        while (end < 0x80 && header[end] != 0) end++;
        // Japanese discs write their title in Shift-JIS.
        String title = new String(header, 0x20, end - 0x20, Charset.forName("Shift_JIS")).trim();
        return Tr.t("This is another game: ") + id + " (" + title + ")"
                + Tr.t(". Choose your disc image of Sengoku BASARA 2 Heroes (RBSJ08).");
    }

    private static int be32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    static String[] archivePaths() { return reference().keySet().toArray(new String[0]); }

    /** Read once from assets/disc_archives.txt: "path size" lines, '#' lines are comments. */
    private static synchronized Map<String, Long> reference() {
        if (reference != null) return reference;
        Map<String, Long> map = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                app.getAssets().open("disc_archives.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && !parts[0].startsWith("#")) map.put(parts[0], Long.parseLong(parts[1]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("disc_archives.txt is missing from the assets", e);
        }
        return reference = map;
    }

    static boolean isGameRoot(File dir) { return new File(dir, "sys/boot.bin").isFile(); }

    /** Null when dir holds an unpacked game; differing or missing archives are left to
     *  the changed-disc warning (discDifferences). */
    static String gameProblem(File dir) {
        if (!isGameRoot(dir)) return Tr.t("The unpacked game has no sys/boot.bin.");
        return null;
    }

    /** The current game data: the Read from File source, which must still open, or the unpacked folder. */
    static String gameProblem(Context ctx) {
        Uri source = gameSource(ctx);
        if (source == null) return gameProblem(gameDir(ctx));
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(source, "r")) {
            if (pfd != null) return null;
        } catch (Exception e) {
            // Moved, deleted or no longer allowed: said below.
        }
        return Tr.t("The game file can't be opened any more (") + source.getLastPathSegment()
                + Tr.t("). Put it back, or choose it again.");
    }

    static boolean hasGameData(Context ctx) {
        return gameSource(ctx) != null || gameDir(ctx).isDirectory();
    }

    static boolean gameReady(Context ctx) {
        return hasGameData(ctx) && gameProblem(ctx) == null;
    }

    private static SharedPreferences sourcePrefs(Context ctx) {
        return ctx.getSharedPreferences(SOURCE, Context.MODE_MULTI_PROCESS);
    }

    static Uri gameSource(Context ctx) {
        String uri = sourcePrefs(ctx).getString("uri", null);
        return uri == null ? null : Uri.parse(uri);
    }

    /** Remembers the Read from File source with its archive sizes (in archivePaths() order). */
    static void setGameSource(Context ctx, Uri uri, long[] sizes) {
        StringBuilder s = new StringBuilder();
        for (long size : sizes) s.append(s.length() > 0 ? "," : "").append(size);
        sourcePrefs(ctx).edit().putString("uri", uri.toString()).putString("sizes", s.toString()).commit();
    }

    /** Forgets the source and gives back its persisted content permission. */
    static void clearGameSource(Context ctx) {
        Uri uri = gameSource(ctx);
        if (uri != null && "content".equals(uri.getScheme())) {
            try {
                ctx.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Not held any more.
            }
        }
        sourcePrefs(ctx).edit().remove("uri").remove("sizes").commit();
    }

    /** The current game's archive sizes, in archivePaths() order; -1 for a missing one. */
    private static long[] currentSizes(Context ctx) {
        String[] paths = archivePaths();
        long[] sizes = new long[paths.length];
        Arrays.fill(sizes, -1);
        if (gameSource(ctx) != null) {
            String[] stored = sourcePrefs(ctx).getString("sizes", "").split(",");
            for (int i = 0; i < sizes.length && i < stored.length && !stored[i].isEmpty(); i++)
                sizes[i] = Long.parseLong(stored[i]);
        } else {
            for (int i = 0; i < sizes.length; i++) {
                File f = new File(gameDir(ctx), paths[i]);
                if (f.isFile()) sizes[i] = f.length();
            }
        }
        return sizes;
    }

    /** Null when the archives match the original disc; else one line per archive that differs. */
    static String discDifferences(Context ctx) {
        String[] paths = archivePaths();
        long[] sizes = currentSizes(ctx);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            long want = reference().get(paths[i]);
            if (sizes[i] == want) continue;
            if (lines.length() > 0) lines.append('\n');
            lines.append(paths[i]).append(": ").append(sizes[i] < 0 ? Tr.t("missing")
                    : sizes[i] + Tr.t(" bytes, the original has ") + want);
        }
        return lines.length() == 0 ? null : lines.toString();
    }

    /** Changes when the game file changes. */
    static String discSignature(Context ctx) {
        Uri source = gameSource(ctx);
        return (source != null ? source.toString() : "game") + " " + Arrays.toString(currentSizes(ctx));
    }

    /** Config.toml in dataDir: every game value of AppSettings under its preference's key. */
    static void writeConfig(Context ctx, AppSettings s) throws IOException {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("resolution_scale", s.resolutionScale());
        v.put("aspect_mode", s.aspectMode());
        v.put("display_lines", s.displayLines());
        v.put("frameskip", s.frameskip());
        v.put("fps_lock_30", s.fpsLock30());
        v.put("fsr_on", s.fsrOn());
        v.put("upscaler", s.upscaler());
        v.put("texture_filter", s.textureFilter());
        v.put("show_fps", s.showFps());
        v.put("spinning_coins", s.spinningCoins());
        v.put("overlay_items", s.overlayFlags());
        v.put("overlay_style", s.overlayStyle());
        v.put("frame_graph", s.frameGraph());
        v.put("vsync", s.vsync());
        v.put("real_widescreen", s.realWidescreen());
        v.put("camera_distance", s.cameraDistance());
        v.put("disable_fog", s.disableFog());
        v.put("reduce_effects", s.reduceEffects());
        v.put("gpu_compat", s.gpuCompat());
        v.put("gx_thread", s.gxThreadAtStart());
        v.put("thermal_control", s.thermalControl());
        v.put("dynamic_resolution", s.dynamicResolution());
        v.put("upload_memory", s.uploadMemory());
        v.put("custom_textures", s.customTextures());
        v.put("dump_textures", s.dumpTextures());
        v.put("hd_textures", s.hdTextures());
        v.put("hd_cache_mb", s.hdCacheMb());
        v.put("texture_key_report", s.textureKeyReport());
        v.put("skip_boot", s.skipBoot());
        v.put("recording_audio", s.recordingAudio());
        v.put("cheat_money", s.cheatMoney());
        v.put("cheat_money_amount", s.cheatMoneyAmount());
        v.put("cheat_money_seq", s.cheatMoneySeq());
        v.put("cheat_infinite_hp", s.cheatInfiniteHp());
        v.put("cheat_infinite_basara", s.cheatInfiniteBasara());
        v.put("cheat_unlock_all", s.cheatUnlockAll());
        v.put("gamepad_map", s.gamepadMap());
        v.put("gpu_driver", s.gpuDriver());
        v.put("renderer", GpuDrivers.effectiveRenderer(ctx, s));
        v.put("language", s.language());
        StringBuilder toml = new StringBuilder("# Written by the app at each start and after each settings change.\n");
        for (Map.Entry<String, Object> e : v.entrySet()) {
            Object value = e.getValue();
            toml.append(e.getKey()).append(" = ").append(value instanceof String
                    ? '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"' : value).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(new File(dataDir(ctx), "Config.toml"))) {
            out.write(toml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        f.delete();
    }

    static long folderSize(File f) {
        File[] children = f.listFiles();
        if (children == null) return f.length();
        long total = 0;
        for (File child : children) total += folderSize(child);
        return total;
    }
}
