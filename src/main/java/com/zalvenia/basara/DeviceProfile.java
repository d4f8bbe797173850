/*
 * Picks default settings for the device from the GPU renderer string, the fastest CPU clock and
 * total RAM, and writes them through AppSettings. applyOnce probes the hardware, writes a first
 * tier profile when one is pending, then layers a low-end preset onto keys the user has not
 * changed. scaleFor turns a GPU string into a resolution scale and is also used by lowEnd and
 * lowEndValues, so changing its thresholds moves the tier scale, the low-end test and the preset
 * together. gpuName briefly builds an EGL context to read GL_RENDERER; maxCpuMhz reads sysfs and
 * ramMb asks ActivityManager.
 */
package com.zalvenia.basara;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Per-device default settings.
final class DeviceProfile {

    private static final String TAG = "Basara";

    private DeviceProfile() {}

    // Writes the device-tier settings, then the low-end preset on top.
    // Returns true when the low-end preset was applied.
    static boolean applyOnce(Context context, AppSettings settings) {
        settings.upgradeLowEnd();
        boolean firstTier = settings.needsDeviceProfile();
        int cpuMax = maxCpuMhz();
        // An unreadable clock (0) also turns frameskip on; for example 2400 MHz gives true and
        // 3200 MHz gives false.
        boolean frameskip = cpuMax <= 0 || cpuMax < 3000;
        // When neither profile is pending, the same three calls as the else branch run and the EGL
        // probe below is skipped.
        if (!firstTier && !settings.needsLowEndProfile()) {
            settings.resetGxThreadOnce();
            settings.gxThreadOffAgainOnce();
            settings.resetThermalOnce();
            return false;
        }
        String gpu = gpuName();
        // The name is stored so that lowEnd(Context, AppSettings) can reuse it later without
        // another EGL probe.
        settings.setGpuName(gpu);
        long ramMb = ramMb(context);
        float scale = scaleFor(gpu);
        // Below 4.5 GB of RAM the scale is capped at 0.75x.
        if (ramMb > 0 && ramMb < 4608) scale = Math.min(scale, 0.75f);
        if (firstTier) {
            // The initial profile: resolution auto-fit, gx thread off.
            settings.applyDeviceProfile(scale, frameskip, false);
            Log.i(TAG, "device profile: gpu '" + gpu + "', cpu max " + cpuMax
                    + " MHz, ram " + ramMb + " MB -> resolution " + scale
                    + "x, frameskip " + frameskip + ", gx thread false");
        } else {
            settings.resetGxThreadOnce();
            settings.gxThreadOffAgainOnce();
            settings.resetThermalOnce();
        }
        // This is called whether or not the device is judged low-end on the next line.
        settings.markLowEndProfile();
        if (!lowEnd(context, gpu, ramMb)) return false;
        // Keep only the preset values the user has not set, plus the
        // resolution and frameskip values still at the automatic choice above.
        Map<String, Object> preset = lowEndValues(gpu);
        // The preset never raises the automatic scale, which may be capped by the RAM above.
        preset.put("resolution_scale", Math.min(scale, (Float) preset.get("resolution_scale")));
        // For example, a scale of 0.75 with a preset scale of min(1.5, 1.0) = 1.0 stores 0.75.
        AppSettings current = new AppSettings(context);
        for (Iterator<Map.Entry<String, Object>> it
                = preset.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            // Keys with no stored value stay in the preset.
            if (!current.has(key)) continue;
            // The 0.01 tolerance lets a stored float that equals the automatic scale count as
            // unchanged.
            if (key.equals("resolution_scale")
                    && Math.abs(current.resolutionScale() - scale) < 0.01f) continue;
            if (key.equals("frameskip")
                    && current.frameskip() == frameskip) continue;
            // Iterator.remove is needed because removing from the LinkedHashMap during the loop
            // would throw ConcurrentModificationException.
            it.remove();
        }
        // If every key was user-set, nothing is written and the result is false.
        if (preset.isEmpty()) return false;
        current.applyLowEnd(preset);
        Log.i(TAG, "device profile 2: low-end phone, preset " + preset.keySet());
        return true;
    }

