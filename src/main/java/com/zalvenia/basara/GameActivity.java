/*
 * Hosts the native game in an SDL activity and connects it to Android. onCreate prepares files and
 * sets the environment variables the native side reads, all before super.onCreate loads the
 * library that getLibraries picks. It then adds the touch overlay, motion input and layout editor.
 * Touch and motion callbacks are merged into one native input call, and a 100 ms main-thread poll
 * takes settings changed in the game's own menu, pushes the battery state and switches the touch
 * menu mode. The pause menu pauses the game, and every setting change reapplies the settings live;
 * restart, leave and quit go through the launcher or end the process in onDestroy.
 */
package com.zalvenia.basara;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * Hosts the libSDL running game. Handles touch controls, motion input
 * through native bridges and pause-menu actions (restart, leave, quit).
 */
@SuppressWarnings("deprecation")
public final class GameActivity extends SDLActivity implements
        TouchControlsView.Listener, MotionInput.Listener {
    private static final String TAG = "Basara";

    /**
     * Static so it outlives the activity object; its descriptor number is put into
     * BASARA_DVD_IMAGE as a /proc/self/fd path, which points at the file only while this
     * descriptor stays open.
     */
    private static ParcelFileDescriptor gameFile;
    /**
     * Upper bound on how long onPause waits for the game to report that it has paused before the
     * save is copied.
     */
    private static final long SUSPEND_WAIT_MS = 1500;

    /** Pins the game to landscape, following the sensor. */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The size, resizable flag and hint are ignored, so every request from the game ends in
        // sensor-driven landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private AppSettings settings;
    private TouchControlsView touch;
    private MotionInput motion;
    private LayoutEditor layoutEditor;
    /**
     * Set in onCreate from the sustained mode at start; applyNativeSettings compares it with the
     * current choice so nativeSetSustained is only called when the choice changes.
     */
    private boolean appliedSustained;
    /** The native libraries loaded; without them no native call is made. */
    private boolean nativeReady;
    /**
     * Last button mask from the touch overlay, kept so pushInput can send it together with the
     * latest motion values.
     */
    private int touchButtons;
    /**
     * Last shake flag and tilt from MotionInput, sent with the buttons in one native call.
     */
    private boolean motionShake;
    private float motionTilt;
    /** The display lines last applied to the surface, 0 for the screen's
     * own size, -1 before the first application. */
    private int appliedLines = -1;
    /**
     * Acquired in onCreate and released in onDestroy if still held.
     */
    private WifiManager.MulticastLock multicastLock;

    /** Polls the game for settings changed in its own menu, the battery
     * and the tap-screen menu mode. */
    private final Handler menuPoll = new Handler(Looper.getMainLooper());
    /**
     * True from opening the pause menu or the layout editor until resumeFromMenu; onResume uses it
     * to keep the game paused when the app returns.
     */
    private boolean menuOpen;
    /**
     * Starts far in the past so the first poll pushes the battery at once: for any uptime of zero
     * or more, now minus -100000 is above 10000.
     */
    private long lastBattery = -100_000;
    /**
     * Uptime of the last poll in which the game asked for tap-screen mode; the mode is held for
     * 600 ms after it.
     */
    private long lastTapScreen;
    private final Runnable pollMenu = new Runnable() {
        @Override
        public void run() {
            // Uptime rather than wall-clock time, so the 10 s and 600 ms checks do not jump when
            // the clock is changed.
            long now = SystemClock.uptimeMillis();
            if (nativeReady) {
                // Each value arrives as a float, so flags are read as true above 0.5; a null array
                // means there is nothing to apply.
                float[] applied = nativeTakeSettings();
                if (applied != null) {
                    settings.setResolutionScale(applied[0]);
                    settings.setShowFps(applied[1] > 0.5f);
                    // The length checks let a shorter array still apply; a length of 3, for
                    // example, sets scale, fps overlay and aspect mode and leaves the rest alone.
                    if (applied.length > 2) settings.setAspectMode(Math.round(applied[2]));
                    if (applied.length > 3) settings.setSpinningCoins(applied[3] > 0.5f);
                    if (applied.length > 4) settings.setFrameGraph(applied[4] > 0.5f);
                    if (applied.length > 5) settings.setVSync(applied[5] > 0.5f);
                }
            }
            // The battery goes to the game at most once every 10 seconds.
            if (nativeReady && now - lastBattery > 10_000) {
                lastBattery = now;
                pushBattery();
            }
            // Menu mode turns off only after 600 ms without a request: with the last request at
            // 1000 ms, polls at 1100 to 1600 keep it on (1600 - 1000 is not above 600) and the
            // poll at 1700 turns it off.
            if (nativeReady && nativeTapScreen()) {
                lastTapScreen = now;
                touch.setMenuMode(true);
            } else if (now - lastTapScreen > 600) {
                touch.setMenuMode(false);
            }
            // The runnable reposts itself every 100 ms; onPause removes it and onResume removes
            // and posts it again, so only one chain runs.
            menuPoll.postDelayed(this, 100);
        }
    };

    /**
     * Renders at the chosen number of lines by fixing the surface size;
     * the screen's own size is restored from the layout.
     */
    private void applyDisplayResolution() {
        SurfaceView surface = SDLActivity.mSurface;
        // Before the SDL surface exists there is nothing to size, and appliedLines keeps its
        // earlier value so a later call still applies.
        if (surface == null) return;
        int lines = settings.displayLines();
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(display);
        // The long and short sides are taken so the result does not depend on how the screen is
        // turned when measured.
        int maxLines = Math.max(display.widthPixels, display.heightPixels);
        int minLines = Math.min(display.widthPixels, display.heightPixels);
        /* Within 5% of the screen's own height counts as the screen's own size. */
        if (minLines <= 0 || lines >= minLines * 0.95f) lines = 0;
        // Unchanged lines leave the holder alone, so repeated calls from applyLiveSettings do not
        // resize the surface.
        if (lines == appliedLines) return;
        boolean first = appliedLines < 0;
        appliedLines = lines;
        if (lines <= 0) {
            // On the first application the holder is still sized from the layout, so neither the
            // reset nor the log is needed.
            if (!first) surface.getHolder().setSizeFromLayout();
            if (!first) Log.i(TAG, "display resolution: the screen's own");
            return;
        }
        /* The width follows the screen's aspect ratio, rounded down to even. */
        int width = Math.round(maxLines * (float) lines / minLines) & ~1;
        surface.getHolder().setFixedSize(width, lines);
        Log.i(TAG, "display resolution: " + width + "x" + lines
                + " on a " + maxLines + "x" + minLines + " screen");
    }

    /**
     * Every step before super.onCreate prepares files and environment variables, because
     * super.onCreate loads the native library and starts the game, which reads them; each
     * preparation step has its own catch so one failure does not stop the rest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Record Java crashes from the start. */
        CrashReport.installJavaHandler(this);
        CrashReport.testCrashIfAsked();
        settings = new AppSettings(this);
        Tr.init(this);
        // Failures are gathered here: the first line goes into a toast, the whole text with stack
        // traces into prepare_errors.txt in the run's log folder.
        StringBuilder prepareErrors = new StringBuilder();
        /* One fresh log folder per game run. */
        File runLog = null;
        // runLog stays null when the folder cannot be made; the error file and BASARA_LOG_DIR are
        // then skipped.
        try { runLog = AppFiles.newRunLogDir(); } catch (Exception e) { notePrepareError(prepareErrors, "newRunLogDir", e); }
        try { AppFiles.prepareRuntime(this); } catch (Exception e) { notePrepareError(prepareErrors, "prepareRuntime", e); }
        try {
            String note = GpuDrivers.checkLastStart(this, settings);
            // A non-null note from the last-start check is shown to the player as a long toast.
            if (note != null) Toast.makeText(this, note, Toast.LENGTH_LONG).show();
            GpuDrivers.applyToGame(this, settings);
        } catch (Exception e) { notePrepareError(prepareErrors, "gpu drivers", e); }
        try { AppFiles.writeConfig(this, settings); } catch (Exception e) { notePrepareError(prepareErrors, "writeConfig", e); }
        /* Restore the save from the auto-backup when needed, then back it up. */
        if (SaveData.autoRestore(this)) {
            Toast.makeText(this, Tr.t(
                    "Your save was restored from Basara2Heroes/Saves/Auto."),
                    Toast.LENGTH_LONG).show();
        }
        // The backup runs whether or not a restore happened, so it copies the save the game is
        // about to use.
        SaveData.autoBackup(this);
        try { DevTools.onGameStart(this); } catch (Exception e) { notePrepareError(prepareErrors, "DevTools", e); }
        if (prepareErrors.length() > 0) {
            // A split limit of 2 keeps only the text before the first newline, e.g. "writeConfig:
            // java.io.IOException: …".
            String first = prepareErrors.toString().split("\n", 2)[0];
            Toast.makeText(this, "Could not prepare the game's files: " + first,
                    Toast.LENGTH_LONG).show();
            if (runLog != null) {
                try (FileOutputStream out =
                        new FileOutputStream(new File(runLog, "prepare_errors.txt"))) {
                    out.write(prepareErrors.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) { }
            }
        }
        // One try covers all variables: the first failure skips those after it and shows a toast,
        // but onCreate still goes on to start the game.
        try {
            Os.setenv("WIICOMPILED_RUNTIME_DIR",
                    AppFiles.runtimeDir(this).getAbsolutePath(), true);
            Os.setenv("WIICOMPILED_DATA_DIR",
                    AppFiles.dataDir(this).getAbsolutePath(), true);
            Uri uri = AppFiles.gameSource(this);
            if (uri != null) {
                try {
                    // The game file is opened read-only through the content resolver; if opening
                    // fails, the path is built from the earlier gameFile, or from -1 when there is
                    // none.
                    gameFile = getContentResolver().openFileDescriptor(uri, "r");
                } catch (Exception e) { Log.e(TAG, "could not open the game file " + uri, e); }
                // With descriptor 57, for example, the native side gets "/proc/self/fd/57" and
                // reads the game through this process's open file.
                Os.setenv("BASARA_DVD_IMAGE",
                        "/proc/self/fd/" + (gameFile != null ? gameFile.getFd() : -1), true);
            }
            /* Where the native side records a lost GPU. */
            File gpuLost = GpuDrivers.gpuLostFile(this);
            Os.setenv("AURORA_GPU_LOST_FILE", gpuLost.getAbsolutePath(), true);
            /* The game's own logs go to the per-run folder. */
            if (runLog != null) {
                Os.setenv("BASARA_LOG_DIR", runLog.getAbsolutePath(), true);
            }
            // The HD cache folder is chosen by the HD texture setting alone; custom textures only
            // replace the texture folder, and the HD cache variable is still set below.
            File hdCache = settings.hdTextures() != 0
                    ? AppFiles.hdCacheDir() : null;
            File textures = hdCache;
            if (settings.customTextures()) textures = AppFiles.textureDir();
            if (textures != null) {
                Os.setenv("BASARA_TEXTURE_DIR", textures.getAbsolutePath(), true);
            }
            /* The texture packs to apply from the custom texture folder. */
            if (settings.customTextures() && textures != null) {
                Os.setenv("BASARA_TEXTURE_PACKS",
                        TexturePacks.envValue(TexturePacks.load(settings, textures), textures), true);
            }
            if (hdCache != null) {
                Os.setenv("BASARA_HD_CACHE_DIR",
                        hdCache.getAbsolutePath(), true);
            }
            /* Remember the sustained mode this start used, so later changes
             * can be told to the game. */
            appliedSustained = sustainedMode();
            /* Sustained performance turns the CPU boost off unless already set. */
            if (appliedSustained) Os.setenv("BASARA_CPU_BOOST", "0", false);
            if (settings.recordingAudio()) Os.setenv("BASARA_AUDIO_RECORDABLE", "1", false);
            /* A smaller texture replacement cache on phones with less than 4.5 GB of RAM. */
            long ramMb = DeviceProfile.ramMb(this);
            // 4608 MB is 4.5 × 1024; a non-positive RAM figure leaves the default, and with HD
            // textures the cap is 192 MB instead of 512.
            if (ramMb > 0 && ramMb < 4608L) {
                Os.setenv("AURORA_REPLACEMENT_CACHE_MB",
                        settings.hdTextures() != 0 ? "192" : "512", false);
            }
            /* Upload memory: 0 leaves the default, 2 uses cached staging
             * memory, any other value coherent memory. */
            if (settings.uploadMemory() != 0) {
                Os.setenv("AURORA_VK_CACHED_STAGING",
                        settings.uploadMemory() == 2 ? "1" : "0", false);
            }
            // The same check picks libmain10 in getLibraries, so the frame sync value goes with
            // that library.
            if (GpuDrivers.useRenderer10(this, settings)) {
                Os.setenv("BASARA_GX_FRAME_SYNC", "2", false);
            }
            // A separate try so a failing display lookup only skips the refresh rate; getDisplay
            // is used from Android 11 on, e.g. 119.88 Hz becomes "120".
            try {
                /* The panel's actual refresh rate. */
                Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay()
                        : getWindowManager().getDefaultDisplay();
                Os.setenv("BASARA_DISPLAY_HZ",
                        String.valueOf(Math.round(display.getRefreshRate())),
                        true);
            } catch (Exception ignored) { }
        } catch (Exception e) {
            Log.e(TAG, "could not prepare the game's files", e);
            Toast.makeText(this, "Could not prepare the game's files: "
                    + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // super.onCreate loads the library, sets mBrokenLibraries and creates the SDL surface, so
        // the resolution and the native calls after it have to follow it.
        super.onCreate(savedInstanceState);
        applyDisplayResolution();
        nativeReady = !SDLActivity.mBrokenLibraries;
        // The device name is sent once per start, and only when the library loaded.
        if (nativeReady) nativeSetDeviceName(deviceName());
        /* The multicast lock lets LAN broadcasts reach the game. */
        WifiManager wifi = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("basara-lan");
            // Not reference-counted, so the single release in onDestroy frees it however many
            // times it was acquired.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        touch = new TouchControlsView(this);
        touch.setListener(this);
        // Runs before the layout editor exists, which is why applyControlSettings checks
        // layoutEditor for null.
        applyControlSettings();
        addContentView(touch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        motion = new MotionInput(this, this);
        // The host returns the current settings field on each call, so the editor sees the object
        // replaced in onResume; closing the editor resumes the game.
        layoutEditor = new LayoutEditor(this, touch, new LayoutEditor.Host() {
            @Override public AppSettings settings() { return settings; }
            @Override public void onEditorClosed() { resumeFromMenu(); }
        });
    }

    /** Opens the layout editor with the game paused and the touch controls released. */
    private void startLayoutEdit() {
        // Held buttons are released so nothing stays pressed while the editor is open, and
        // menuOpen keeps the game paused if the app goes away and comes back.
        touch.release();
        menuOpen = true;
        setMenuPause(true);
        layoutEditor.open();
    }

    /**
     * SDL calls this during super.onCreate, after onCreate has set settings; the fresh AppSettings
     * covers a call made before that.
     */
    @Override
    protected String[] getLibraries() {
        /* The renderer setting decides which library is loaded. */
        AppSettings fresh = settings != null ? settings : new AppSettings(this);
        String lib = GpuDrivers.useRenderer10(this, fresh) ? "main10" : "main";
        Log.i(TAG, "loading lib" + lib + ".so");
        return new String[] { lib };
    }

    /**
     * Polled every 100 ms; while it returns true the touch overlay stays in menu mode.
     */
    static native boolean nativeTapScreen();

    /** Pauses the game while the pause menu is open. */
    static native void nativeSetMenuPause(boolean paused);

    /** Settings changed in the game's own menu.
     * @return {@code [0]} resolution scale, {@code [1]} fps overlay shown,
     *         then aspect mode, spinning coins, frame graph and vsync;
     *         or {@code null}. */
    static native float[] nativeTakeSettings();

    /** Display settings for this start. */
    static native void nativeApplyDisplaySettings(int aspectMode,
            float resolutionScale, boolean showFps, boolean dynamicResolution,
            int overlayFlags, boolean frameGraph, boolean thermalControl,
            int textureFilter);

    /** FSR and the frame limit: 0 none, 1 frameskip, 2 locked to 30 fps. */
    static native void nativeApplyLiveSettings(int fsr, int frameLimit);

    static native void nativeTap(float x, float y);

    /** Touch buttons, shake and tilt. */
    static native void nativeSetTouchState(int buttons, boolean shake, float tilt);

    static native void nativeSetTouchSticks(float leftX, float leftY,
            float rightX, float rightY);

    /**
     * Called once per start, with the name from deviceName.
     */
    static native void nativeSetDeviceName(String name);

    /** Whether the game has paused after being sent to the background. */
    static native boolean nativeGamePaused();

    /** Whether a LAN session is running. */
    static native boolean nativeSessionActive();

    /** Prepares the running session for leaving. */
    static native void nativePrepareToLeave();

    /**
     * Filled from the cheat settings in applyNativeSettings on every resume and every live change.
     */
    static native void nativeApplyCheats(int money, int moneyAmount, int moneySeq,
            boolean infiniteHp, boolean infiniteBasara, boolean unlockAll);

    static native void nativeSetCameraDistance(float factor);

    static native void nativeSetDisableFog(boolean disableFog);

    static native void nativeSetGamepadMap(String map);

    static native void nativePointer(float x, float y, boolean pressed);

    /** Describes the running graphics. */
    static native String nativeGraphicsInfo();

    /**
     * A percent of -1 means unknown; the degrees come from tenths of a degree.
     */
    static native void nativeSetBattery(int percent, float degrees);

    /**
     * Each entry is "step: exception" followed by its stack trace, so the first line of the
     * gathered text names the first failed step.
     */
    private static void notePrepareError(StringBuilder errors, String step, Exception e) {
        Log.e(TAG, "could not prepare the game's files (" + step + ")", e);
        errors.append(step).append(": ").append(e).append('\n')
              .append(Log.getStackTraceString(e)).append('\n');
    }

    @Override
    public void onTap(float screenX, float screenY) {
        // Taps are dropped when the library did not load or a bridge was found missing.
        if (nativeReady) nativeTap(screenX, screenY);
    }

    @Override
    public void onPointer(float screenX, float screenY, boolean down) {
        // Pointer presses and moves are forwarded only while native calls are enabled.
        if (nativeReady) nativePointer(screenX, screenY, down);
    }

    /** Tells the game the battery level in percent and its temperature in degrees. */
    private void pushBattery() {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast, or null when there is none.
        Intent intent = registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10);
        // Level 45 on a scale of 50 gives 90 percent; a missing level or a zero scale gives -1.
        int percent = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        try {
            // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5; a
            // missing value gives -1.0.
            nativeSetBattery(percent, tenths / 10f);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "battery bridge missing from libmain.so", e);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (nativeReady) {
            // The game is told it is in the foreground before the settings are applied.
            nativeSetBackground(false);
            /* A pause menu still open keeps the game paused. */
            if (menuOpen) setMenuPause(true);
            /* Settings may have changed while the game was away. */
            settings = new AppSettings(this);
            // The fresh settings object replaces the old one, so every later reader sees values
            // changed in the launcher meanwhile.
            applyNativeSettings();
        }
        // Control settings apply even without the native library, since they only change the touch
        // overlay.
        applyControlSettings();
        getWindow().setSustainedPerformanceMode(sustainedMode());
        // Removing first keeps a single poll chain if onResume runs twice without onPause in
        // between.
        menuPoll.removeCallbacks(pollMenu);
        menuPoll.post(pollMenu);
        hideSystemBars();
        if (motion != null) {
            // Motion input is started with the current tilt and shake choices; onPause stops it.
            motion.start(settings.motionTilt(), settings.motionShake());
        }
    }

    @Override protected void onPause() {
        if (nativeReady) {
            nativeSetBackground(true);
            /* Wait a while for the game to pause before copying the save. */
            long deadline = SystemClock.uptimeMillis() + SUSPEND_WAIT_MS;
            while (!nativeGamePaused() && SystemClock.uptimeMillis() < deadline) {
                try { Thread.sleep(10); } catch (InterruptedException ie) { break; }
            }
        }
        Context ctx = getApplicationContext();
        // The backup runs on its own thread with the application context, so the pause does not
        // wait for the copy.
        new Thread(() -> SaveData.autoBackup(ctx), "save-copy").start();
        menuPoll.removeCallbacks(pollMenu);
        if (motion != null) motion.stop();
        if (touch != null) touch.release();
        // This class's steps run before super.onPause.
        super.onPause();
    }

    /** Sustained performance, when chosen and supported. */
    private boolean sustainedMode() {
        // Both the player's choice and device support are needed; the result goes to the window
        // and, on change, to the game.
        return settings.sustainedPerformance()
                && AppSettings.sustainedSupported(this);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever focus returns, e.g. after a dialog or the notification
        // shade.
        if (hasFocus) hideSystemBars();
        else if (touch != null) {
            /* Without focus, held buttons are let go. */
            touch.release();
        }
    }

    /** Back opens the pause menu. */
    @Override
    public void onBackPressed() { onMenu(); }

    /** The back key opens the pause menu when released and is always consumed. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both press and release of back are consumed so the system never handles it; only a
        // release that was not canceled opens the menu, so one press opens it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                onMenu();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** The system picker's answer for Back Up or Import Save. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other requests pass through super first.
        SaveData.onResult(this, request, result, data, null, null);
    }

    /** Hands the launcher a job, with an optional file. */
    void toLauncher(String action, String file) {
        // The file extra is added only when a file is given.
        Intent intent = new Intent(this, LauncherActivity.class)
                .putExtra(LauncherActivity.EXTRA_ACTION, action);
        if (file != null) intent.putExtra(LauncherActivity.EXTRA_FILE, file);
        startActivity(intent);
    }

    /** Asks before restarting, listing the changes a restart applies. */
    private void confirmRestart(Runnable close) {
        // The pending changes come from SettingsMenu and are listed one per line as "name: value"
        // under "Will change:".
        StringBuilder text = new StringBuilder(
                Tr.t("Restart the game? Progress since your last save is lost."));
        Map<String, String> pending = SettingsMenu.pendingRestarts();
        if (!pending.isEmpty()) {
            text.append("\n\n").append(Tr.t("Will change:"));
            for (Map.Entry<String, String> e : pending.entrySet()) {
                text.append("\n• ").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        // The close runnable runs on Cancel and on dismissal; the pause menu passes null, so
        // cancelling leaves that menu open.
        new Sheet(this, Tr.t("Restart"), text.toString())
                .action(Tr.t("Restart"), null, true, false, this::restartGame)
                .action(Tr.t("Cancel"), null, false, false, close)
                .onCancel(close)
                .show();
    }

    /** Asks before ending the whole program. */
    private void confirmQuit() {
        // Cancel does nothing, leaving the pause menu open; Quit runs quitApp.
        new Sheet(this, Tr.t("Quit"),
                Tr.t("Quit the game? Progress since your last save is lost."))
                .action(Tr.t("Quit"), null, true, false, this::quitApp)
                .action(Tr.t("Cancel"), null, false, false, null)
                .show();
    }

    /** While a session runs, it is prepared for leaving before the restart. */
    void restartGame() {
        // Without a running session the restart goes straight to the launcher.
        if (nativeReady && nativeSessionActive()) nativePrepareToLeave();
        restartForSession();
    }

    /** The game file, release notes, reports, credits and the project page. */
    private void systemRows(SettingsMenu menu) {
        // A non-null difference report marks the game file as changed in the row's value.
        boolean changed = AppFiles.discDifferences(this) != null;
        // Choosing another file asks first, then hands the launcher ACTION_DISC.
        menu.valueRow(Tr.t("Game File"), changed ? Tr.t("RBSJ08, changed") : "RBSJ08",
                Tr.t("Change"), () -> new Sheet(this, Tr.t("Choose another game file?"),
                Tr.t("The game closes without saving; it starts again from the new file."))
                .action(Tr.t("Choose"), null, true, false,
                        () -> toLauncher(LauncherActivity.ACTION_DISC, null))
                .action(Tr.t("Cancel"), null, false, false, null)
                .show());
        menu.actionRow(Tr.t("What's New"), Tr.t("What each version brought."),
                Tr.t("Open"), () -> ReleaseNotes.showAll(this));
        menu.reportRows(true);
        menu.valueRow(Tr.t("Credits"), "dev@porter · art@designer",
                Tr.t("Open"), () -> new Sheet(this, Tr.t("Credits"), null)
                .paragraph(Tr.t("Port by dev@porter, continuing the work of EarlyPorter with the help of WiiCompiled's code."))
                .paragraph(Tr.t("Menu and touch button design, and the Unlock All idea, by art@designer."))
                .paragraph(Tr.t("Based on NSMB-Wii-Multiplayer-Recompilation and WiiCompiled (GPLv3). Renderer techniques studied from Dolphin (GPLv2+)."))
                .note(Tr.t("Touch control icons from game-icons.net by Lorc, Delapouite and contributors (CC BY 3.0)."))
                .action(Tr.t("Close"), null, true, false, null)
                .show());
        // The row shows the address without its scheme; the tap opens the full address in a
        // browser.
        menu.actionRow(Tr.t("Project page on GitHub"),
                "https://project.example/basara-android".replace("https://", ""),
                Tr.t("Open"), () -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://project.example/basara-android")));
                    } catch (ActivityNotFoundException e) { }
                });
    }

    /** Sends the launcher to its updater. */
    private void openUpdater() { toLauncher(LauncherActivity.ACTION_UPDATE, null); }

    private void onAutoUpdateToggled(boolean on) { settings.setAutoUpdate(on); }

    /** Ends the app's tasks and its other processes, then this task. */
    private void quitApp() {
        ActivityManager am = getSystemService(ActivityManager.class);
        if (am != null) {
            // Every task of this app is finished and removed from recents first.
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }
        /* Only other processes of this app, named by the package. */
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                // Only processes of this app's uid whose name equals the package, other than this
                // one, are killed; this process ends through finishAndRemoveTask, which reaches
                // onDestroy while finishing.
                if (p.pid != android.os.Process.myPid()
                        && p.uid == android.os.Process.myUid()
                        && p.processName.equals(getPackageName())) {
                    android.os.Process.killProcess(p.pid);
                }
            }
        }
        finishAndRemoveTask();
    }

    /** Leaves the LAN session and restarts through the launcher. */
    private void leaveSession() {
        nativePrepareToLeave();
        restartForSession();
    }

    /** The phone's user-set name, with the model as the fallback. */
    private String deviceName() {
        // The user-set name from global settings; null or blank falls back to the model, then to
        // "Phone" if the model is null, and the result is trimmed.
        String name = Settings.Global.getString(getContentResolver(), "device_name");
        if (name == null || name.trim().isEmpty()) name = Build.MODEL;
        return name == null ? "Phone" : name.trim();
    }

    /** Hands the restart to the launcher and finishes this activity. */
    void restartForSession() {
        // Posted to the UI thread so the launcher start and finish run there for any caller.
        runOnUiThread(() -> {
            // NEW_TASK with CLEAR_TOP brings the launcher forward with the restart flag and clears
            // activities above it in its task.
            startActivity(new Intent(this, LauncherActivity.class)
                    .putExtra(LauncherActivity.EXTRA_RESTART_GAME, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing leads to onDestroy, which ends this process.
            finish();
        });
    }

    @Override protected void onDestroy() {
        // Released before super.onDestroy, and only if still held.
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        super.onDestroy();
        // A destroy for a configuration change does not finish, so the process is only ended on a
        // real finish.
        if (isFinishing()) {
            /* A finish is an intended end, not a crash; the process ends with it. */
            GpuDrivers.endedOnPurpose(this);
            CrashReport.endedOnPurpose(
                    this, android.os.Process.myPid());
            // Killing the process also ends the native game threads.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    @Override
    public void onTouchInput(int buttons) {
        // The mask is stored so a later motion event sends it again with the new tilt and shake.
        touchButtons = buttons;
        pushInput();
    }

    @Override
    public void onTouchSticks(float leftX, float leftY, float rightX, float rightY) {
        if (!nativeReady) return;
        try {
            nativeSetTouchSticks(leftX, leftY, rightX, rightY);
        } catch (UnsatisfiedLinkError e) {
            // A missing bridge turns native calls off for the rest of the run, including the menu
            // poll and input pushes.
            nativeReady = false;
            Log.e(TAG, "touch input bridge missing from libmain.so", e);
        }
    }

    @Override
    public void onMotion(float tilt, boolean shake) {
        // Stored, then sent together with the last button mask.
        motionTilt = tilt;
        motionShake = shake;
        pushInput();
    }

    private void pushInput() {
        if (!nativeReady) return;
        try {
            // All three values go in one call, so each update carries the latest of the others.
            nativeSetTouchState(touchButtons, motionShake, motionTilt);
        } catch (UnsatisfiedLinkError e) {
            nativeReady = false;
            Log.e(TAG, "touch input bridge missing from libmain.so", e);
        }
    }

    private void applyControlSettings() {
        touch.setControlsVisible(settings.touchControls());
        touch.setHaptics(settings.haptics());
        touch.setTouchCamera(settings.touchCamera());
        // The style is fixed at 0 whatever the settings hold.
        touch.setStyle(0);
        touch.setInvertCamera(settings.invertCamera());
        /* While the layout editor is open, it owns opacity, stick and layout. */
        if (layoutEditor != null && layoutEditor.isOpen()) return;
        // Outside the editor, these three come from the saved settings.
        touch.setOpacity(settings.touchOpacity());
        touch.setFixedStick(settings.fixedStick());
        touch.setLayout(settings.touchLayout());
    }

    /** Hands the current settings to the game. */
    private void applyNativeSettings() {
        if (!nativeReady) return;
        // Display settings and cheats are called directly; each later bridge has its own catch, so
        // a missing one is logged and the next is still tried.
        nativeApplyDisplaySettings(settings.aspectMode(),
                settings.resolutionScale(), settings.showFps(),
                settings.dynamicResolution(), settings.overlayFlags(),
                settings.frameGraph(), settings.thermalControl(),
                settings.textureFilter());
        nativeApplyCheats(settings.cheatMoney(), settings.cheatMoneyAmount(),
                settings.cheatMoneySeq(), settings.cheatInfiniteHp(),
                settings.cheatInfiniteBasara(), settings.cheatUnlockAll());
        try { nativeSetCameraDistance(settings.cameraDistanceFactor()); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "camera distance bridge missing from libmain.so", e); }
        try { nativeSetDisableFog(settings.disableFog()); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "fog bridge missing from libmain.so", e); }
        try { nativeSetReduceEffects(settings.reduceEffects()); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "effects bridge missing from libmain.so", e); }
        try { nativeSetGamepadMap(settings.gamepadMap()); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "gamepad map bridge missing from libmain.so", e); }
        try {
            // The 30 fps lock wins over frameskip: both set gives 2, frameskip alone 1, neither 0.
            nativeApplyLiveSettings(settings.fsr(), settings.fpsLock30()
                    ? 2 : settings.frameskip() ? 1 : 0);
            if (sustainedMode() != appliedSustained) {
                // The assignment stores the new mode while passing it, so the next call sees no
                // change; this sits in the same try, so a missing live bridge skips it and vsync
                // too.
                nativeSetSustained(appliedSustained = sustainedMode());
            }
            nativeSetVSync(settings.vsync());
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "live settings bridge missing from libmain.so", e);
        }
    }

    /** Re-reads the settings and applies them while the game runs. */
    private void applyLiveSettings() {
        // SettingsMenu calls this after each change; the fresh settings object is then pushed to
        // the game, the surface, the window and the touch overlay.
        settings = new AppSettings(this);
        applyNativeSettings();
        applyDisplayResolution();
        getWindow().setSustainedPerformanceMode(sustainedMode());
        applyControlSettings();
        if (motion != null) {
            // Stopping before starting lets new tilt and shake choices take effect.
            motion.stop();
            motion.start(settings.motionTilt(), settings.motionShake());
        }
    }

    static native void nativeSetVSync(boolean vsync);


    static native void nativeSetSustained(boolean sustained);

    static native void nativeSetReduceEffects(boolean reduce);

    /**
     * True in onPause and false in onResume.
     */
    static native void nativeSetBackground(boolean background);

    private void hideSystemBars() {
        SystemBars.hide(getWindow());
    }

    /** Opens the pause menu; while the layout editor is open, saves the layout instead. */
    @Override
    public void onMenu() {
        // While the editor is open, the menu key or back saves the layout instead of opening the
        // menu.
        if (layoutEditor != null && layoutEditor.isOpen()) {
            layoutEditor.save();
            return;
        }
        // Held buttons are released before the game pauses, so none stays pressed under the menu.
        touch.release();
        // The Leave LAN button depends on whether a session was running when the menu opened; it
        // is not rechecked.
        boolean sessionRunning = nativeReady && nativeSessionActive();
        menuOpen = true;
        setMenuPause(true);
        new PauseMenu(sessionRunning).show();
    }

    /** A library without the bridge only logs it; the menu still opens. */
    private void setMenuPause(boolean paused) {
        if (!nativeReady) return;
        try {
            nativeSetMenuPause(paused);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "menu pause bridge missing from libmain.so", e);
        }
    }

    private void resumeFromMenu() {
        // Clears menuOpen so a later onResume no longer re-pauses the game.
        menuOpen = false;
        setMenuPause(false);
    }

    private View line() {
        View line = new View(this);
        line.setBackgroundColor(Ui.EDGE);
        return line;
    }

    private int dp(int value) {
        return Ui.dp(this, value);
    }

    /** The in-game settings dialog with its section tabs and action buttons. */
    private final class PauseMenu {
        /**
         * Fills the row area with one section at a time and reports changes through its callbacks.
         */
        private final SettingsMenu menu;
        /**
         * The section ids shown as tabs, in this order.
         */
        private final int[] sections = SettingsMenu.gameSections();

        private final LinearLayout tabs;

        private final ScrollView rowsScroll;

        private TextView note;

        private TextView restartButton;

        private Drawable restartLook;

        private ColorStateList restartText;

        private final Dialog dialog;

        /**
         * Builds a panel with a title bar over a body of tabs, scrolling rows and a bottom row of
         * note and action buttons, centered on a dimmed backdrop inside a full-screen dialog.
         */
        PauseMenu(boolean sessionRunning) {
            LinearLayout panel = new LinearLayout(GameActivity.this);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackground(Ui.box(GameActivity.this, 0xf00f0f0f, Ui.EDGE, 0));
            panel.setPadding(1, 1, 1, 1);

            panel.addView(Ui.titleBar(GameActivity.this,
                    Tr.t("Settings"),
                    "port by dev@porter · designed by art@designer"),
                    Ui.matchWidth(0));

            LinearLayout body = new LinearLayout(GameActivity.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(10), dp(6), dp(10), dp(8));
            // Zero height with weight 1 lets the body take all height left under the title bar.
            panel.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            tabs = new LinearLayout(GameActivity.this);
            body.addView(tabs, Ui.matchWidth(0));

            body.addView(Ui.line(GameActivity.this));

            /* Only the rows scroll, so the buttons below always stay in view. */
            LinearLayout rowsBox = new LinearLayout(GameActivity.this);
            rowsBox.setOrientation(LinearLayout.VERTICAL);
            rowsScroll = new ScrollView(GameActivity.this);
            rowsScroll.setScrollbarFadingEnabled(false);
            rowsScroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            rowsScroll.setPadding(0, 0, dp(8), 0);
            rowsScroll.addView(rowsBox);
            // The rows take the body's leftover height, so the button row below keeps its size.
            body.addView(rowsScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            body.addView(Ui.line(GameActivity.this));

            LinearLayout buttons = new LinearLayout(GameActivity.this);
            buttons.setGravity(Gravity.CENTER_VERTICAL);
            note = Ui.text(GameActivity.this, "", 11, 0xff807f80);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            buttons.addView(note, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Layout closes the dialog, which resumes the game, and startLayoutEdit then pauses it
            // again for the editor.
            buttons.addView(action(Tr.t("Layout"), false,
                    v -> {
                        close();
                        startLayoutEdit();
                    }), actionParams());
            /* Restart's look is kept so it can be restored when nothing waits for it. */
            restartButton = action(Tr.t("Restart"), false,
                    v -> confirmRestart(null));
            // The default background and text colors are saved before showPending can replace
            // them.
            restartLook = restartButton.getBackground();
            restartText = restartButton.getTextColors();
            buttons.addView(restartButton, actionParams());
            // Leave LAN closes the menu before leaving, so the resume runs first.
            if (sessionRunning) {
                buttons.addView(action(Tr.t("Leave LAN"), false, v -> {
                    close();
                    leaveSession();
                }), actionParams());
            }
            buttons.addView(action(Tr.t("Quit"), false,
                    v -> confirmQuit()), actionParams());
            buttons.addView(action(Tr.t("Resume"), true, v -> close()), actionParams());
            body.addView(buttons, Ui.matchWidth(dp(2)));

            // Rows go into rowsBox; each change calls applyLiveSettings on the activity.
            menu = new SettingsMenu(GameActivity.this, rowsBox, true, GameActivity.this::applyLiveSettings);
            menu.pendingChanged = this::showPending;
            // Called once here so the note and button match the pending restarts when the menu
            // opens.
            showPending();
            menu.systemRows = GameActivity.this::systemRows;
            /* A new language rebuilds the menu on the same section. */
            menu.languageChanged = () -> tabs.post(() -> {
                int at = menu.section();
                PauseMenu.this.dialog.dismiss();
                PauseMenu again = new PauseMenu(sessionRunning);
                again.select(at);
                again.show();
            });
            FrameLayout backdrop = new FrameLayout(GameActivity.this);
            backdrop.setBackgroundColor(Color.argb(166, 0, 0, 0));
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The panel is 84% of the screen width capped at 800 dp, e.g. 2400 px at density 3
            // gives min(2400, 2016) = 2016 px, and 90% of the height.
            int width = Math.min(dp(800), Math.round(metrics.widthPixels * 0.84f));
            int height = Math.round(metrics.heightPixels * 0.9f);
            backdrop.addView(panel, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            // A tap on the dimmed area closes the menu; the panel is clickable so taps inside it
            // do not reach the backdrop.
            backdrop.setOnClickListener(v -> close());
            panel.setClickable(true);

            dialog = new Dialog(GameActivity.this,
                    android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            dialog.setContentView(backdrop);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the backdrop's dim show over the game.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // The dialog has its own window, so its bars are hidden separately from the
            // activity's.
            dialog.setOnShowListener(d -> SystemBars.hide(window));
            // A cancel, such as back while the dialog has focus, resumes the game; close() resumes
            // itself after dismissing.
            dialog.setOnCancelListener(d -> resumeFromMenu());
            // Every dismissal hides the activity's bars again.
            dialog.setOnDismissListener(d -> hideSystemBars());

            // The first section is selected; a language rebuild then selects the saved one.
            select(0);
        }

        /** Shows whether changes wait for a restart, and highlights Restart if so. */
        private void showPending() {
            // Returns early if the note or the restart button is not built yet.
            if (note == null || restartButton == null) return;
            Map<String, String> pending = SettingsMenu.pendingRestarts();
            // With nothing pending, the note returns to its hint and Restart gets back its saved
            // look.
            if (pending.isEmpty()) {
                note.setText(Tr.t("Changes are saved as you make them. \u27f3 Restart = applies after Restart."));
                note.setTextColor(0xff807f80);
                note.setBackground(null);
                note.setPadding(0, 0, 0, 0);
                restartButton.setBackground(restartLook);
                restartButton.setTextColor(restartText);
                return;
            }
            // One change uses the singular text; three, for example, give the marker followed by
            // "3 changes waiting for Restart".
            note.setText("\u27f3 " + (pending.size() == 1 ? Tr.t("1 change waiting for Restart")
                    : pending.size() + Tr.t(" changes waiting for Restart")));
            note.setTextColor(0xfff5b942);
            note.setBackground(Ui.box(GameActivity.this, 0x24f5b942, 0xfff5b942, 0));
            note.setPadding(dp(6), dp(2), dp(6), dp(2));
            // With changes pending, Restart is filled in the note's accent color with dark text.
            restartButton.setBackground(Ui.box(GameActivity.this, 0xfff5b942, 0xfff5b942, 0));
            restartButton.setTextColor(0xff1b1300);
        }

        void show() {
            dialog.show();
        }

        private void close() {
            // Unlike the language rebuild, closing also resumes the game.
            dialog.dismiss();
            resumeFromMenu();
        }

        private TextView action(String text, boolean primary,
                View.OnClickListener click) {
            // Upper-casing with the root locale keeps the label independent of the device
            // language's casing rules; the content description keeps the original text.
            TextView button = Ui.chip(GameActivity.this, text.toUpperCase(Locale.ROOT), primary, true, click);
            button.setPadding(dp(8), 0, dp(8), 0);
            button.setMinWidth(dp(78));
            button.setContentDescription(text);
            return button;
        }

        private LinearLayout.LayoutParams actionParams() {
            // Each action button is 30 dp tall with a 4 dp gap on its left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(30));
            params.leftMargin = dp(4);
            return params;
        }

        private void select(int section) {
            // The rows show the chosen section and scroll back to the top.
            menu.show(section);
            rowsScroll.scrollTo(0, 0);
            // Tabs are rebuilt on every selection so the chosen one is drawn as selected; disabled
            // sections get a chip that is not enabled.
            tabs.removeAllViews();
            for (int tab : sections) {
                TextView button = Ui.chip(GameActivity.this, SettingsMenu.name(tab).toUpperCase(Locale.ROOT), tab == section,
                        !SettingsMenu.disabled(tab),
                        v -> select(tab));
                button.setPadding(dp(2), 0, dp(2), 0);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                /* Shrinks a tab name that does not fit, down to 7 sp. */
                button.post(() -> {
                    int available = button.getWidth() - button.getPaddingLeft() - button.getPaddingRight();
                    float tabSize = 11f;
                    while (tabSize > 7f
                            && button.getPaint().measureText(button.getText().toString()) > available) {
                        tabSize -= 0.5f;
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabSize);
                    }
                });
                // Equal weights share the row's width among the tabs.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(28), 1);
                // The 2 dp gap goes between tabs, not before the first one.
                if (tabs.getChildCount() > 0) params.leftMargin = dp(2);
                tabs.addView(button, params);
            }
        }
    }
}
