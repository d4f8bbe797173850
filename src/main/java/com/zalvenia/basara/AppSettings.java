/*
 * Wraps one SharedPreferences file with typed getters and setters. Most getters apply their
 * default and any clamp at read time, so a stored value out of range is bounded only when it is
 * read. One-time resets are guarded by latch flags, so each runs at most once per install, and
 * applyDeviceProfile sets all those latches in one commit. The low-end preset works like a
 * transaction that can be undone: applyLowEnd writes the prior values of LOW_END_KEYS into the
 * "low_end_backup" string before overwriting them. upgradeLowEnd extends an older backup, and
 * undoLowEnd restores the values and deletes it; the backup's presence alone marks the preset as
 * applied.
 */
package com.zalvenia.basara;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** User preferences and the low-end preset + its fully reversible backup. */
final class AppSettings {

    /**
     * Name of the preferences file; renaming it would leave every stored value behind in the old
     * file.
     */
    private static final String FILE = "settings";

    private final SharedPreferences prefs;

    AppSettings(Context context) {
        // MODE_MULTI_PROCESS asks Android to reload the file if another process changed it, so
        // values written elsewhere can be seen here.
        prefs = context.getSharedPreferences(FILE, Context.MODE_MULTI_PROCESS);
        // FPS counter is switched off once per install; the guard latches so
        // a user who turns it on later keeps their choice.
        if (!prefs.getBoolean("show_fps_reset_1", false)) {
            // The latch and the value go in one edit, so a single commit records both.
            prefs.edit().putBoolean("show_fps", false)
                .putBoolean("show_fps_reset_1", true).commit();
        }
    }

    // --- Per-device defaults ------------------------------------------------
    boolean needsDeviceProfile() {
        // Stays true until applyDeviceProfile stores "device_profile_1".
        return !prefs.getBoolean("device_profile_1", false);
    }

    /** Turns Thermal Control off, once per install. */
    void resetThermalOnce() {
        // applyDeviceProfile also sets this latch, so a device that was profiled never reaches the
        // write below.
        if (prefs.getBoolean("thermal_off_1", false)) return;
        prefs.edit().putBoolean("thermal_off_1", true)
            .putBoolean("thermal_control", false).commit();
    }

    /** Cheats, off by default. */
    int cheatMoney() { // 0 off, 1 infinite, 2 once
        // Stored values outside 0..2 are clamped: 5 reads as MONEY_ONCE, -1 as MONEY_OFF.
        return Math.max(0, Math.min(2, prefs.getInt("cheat_money", 0)));
    }
    void setCheatMoney(int v) {
        // Stored unclamped; cheatMoney bounds it on read.
        prefs.edit().putInt("cheat_money", v).commit();
    }
    /** Amount used by both money modes, clamped to MAX_MONEY. */
    int cheatMoneyAmount() {
        // Unset means MAX_MONEY; a stored 12000000 reads as 9999999 and a negative value as 0.
        return Math.max(0, Math.min(MAX_MONEY,
            prefs.getInt("cheat_money_amount", MAX_MONEY)));
    }
    void setCheatMoneyAmount(int v) {
        // Clamped on write as well, so the stored amount stays within 0..MAX_MONEY.
        prefs.edit().putInt("cheat_money_amount",
            Math.max(0, Math.min(MAX_MONEY, v))).commit();
    }
    int cheatMoneySeq() { return prefs.getInt("cheat_money_seq", 0); }
    void bumpCheatMoneySeq() {
        // Reads the current value and writes it plus one; at Integer.MAX_VALUE Java int addition
        // wraps to a negative number.
        prefs.edit().putInt("cheat_money_seq", cheatMoneySeq() + 1).commit();
    }
    boolean cheatInfiniteHp() { return prefs.getBoolean("cheat_infinite_hp", false); }
    void setCheatInfiniteHp(boolean v) { prefs.edit().putBoolean("cheat_infinite_hp", v).commit(); }
    boolean cheatInfiniteBasara() { return prefs.getBoolean("cheat_infinite_basara", false); }
    void setCheatInfiniteBasara(boolean v) { prefs.edit().putBoolean("cheat_infinite_basara", v).commit(); }
    boolean cheatUnlockAll() { return prefs.getBoolean("cheat_unlock_all", false); }
    void setCheatUnlockAll(boolean v) { prefs.edit().putBoolean("cheat_unlock_all", v).commit(); }
    boolean anyCheat() {
        // Money counts only in infinite mode, so cheatMoney 2 (once) with the other cheats off
        // gives false.
        return cheatMoney() == MONEY_INFINITE || cheatInfiniteHp()
            || cheatInfiniteBasara() || cheatUnlockAll();
    }