    // Low-end: a weak GPU, Android's low-RAM flag, fewer than 6 cores,
    // or under 5000 MB of total RAM.
    static boolean lowEnd(Context c, AppSettings s) {
        // Uses the GPU name stored by applyOnce.
        return lowEnd(c, s.gpuName(), ramMb(c));
    }

    static boolean lowEnd(Context c, String gpu, long ramMb) {
        ActivityManager am = (ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        // Any single clause is enough; Adreno 640 on 8 cores is still low-end with 4000 MB of RAM,
        // while a RAM reading of 0 disables only the last clause.
        return scaleFor(gpu) <= 0.75f
                || midLowGpu(gpu)
                || am != null && am.isLowRamDevice()
                || Runtime.getRuntime().availableProcessors() < 6
                || ramMb > 0 && ramMb < 5000;
    }

    // Adreno 630-639, or a Mali-G below G100 with at most 3 cores.
    static boolean midLowGpu(String gpu) {
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        // Takes the first three-digit number after "adreno", so "Adreno (TM) 630" gives 630 and
        // true.
        Matcher adreno = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(g);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            return model >= 630 && model < 640;
        }
        Matcher mali = Pattern.compile("mali-g(\\d+)").matcher(g);
        if (mali.find()) {
            int gen = Integer.parseInt(mali.group(1));
            // The core count comes from an "MC" or "MP" suffix and defaults to 1; for example,
            // "Mali-G52 MC2" gives gen 52 and 2 cores, so the result is true.
            Matcher cores = Pattern.compile("m[cp](\\d+)").matcher(g);
            int core = cores.find() ? Integer.parseInt(cores.group(1)) : 1;
            return gen < 100 && core <= 3;
        }
        return false;
    }

    // The low-end preset. Level 2 additionally lowers the display lines and
    // resolution and turns on the 30 fps lock.
    static Map<String, Object> lowEndValues(String gpu) {
        return lowEndValues(gpu, 1);
    }

    static Map<String, Object> lowEndValues(String gpu, int level) {
        // LinkedHashMap keeps this insertion order, which is the order the applyOnce log prints.
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("display_lines", 480);
        // Capped at 1.0, so the preset never goes above native resolution even on a 1.5x or 2.0x
        // GPU.
        v.put("resolution_scale",
                Math.min(scaleFor(gpu), 1.0f));
        v.put("texture_filter", 0);
        v.put("fsr_on", false);
        v.put("frameskip", true);
        v.put("dynamic_resolution", true);
        v.put("hd_textures", 0);
        v.put("show_fps", true);
        v.put("overlay_items", AppSettings.OVERLAY_FPS);
        v.put("frame_graph", false);
        if (level >= 2) {
            v.put("display_lines", 360);
            // For example, Mali-G52 MC2 has scaleFor 0.5, so level 2 uses 0.5; Adreno 640 has 1.0,
            // so level 2 uses 0.75.
            v.put("resolution_scale",
                    scaleFor(gpu) <= 0.5f ? 0.5f : 0.75f);
            v.put("fps_lock_30", true);
        }
        return v;
    }

    // An Adreno 5xx on Android before 11.
    static boolean oldAdreno5(String gpu) {
        // Version R is API 30, so Android 11 and later always give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || gpu == null) return false;
        String g = gpu.toLowerCase(Locale.ROOT);
        return Pattern.compile("adreno[^0-9]*5\\d\\d").matcher(g).find();
    }

    static boolean adreno610(String gpu) {
        // Unlike the other checks, this one is case-sensitive and needs the exact "Adreno (TM)
        // 610" spelling.
        return gpu != null && gpu.contains("Adreno (TM) 610");
    }

    static boolean powerVr(String gpu) {
        return gpu != null && gpu.toLowerCase(Locale.ROOT).contains("powervr");
    }

