/*
 * Covers the crash and driver side of the app, using a plain Activity as context. It tests reports
 * after the game process ends abnormally, the chained Java crash handler, GPU driver packages, the
 * log share sheet, the reset sheet and the expiry of testing options. Exit records are fed through
 * the shadow ActivityManager and read when the launcher resumes, so report tests add records and
 * then pause and resume. Sheets are inspected through the latest dialog's views, and effects are
 * checked on AppSettings, files under the storage home, and toasts.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Driver metadata whose name and version make the label, and whose libraryName must be present
     * in the zip.
     */
    private static final String META = "{\"name\":\"Turnip\",\"driverVersion\":\"v24.1\",\"author\":\"K\","
            + "\"description\":\"Mesa\",\"libraryName\":\"libvulkan_freedreno.so\"}";
    private Activity host;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
        // A bare activity that serves as the context, hosts the sheets and records started
        // intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments come in pairs, an entry name followed by its text, and each pair becomes one UTF-8
     * entry of a temp zip in the cache.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File f = File.createTempFile("driver", ".zip", host.getCacheDir());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /**
     * Runs the looper first so the sheet is built, then returns the view showing that text in the
     * latest dialog, or null when there is none.
     */
    private static TextView inSheet(String text) {
        idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static void tap(String action) {
        ((View) inSheet(action).getParent()).performClick();
        idle();
    }

    /**
     * An exit of the game's process with status 11, a fixed description and a one-line native
     * trace that the report must copy.
     */
    private static ApplicationExitInfo exit(int pid, int reason, long time) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName("com.zalvenia.basara:game").setPid(pid)
                .setReason(reason).setStatus(11).setTimestamp(time).setDescription("boom")
                .setTraceInputStream(new ByteArrayInputStream("#00 pc 0042 libmain.so".getBytes())).build();
    }

    @Test
    public void launcherReportsTheCrashTheFailedDriverAndTheLostGpuOnce() throws Exception {
        // The launcher is already running; the failures set up below are picked up on pause and
        // resume.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        File run = AppFiles.newRunLogDir();
        AppSettings s = new AppSettings(host);
        // Installs, selects and applies a custom driver, so the crash below is reported as that
        // driver failing to start the game.
        s.setGpuDriver(GpuDrivers.install(host, zip("meta.json", META, "libvulkan_freedreno.so", "elf")).id);
        GpuDrivers.applyToGame(host, s);
        // A GPU-lost marker file, with the render scale at 1 so the drop to 0.75 shows.
        write(GpuDrivers.gpuLostFile(host), "lost");
        s.setResolutionScale(1f);
        ShadowActivityManager am = shadowOf(host.getSystemService(ActivityManager.class));
        long now = System.currentTimeMillis();
        am.addApplicationExitInfo(exit(41, ApplicationExitInfo.REASON_CRASH_NATIVE, now));
        launcher.pause().resume();
        idle();
        assertTrue(ShadowToast.showedToast("The game closed unexpectedly: native crash (signal 11)"));
        assertTrue(ShadowToast.showedToast("The GPU driver Turnip v24.1 didn't start the game, so Basara went back to System."));
        assertTrue(ShadowToast.showedToast("The GPU stopped responding, so Render Resolution is now 0.75\u00d7 (360p) for the next start."));
        // The report goes into the newest run's crash folder and carries the signal and the trace.
        String report = read(new File(run, "crash/last_crash.txt"));
        assertTrue(report, report.contains("signal 11") && report.contains("#00 pc 0042 libmain.so"));
        // The selected driver is cleared to the empty ID, which the toast calls System.
        assertEquals("", s.gpuDriver());
        assertEquals(0.75f, s.resolutionScale(), 0.001f);

        // Nothing new on the next return: the same exit isn't reported twice, and one ended on
        // purpose not at all.
        CrashReport.endedOnPurpose(host, 42);
        // Exit 41 was already reported and pid 42 is marked as ended on purpose, so its crash adds
        // no toast and the scale stays put.
        am.addApplicationExitInfo(exit(42, ApplicationExitInfo.REASON_CRASH, now + 1000));
        int shown = ShadowToast.shownToastCount();
        launcher.pause().resume();
        idle();
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(0.75f, s.resolutionScale(), 0.001f);
    }

    @Test
    public void javaHandlerWritesIntoTheRunAndHandsOn() throws Exception {
        File run = AppFiles.newRunLogDir();
        List<Throwable> handed = new ArrayList<>();
        // The default handler is saved and swapped for a recorder, then restored in finally so
        // later tests keep their own.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            // The installed handler wraps the current default: it writes java_crash.txt into the
            // run folder and then passes the throwable on.
            CrashReport.installJavaHandler(host);
            RuntimeException boom = new RuntimeException("boom in Java");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(List.of(boom), handed);
            assertTrue(read(new File(run, "crash/java_crash.txt")).contains("boom in Java"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void driversInstallAndRemoveAndDecideTheRenderers() throws Exception {
        // Two broken packages, each paired with the message it must raise: one without meta.json,
        // one without the library that meta.json names.
        String[][] bad = {{"libvulkan_freedreno.so", "elf"}, {"meta.json", META}};
        String[] sentences = {"This .zip has no meta.json inside, so it isn't a GPU driver.",
                "The driver library that meta.json names isn't in this .zip."};
        for (int i = 0; i < bad.length; i++) {
            try {
                GpuDrivers.install(host, zip(bad[i]));
                fail();
            } catch (IOException e) {
                assertEquals(sentences[i], e.getMessage());
            }
        }
        AppSettings s = new AppSettings(host);
        GpuDrivers.Driver d = GpuDrivers.install(host, zip("meta.json", META, "libvulkan_freedreno.so", "elf"));
        assertEquals("Turnip v24.1", d.label());
        // With the system driver, renderer 2 can run; with the custom driver selected, it can't.
        assertTrue(GpuDrivers.rendererRuns(host, s, 2));
        s.setGpuDriver(d.id);
        assertEquals(d.id, GpuDrivers.installed(host).get(0).id);
        assertFalse(GpuDrivers.rendererRuns(host, s, 2));
        // With this GPU name, renderer 4 resolves to 0.
        s.setGpuName("PowerVR Rogue GE8320");
        s.setRenderer(4);
        assertEquals(0, GpuDrivers.effectiveRenderer(host, s));
        // Removal deletes the package, so find returns null and the installed list is empty.
        GpuDrivers.remove(host, d);
        assertNull(GpuDrivers.find(host, d.id));
        assertTrue(GpuDrivers.installed(host).isEmpty());
    }

    @Test
    public void shareLogZipsTheTickedRunsAndOpensTheShareSheet() throws Exception {
        File logs = AppFiles.homeSub("Logs");
        // Two runs a day apart; only the older one has a crash file.
        write(new File(logs, "2025-01-01_10-00-00/crash/java_crash.txt"), "trace");
        write(new File(logs, "2025-01-02_10-00-00/log/console.log"), "newer");
        // The device info text goes to the clipboard and names the renderer, Auto by default.
        LogShare.copyDeviceInfo(host);
        assertTrue(host.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()
                .toString().contains("Renderer: Auto"));

        LogShare.show(host);
        // The crashed run is listed first and ticked; the newer one isn't.
        TextView crashed = inSheet("2025-01-01 10-00-00  (crashed)");
        assertEquals(0, ((ViewGroup) crashed.getParent()).indexOfChild(crashed));
        // Share zips only the ticked runs plus device_info.txt and opens a chooser around a send
        // intent carrying the zip's content URI.
        tap("Share");
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip lives in cache/share under the URI's last segment.
        File zip = new File(host.getCacheDir(), "share/" + uri.getLastPathSegment());
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        Collections.sort(names);
        assertEquals(List.of("2025-01-01_10-00-00/crash/java_crash.txt", "device_info.txt"), names);
        // The provider reports the zip's length in OpenableColumns.SIZE and streams exactly that
        // many bytes.
        try (Cursor c = host.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(zip.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(zip.length(), host.getContentResolver().openInputStream(uri).readAllBytes().length);
    }

    @Test
    public void resetAndClearEmptiesWhatItNames() throws Exception {
        AppSettings s = new AppSettings(host);
        s.setRenderer(3);
        s.setDumpTextures(true);
        File hd = new File(AppFiles.hdCacheDir(), "a.bin");
        File shader = new File(AppFiles.dataDir(host), "shader_cache/p.bin");
        File log = new File(AppFiles.homeSub("Logs"), "2025-01-01_10-00-00/log/console.log");
        for (File f : new File[] {hd, shader, log}) write(f, "x");
        // Without the testing flag, the sheet leaves out Reset testing options.
        DevTools.showReset(host, false, null);
        assertNull(inSheet("Reset testing options"));
        int[] after = {0};
        for (String action : new String[] {"Reset testing options", "Reset all settings", "Clear HD texture cache",
                "Clear shader cache", "Clear logs"}) {
            // A fresh sheet for each action; each tap runs the after callback once, so the five
            // actions count up to 5.
            DevTools.showReset(host, true, () -> after[0]++);
            tap(action);
            // The first action, Reset testing options, has already turned Dump Textures off.
            if (after[0] == 1) assertFalse(s.dumpTextures());
        }
        assertEquals(5, after[0]);
        // Reset all settings brings the renderer back to 0.
        assertEquals(0, s.renderer());
        assertFalse(hd.exists() || shader.exists() || new File(AppFiles.homeSub("Logs"), "2025-01-01_10-00-00").exists());
        assertTrue(ShadowToast.showedToast("Logs cleared."));
    }

    @Test
    public void testingOptionsTurnOffAfterADay() {
        AppSettings s = new AppSettings(host);
        s.setTextureKeyReport(true);
        // onGameStart records when testing options were first on, so a check right away keeps them
        // on.
        DevTools.onGameStart(host);
        DevTools.checkExpired(host);
        assertTrue(s.textureKeyReport());
        // The game's first start with it on was 25 hours ago.
        host.getSharedPreferences("dev_tools", Context.MODE_MULTI_PROCESS).edit()
                .putLong("testing_since", System.currentTimeMillis() - Duration.ofHours(25).toMillis()).commit();
        // Twenty-five hours is past the one-day limit, so checkExpired turns the option off and
        // says why in a toast.
        DevTools.checkExpired(host);
        assertFalse(s.textureKeyReport());
        assertTrue(ShadowToast.showedToast(
                "Dump Textures and Report Texture Keys are off again: they were on for more than a day."));
    }
}