    /** Turns the GX thread off, once per install. */
    void resetGxThreadOnce() {
        if (prefs.getBoolean("gx_thread_off_1", false)) return;
        // The latch is written in the same commit as the value it guards.
        prefs.edit().putBoolean("gx_thread_off_1", true)
            .putBoolean("gx_thread", false).commit();
    }

    /** A second one-time GX thread reset, with its own latch. */
    void gxThreadOffAgainOnce() {
        // Separate latch from "gx_thread_off_1", so an install that already ran the first reset
        // still gets this one once.
        if (prefs.getBoolean("gx_thread_off_2", false)) return;
        prefs.edit().putBoolean("gx_thread_off_2", true)
            .putBoolean("gx_thread", false).commit();
    }

    /**
     * Marks the device profile and the one-time resets as done, and fills in
     * per-device defaults only for values the user never set.
     */
    void applyDeviceProfile(float resolutionScale, boolean frameskip,
            boolean gxThread) {
        // Setting all four latches here means resetThermalOnce, resetGxThreadOnce and
        // gxThreadOffAgainOnce do nothing on a profiled install.
        SharedPreferences.Editor e = prefs.edit()
            .putBoolean("device_profile_1", true)
            .putBoolean("gx_thread_off_1", true)
            .putBoolean("gx_thread_off_2", true)
            .putBoolean("thermal_off_1", true);
        // contains() keeps any value the user stored, even one equal to the default; a stored 2.0
        // scale survives.
        if (!prefs.contains("resolution_scale"))
            e.putFloat("resolution_scale", resolutionScale);
        if (!prefs.contains("frameskip"))
            e.putBoolean("frameskip", frameskip);
        if (!prefs.contains("gx_thread"))
            e.putBoolean("gx_thread", gxThread);
        // One commit writes the latches and the filled defaults together.
        e.commit();
    }

    boolean needsLowEndProfile() {
        // Independent of "device_profile_1"; only markLowEndProfile sets it.
        return !prefs.getBoolean("device_profile_2", false);
    }

    void markLowEndProfile() {
        prefs.edit().putBoolean("device_profile_2", true).commit();
    }

    /**
     * Raw presence test, which can tell an unset key from one stored with the default value.
     */
    boolean has(String key) { return prefs.contains(key); }

    /** The GPU name the low-end preset was built for, or empty. */
    String gpuName() { return prefs.getString("gpu_name", ""); }
    void setGpuName(String name) {
        // Null is stored as "", the same as the getter's default.
        prefs.edit().putString("gpu_name", name == null ? "" : name).commit();
    }

    /** The preset is applied while its backup exists. */
    boolean lowEndApplied() { return prefs.contains("low_end_backup"); }

    /** 0 when no preset is applied, else its level (1 or 2). */
    int lowEndLevel() {
        // While applied, a stored 0 or a missing level reads as 1 and a stored 3 reads as 2.
        return lowEndApplied() ? Math.max(1, Math.min(2, prefs.getInt("low_end_level", 1))) : 0;
    }

    /** True when the applied preset's value for this key is still in place.
     *  Free settings never hold. */
    boolean lowEndHolds(String key) {
        // Keys in LOW_END_FREE never count as held by the preset.
        if (!lowEndApplied() || LOW_END_FREE.contains(key)) return false;
        // The target comes from DeviceProfile.lowEndValues for the stored GPU name and level.
        Object target = DeviceProfile.lowEndValues(gpuName(), lowEndLevel()).get(key);
        // equals() compares boxed types too, so an Integer 1 does not match a Float 1.0. A missing
        // key gives null, which never matches.
        return target != null && target.equals(prefs.getAll().get(key));
    }

    /** Keys backed up before the preset is written. */
    static final String[] LOW_END_KEYS = {
        "display_lines", "resolution_scale", "texture_filter", "fsr_on", "frameskip",
        "dynamic_resolution", "hd_textures", "show_fps", "overlay_items", "frame_graph",
        "fps_lock_30"
    };
    /** Settings the preset never holds. */
    private static final Set<String> LOW_END_FREE = new HashSet<>(
        Arrays.asList("resolution_scale", "show_fps", "overlay_items",
            "frame_graph", "fps_lock_30"));