    // Resolution scale guessed from the GPU model string.
    static float scaleFor(String gpu) {
        String g = gpu == null ? "" : gpu.toLowerCase(Locale.ROOT);
        // Adreno tiers: 730 and up give 2.0, 650 to 729 give 1.5, 630 to 649 give 1.0, and
        // anything lower gives 0.75.
        Matcher adreno = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(g);
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            if (model >= 730) return 2.0f;
            if (model >= 650) return 1.5f;
            if (model >= 630) return 1.0f;
            return 0.75f;
        }
        if (g.contains("immortalis") || g.contains("xclipse")) return 2.0f;
        Matcher mali = Pattern.compile("mali-g(\\d+)").matcher(g);
        if (mali.find()) {
            int gen = Integer.parseInt(mali.group(1));
            Matcher cores = Pattern.compile("m[cp](\\d+)").matcher(g);
            int core = cores.find() ? Integer.parseInt(cores.group(1)) : 1;
            // The listed generations get at least 1.0; for example, "mali-g710 mc10" is at least
            // 700 with 6 or more cores, so it gives 2.0, and "mali-g57 mc1" gives 0.75.
            if (gen == 57 || gen == 68 || gen == 77 || gen == 78 || gen >= 310) {
                if (gen >= 700 && core >= 6) return 2.0f;
                if (core < 3 && gen < 600) return gen == 57 && core <= 1 ? 0.75f : 1.0f;
                return 1.0f;
            }
            // Other Mali-G parts, such as G52 MC2, give 0.5 below 3 cores, 0.75 at 3 to 5 cores,
            // and 1.0 at 6 or more.
            if (core >= 6) return 1.0f;
            return core < 3 ? 0.5f : 0.75f;
        }
        if (g.contains("mali-t") || g.contains("powervr") || g.contains("ge8")) {
            return 0.5f;
        }
        // An unknown or empty name, including the "" returned when the GPU probe fails, gives 1.0.
        return 1.0f;
    }

    // The GPU model string, read from a throwaway pbuffer context.
    static String gpuName() {
        // The handles start at the NO_ values so that the finally block tears down only what was
        // actually created.
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2];
            if (!EGL14.eglInitialize(display, v, 0, v, 1)) return "";
            int[] configAttr = {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            // Asks for one config that supports ES 2 and pbuffers; num[0] of 0 means no match.
            if (!EGL14.eglChooseConfig(display, configAttr, 0,
                    configs, 0, 1, num, 0) || num[0] == 0) {
                return "";
            }
            context = EGL14.eglCreateContext(display, configs[0],
                    EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer exists only so the context can be made current, because glGetString
            // needs a current context.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) return "";
            String name = GLES20.glGetString(GLES20.GL_RENDERER);
            return name == null ? "" : name;
        } catch (RuntimeException e) {
            // A RuntimeException from EGL or GL is logged and treated as an unknown GPU.
            Log.w(TAG, "GPU name query failed", e);
            return "";
        } finally {
            // Runs on every return path; the context is unbound before it is destroyed and the
            // display is terminated last.
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, surface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglTerminate(display);
            }
        }
    }

    // The fastest core's maximum clock, in MHz, 0 if unreadable.
    static int maxCpuMhz() {
        int best = 0;
        // Probes cpu0 to cpu15 and skips cores whose file is missing.
        for (int cpu = 0; cpu < 16; cpu++) {
            File f = new File(
                    "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq");
            if (!f.isFile()) continue;
            try {
                // The file holds kHz; integer division turns 2841600 into 2841 MHz, and unparsable
                // values are ignored.
                int khz = Integer.parseInt(new String(Files.readAllBytes(
                        f.toPath()), StandardCharsets.US_ASCII).trim());
                best = Math.max(best, khz / 1000);
            } catch (Exception ignored) {}
        }
        return best;
    }

    static long ramMb(Context c) {
        ActivityManager am = (ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        // 0 means unknown, and the callers then skip their RAM thresholds.
        if (am == null) return 0;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes, so this gives MiB.
        return mi.totalMem / (1024L * 1024L);
    }
}