    void applyLowEnd(Map<String, Object> values) {
        // Defaults to level 1.
        applyLowEnd(values, 1);
    }

    /** Back up the current values of LOW_END_KEYS, then write the preset. */
    void applyLowEnd(Map<String, Object> values, int level) {
        // The snapshot is taken before any write, so the backup holds the values from before the
        // preset.
        Map<String, ?> all = prefs.getAll();
        StringBuilder backup = new StringBuilder();
        for (String k : LOW_END_KEYS) {
            Object v = all.get(k);
            // The type tag lets undoLowEnd call the right put. Strings, longs and unset keys get
            // "-", which undo turns into a removal. For example, "fsr_on=b:true" or
            // "hd_textures=-:".
            String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i"
                : v instanceof Float ? "f" : "-";
            backup.append(k).append('=').append(t).append(':')
                .append(v == null ? "" : v).append('\n');
        }
        // The backup, the level and the preset values share one editor, so they commit together.
        SharedPreferences.Editor e = prefs.edit()
            .putString("low_end_backup", backup.toString())
            .putInt("low_end_level", level);
        // Keys outside LOW_END_KEYS are still written, but undoLowEnd does not restore them
        // because they are not in the backup.
        for (Map.Entry<String, Object> en : values.entrySet()) {
            Object v = en.getValue();
            // Values that are not Boolean, Integer or Float are skipped without error.
            if (v instanceof Boolean) e.putBoolean(en.getKey(), (Boolean) v);
            else if (v instanceof Integer) e.putInt(en.getKey(), (Integer) v);
            else if (v instanceof Float) e.putFloat(en.getKey(), (Float) v);
        }
        e.commit();
    }

    /** Adds the overlay keys to a backup that lacks them, then sets the
     *  overlay to the FPS counter only. */
    void upgradeLowEnd() {
        String backup = prefs.getString("low_end_backup", null);
        // Null means no preset is applied. An existing "overlay_items=" entry means the upgrade
        // already ran, so repeated calls do not append twice.
        if (backup == null || backup.contains("overlay_items=")) return;
        Map<String, ?> all = prefs.getAll();
        StringBuilder sb = new StringBuilder(backup);
        // Ensures the appended lines start on a new line, because undoLowEnd splits on '\n'.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
        for (String k : new String[] { "overlay_items", "frame_graph" }) {
            Object v = all.get(k);
            // Only boolean and int tags are produced here; any other type is tagged "-" and
            // removed on undo.
            String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : "-";
            sb.append(k).append('=').append(t).append(':')
                .append(v == null ? "" : v).append('\n');
        }
        // The backup is extended before the overlay is forced to FPS only, so undoLowEnd can still
        // restore the user's overlay.
        prefs.edit()
            .putString("low_end_backup", sb.toString())
            .putBoolean("show_fps", true)
            .putInt("overlay_items", OVERLAY_FPS)
            .putBoolean("frame_graph", false)
            .commit();
    }

    /** Restore exactly what applyLowEnd backed up, then forget the backup. */
    void undoLowEnd() {
        String backup = prefs.getString("low_end_backup", null);
        // Without a backup there is nothing to restore, and the call does nothing.
        if (backup == null) return;
        // Removing the backup makes lowEndApplied false after the commit.
        SharedPreferences.Editor e = prefs.edit().remove("low_end_backup")
            .remove("low_end_level");
        for (String line : backup.split("\n")) {
            // eq is the first '=' and c the first ':' after it. The value runs to the end of the
            // line, so "resolution_scale=f:1.5" gives key, "f" and "1.5".
            int eq = line.indexOf('='), c = line.indexOf(':', eq + 1);
            // Skips lines with an empty key or no tag separator.
            if (eq <= 0 || c < 0) continue;
            String k = line.substring(0, eq), t = line.substring(eq + 1, c),
                v = line.substring(c + 1);
            try {
                // Boolean.parseBoolean never throws. A bad or empty number with the "i" or "f" tag
                // is caught below and the key is removed. The "-" tag removes the key, which
                // restores the unset state.
                if ("b".equals(t)) e.putBoolean(k, Boolean.parseBoolean(v));
                else if ("i".equals(t)) e.putInt(k, Integer.parseInt(v));
                else if ("f".equals(t)) e.putFloat(k, Float.parseFloat(v));
                else e.remove(k);
            } catch (NumberFormatException nfe) { e.remove(k); }
        }
        // The restored values and the removal of the backup land in one commit.
        e.commit();
    }

    // --- Game -------------------------------------------------------------
    /** 0 = display sized, else vertical lines. */
    static final int[] DISPLAY_LINES = { 0, 960, 720, 480, 360 };
    /**
     * Only negatives are clamped; DISPLAY_LINES lists the menu choices, but a larger stored value
     * passes through.
     */
    int displayLines() { return Math.max(0, prefs.getInt("display_lines", 0)); }
    void setDisplayLines(int v) { prefs.edit().putInt("display_lines", v).commit(); }
    /** Multipliers on the engine's camera distance. */
    static final float[] CAMERA_DISTANCES = { 1f, 1.5f, 2f };
    /**
     * Index into CAMERA_DISTANCES clamped to 0..2, so a stored 7 reads as 2.
     */
    int cameraDistance() { return Math.max(0, Math.min(CAMERA_DISTANCES.length - 1, prefs.getInt("camera_distance", 0))); }
    void setCameraDistance(int v) { prefs.edit().putInt("camera_distance", v).commit(); }
    boolean disableFog() { return prefs.getBoolean("disable_fog", false); }
    void setDisableFog(boolean v) {
        prefs.edit().putBoolean("disable_fog", v).commit();
    }
    boolean reduceEffects() { return prefs.getBoolean("reduce_effects", false); }
    void setReduceEffects(boolean v) {
        prefs.edit().putBoolean("reduce_effects", v).commit();
    }
    /**
     * A stored index of 1 gives a factor of 1.5.
     */
    float cameraDistanceFactor() { return CAMERA_DISTANCES[cameraDistance()]; }

    // --- Video ------------------------------------------------------------
    // 0 = 4:3, 1 = 16:9, 2 = fill the screen (default).
    static final int ASPECT_4_3 = 0, ASPECT_16_9 = 1, ASPECT_FILL = 2;
    int aspectMode() {
        // Not clamped; a stored 5 is returned as 5.
        return prefs.getInt("aspect_mode", ASPECT_FILL);
    }
    void setAspectMode(int mode) { prefs.edit().putInt("aspect_mode", mode).commit(); }
    /** 0 = match the screen. */
    static final float[] RESOLUTION_SCALES = { 0f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f };
    /**
     * Unset means 1.0; a stored 0 means match the screen, per RESOLUTION_SCALES.
     */
    float resolutionScale() { return prefs.getFloat("resolution_scale", 1.0f); }
    void setResolutionScale(float v) { prefs.edit().putFloat("resolution_scale", v).commit(); }

    static final int GPU_COMPAT_AUTO = 0, GPU_COMPAT_ON = 1, GPU_COMPAT_OFF = 2;
    int gpuCompat() { return prefs.getInt("gpu_compat", GPU_COMPAT_AUTO); }
    void setGpuCompat(int v) { prefs.edit().putInt("gpu_compat", v).commit(); }

    boolean frameskip() { return prefs.getBoolean("frameskip", false); }
    void setFrameskip(boolean on) { prefs.edit().putBoolean("frameskip", on).commit(); }

    /** Cap the engine at 30 fps. */
    boolean fpsLock30() { return prefs.getBoolean("fps_lock_30", false); }
    void setFpsLock30(boolean on) { prefs.edit().putBoolean("fps_lock_30", on).commit(); }

    boolean fsrOn() { return prefs.getBoolean("fsr_on", true); }
    void setFsrOn(boolean on) { prefs.edit().putBoolean("fsr_on", on).commit(); }
    boolean fsrFull() { return prefs.getBoolean("fsr_full", false); }
    void setFsrFull(boolean on) { prefs.edit().putBoolean("fsr_full", on).commit(); }
    /** 0..2; when unset, 1 for installs that had FSR Full on. */
    int upscaler() {
        // A stored "upscaler" wins. Otherwise "fsr_full" chooses between 1 and 0, and the result
        // is clamped to 0..2.
        return Math.max(0, Math.min(2, prefs.getInt("upscaler",
            prefs.getBoolean("fsr_full", false) ? 1 : 0)));
    }
    void setUpscaler(int v) { prefs.edit().putInt("upscaler", Math.max(0, Math.min(2, v))).commit(); }
    /** Single switch, derived: 0 off, else upscaler + 1. */
    int fsr() { return fsrOn() ? upscaler() + 1 : 0; }
    /**
     * 0 turns FSR off and keeps the upscaler. 3 turns it on with upscaler 2, and 5 is clamped to
     * upscaler 2.
     */
    void setFsr(int v) { setFsrOn(v > 0); if (v > 0) setUpscaler(v - 1); }
    static String resolutionLabel(float scale) {
        // Any scale of zero or below takes the match-screen label passed through Tr.t.
        if (scale <= 0f) return Tr.t("Match screen");
        // Whole scales print without a decimal, so 2f gives "2" rather than "2.0".
        String s = scale == Math.rint(scale) ? String.valueOf((int) scale)
            : String.valueOf(scale);
        // Lines are the scale times 480: 2 gives "2× (960p)" and 0.75 gives "0.75× (360p)".
        return s + "\u00d7 (" + Math.round(scale * 480) + "p)";
    }
    /**
     * Clamped to 0..2 on read; the setter stores the raw value.
     */
    int textureFilter() { return Math.max(0, Math.min(2, prefs.getInt("texture_filter", 0))); }
    void setTextureFilter(int v) { prefs.edit().putInt("texture_filter", v).commit(); }

    // --- Updates ----------------------------------------------------------
    boolean autoUpdate() { return prefs.getBoolean("auto_update", false); }
    /** The version the updater last offered. */
    String offeredUpdate() { return prefs.getString("offered_update", ""); }
    /**
     * apply() writes asynchronously, unlike the commit() the other setters use.
     */
    void setOfferedUpdate(String v) { prefs.edit().putString("offered_update", v).apply(); }
    void setAutoUpdate(boolean on) { prefs.edit().putBoolean("auto_update", on).commit(); }

    // --- Display ----------------------------------------------------------
    boolean showFps() { return prefs.getBoolean("show_fps", false); }
    void setShowFps(boolean on) { prefs.edit().putBoolean("show_fps", on).commit(); }

    boolean spinningCoins() { return prefs.getBoolean("spinning_coins", true); }
    void setSpinningCoins(boolean on) { prefs.edit().putBoolean("spinning_coins", on).commit(); }

    // Metrics-overlay detail, a bitmask.
    static final int OVERLAY_FPS = 1, OVERLAY_CPU = 2, OVERLAY_GPU = 4,
        OVERLAY_BATTERY = 8, OVERLAY_TEMPS = 16, OVERLAY_DEFAULT = 31;
    /**
     * Not part of OVERLAY_DEFAULT, so details start off.
     */
    static final int OVERLAY_DETAILS = 32;
    /** Minimal-style flag, taken from overlayStyle() rather than the saved mask. */
    static final int OVERLAY_MINIMAL = 64;
    /**
     * The default 31 is FPS, CPU, GPU, BATTERY and TEMPS (1+2+4+8+16).
     */
    int overlayItems() { return prefs.getInt("overlay_items", OVERLAY_DEFAULT); }
    void setOverlayItems(int v) { prefs.edit().putInt("overlay_items", v).commit(); }
    // 0 = default overlay, 1 = minimal.
    int overlayStyle() { return prefs.getInt("overlay_style", 0) == 1 ? 1 : 0; }
    void setOverlayStyle(int v) { prefs.edit().putInt("overlay_style", v).commit(); }
    /** The saved bitmask with the minimal-style bit set from overlayStyle(). */
    int overlayFlags() {
        // A saved bit 64 is cleared and set again from the style: items 97 with style 0 give 33,
        // and items 1 with style 1 give 65.
        return (overlayItems() & ~OVERLAY_MINIMAL) | (overlayStyle() == 1 ? OVERLAY_MINIMAL : 0);
    }
    boolean frameGraph() { return prefs.getBoolean("frame_graph", false); }
    void setFrameGraph(boolean on) { prefs.edit().putBoolean("frame_graph", on).commit(); }
    boolean vsync() { return prefs.getBoolean("vsync", true); }
    void setVSync(boolean on) { prefs.edit().putBoolean("vsync", on).commit(); }

    boolean realWidescreen() { return prefs.getBoolean("real_widescreen", false); }
    void setRealWidescreen(boolean v) { prefs.edit().putBoolean("real_widescreen", v).commit(); }

    /** Run the engine's graphics list on the dedicated GX thread. */
    boolean gxThread() { return prefs.getBoolean("gx_thread", false); }

    /** The GX thread at engine start: the user's choice, or forced by the
     *  level-2 preset together with the 30 fps cap. */
    boolean gxThreadAtStart() {
        // && binds tighter than ||, so this is the user's choice, or level 2 together with the 30
        // fps cap.
        return gxThread() || lowEndLevel() == 2 && fpsLock30();
    }

    void setGxThread(boolean on) { prefs.edit().putBoolean("gx_thread", on).commit(); }

    boolean thermalControl() {
        return prefs.getBoolean("thermal_control", false);
    }
    void setThermalControl(boolean on) { prefs.edit().putBoolean("thermal_control", on).commit(); }

    /** Ask Android for sustained performance mode. */
    boolean sustainedPerformance() {
        return prefs.getBoolean("sustained_performance", false);
    }
    void setSustainedPerformance(boolean on) {
        prefs.edit().putBoolean("sustained_performance", on).commit();
    }

    /** Capture audio during video recording. */
    boolean recordingAudio() {
        return prefs.getBoolean("recording_audio", false);
    }
    void setRecordingAudio(boolean on) { prefs.edit().putBoolean("recording_audio", on).commit(); }

    int uploadMemory() {
        return prefs.getInt("upload_memory", 0);
    }
    void setUploadMemory(int value) { prefs.edit().putInt("upload_memory", value).commit(); }

    /** Whether the device supports sustained performance mode. */
    static boolean sustainedSupported(Context context) {
        PowerManager pm = context.getSystemService(PowerManager.class);
        // getSystemService may return null, which is treated as unsupported.
        return pm != null && pm.isSustainedPerformanceModeSupported();
    }

    static boolean thermalSupported(Context context) {
        // Always true, whatever the context.
        return true;
    }

    // --- Textures ----------------------------------------------------------
    boolean customTextures() { return prefs.getBoolean("custom_textures", false); }
    void setCustomTextures(boolean on) { prefs.edit().putBoolean("custom_textures", on).commit(); }
    String texturePacks() { return prefs.getString("texture_packs", ""); }
    void setTexturePacks(String packs) { prefs.edit().putString("texture_packs", packs).commit(); }
    boolean dumpTextures() { return prefs.getBoolean("dump_textures", false); }
    void setDumpTextures(boolean on) { prefs.edit().putBoolean("dump_textures", on).commit(); }
    /**
     * Clamped to 0..1 on read.
     */
    int hdTextures() { return Math.max(0, Math.min(1, prefs.getInt("hd_textures", 0))); }
    void setHdTextures(int v) { prefs.edit().putInt("hd_textures", v).commit(); }
    static final int[] HD_CACHE_SIZES = { 512, 1024, 2048 };
    /**
     * Not clamped to HD_CACHE_SIZES; unset means 1024.
     */
    int hdCacheMb() { return prefs.getInt("hd_cache_mb", 1024); }
    void setHdCacheMb(int v) { prefs.edit().putInt("hd_cache_mb", v).commit(); }
    boolean textureKeyReport() { return prefs.getBoolean("texture_key_report", false); }
    void setTextureKeyReport(boolean on) { prefs.edit().putBoolean("texture_key_report", on).commit(); }

    // --- Misc ---------------------------------------------------------------
    int language() { return prefs.getInt("language", 0); }
    void setLanguage(int v) { prefs.edit().putInt("language", v).commit(); }
    String notesSeen() { return prefs.getString("notes_seen", ""); }
    void setNotesSeen(String v) { prefs.edit().putString("notes_seen", v).commit(); }
    boolean dynamicResolution() { return prefs.getBoolean("dynamic_resolution", false); }
    void setDynamicResolution(boolean on) { prefs.edit().putBoolean("dynamic_resolution", on).commit(); }
    boolean skipBoot() { return prefs.getBoolean("skip_boot", true); }
    void setSkipBoot(boolean on) { prefs.edit().putBoolean("skip_boot", on).commit(); }

    /** The message that ended the Beta, or null. Stored with the Beta code
     *  50; a message stored under another code is dropped. */
    String betaEnded() {
        String message = prefs.getString("beta_ended", null);
        if (message == null) return null;
        // A missing code reads as -1, so a message saved without code 50 is deleted and ignored.
        if (prefs.getInt("beta_ended_code", -1) != 50) {
            prefs.edit().remove("beta_ended").remove("beta_ended_code").commit();
            return null;
        }
        return message;
    }
    void setBetaEnded(String message) {
        // The message and its code go in one commit so betaEnded accepts it.
        prefs.edit().putString("beta_ended", message).putInt("beta_ended_code", 50).commit();
    }

    // --- AdrenoTools driver selection --------------------------------------
    /** "" = use the system driver. */
    String gpuDriver() { return prefs.getString("gpu_driver", ""); }

    static String rendererName(int id) {
        // Any id outside 1..4, including 0, is named "Auto".
        switch (id) {
            case 1: return "Vulkan";
            case 2: return "OpenGL ES (Experimental)";
            case 3: return "WebGPU 1.2";
            case 4: return "WebGPU 1.0";
            default: return "Auto";
        }
    }

    /** Menu order of the renderer ids. */
    static final int[] RENDERER_ORDER = { 0, 1, 3, 4, 2 };

    /**
     * Raw id, with no range check against RENDERER_ORDER.
     */
    int renderer() { return prefs.getInt("renderer", 0); }

    void setRenderer(int id) {
        prefs.edit().putInt("renderer", id).commit();
    }

    /**
     * Null is stored as "", which gpuDriver treats as the system driver.
     */
    void setGpuDriver(String name) { prefs.edit().putString("gpu_driver", name == null ? "" : name).commit(); }

    String touchLayout() { return prefs.getString("touch_layout", ""); }
    void setTouchLayout(String layout) { prefs.edit().putString("touch_layout", layout).commit(); }

    int touchStyle() { return prefs.getInt("touch_style", 0); }
    void setTouchStyle(int style) { prefs.edit().putInt("touch_style", style).commit(); }

    /**
     * Unset means colour index 2.
     */
    int touchColor() { return prefs.getInt("touch_color", 2); }
    void setTouchColor(int color) { prefs.edit().putInt("touch_color", color).commit(); }

    /**
     * Unset means 0.6, and the value is not clamped.
     */
    float touchOpacity() { return prefs.getFloat("touch_opacity", 0.6f); }
    void setTouchOpacity(float opacity) { prefs.edit().putFloat("touch_opacity", opacity).commit(); }

    boolean touchControls() { return prefs.getBoolean("touch_controls", true); }
    void setTouchControls(boolean on) { prefs.edit().putBoolean("touch_controls", on).commit(); }

    boolean touchCamera() { return prefs.getBoolean("touch_camera", false); }
    void setTouchCamera(boolean on) { prefs.edit().putBoolean("touch_camera", on).commit(); }

    String gamepadMap() { return prefs.getString("gamepad_map", ""); }
    void setGamepadMap(String encoded) { prefs.edit().putString("gamepad_map", encoded).commit(); }

    boolean invertCamera() { return prefs.getBoolean("invert_camera", true); }
    void setInvertCamera(boolean on) { prefs.edit().putBoolean("invert_camera", on).commit(); }

    /** Fixed-position stick. */
    boolean fixedStick() { return prefs.getBoolean("touch_fixed_stick", false); }
    void setFixedStick(boolean fixed) { prefs.edit().putBoolean("touch_fixed_stick", fixed).commit(); }

    boolean motionTilt() { return prefs.getBoolean("motion_tilt", true); }
    void setMotionTilt(boolean on) { prefs.edit().putBoolean("motion_tilt", on).commit(); }
    boolean motionShake() { return prefs.getBoolean("motion_shake", true); }
    void setMotionShake(boolean on) { prefs.edit().putBoolean("motion_shake", on).commit(); }
    /** Vibration feedback for the virtual buttons. */
    boolean haptics() { return prefs.getBoolean("haptics", true); }
    void setHaptics(boolean on) { prefs.edit().putBoolean("haptics", on).commit(); }

    /**
     * Upper bound for cheatMoneyAmount on both read and write.
     */
    static final int MAX_MONEY = 9999999;
    /**
     * The values that cheatMoney returns after clamping.
     */
    static final int MONEY_OFF = 0, MONEY_INFINITE = 1, MONEY_ONCE = 2;
}
