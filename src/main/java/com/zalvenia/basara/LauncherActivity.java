/*
 * Runs the launcher screen that takes the app from a cold start into the game activity. onCreate
 * builds the page and restores what it was waiting for. It then hands a request from the game to
 * handleIntent, or posts next(), which walks the beta-ended, required-update, file-access,
 * update-check, release-notes, disc and warning steps in order and is re-entered by each sheet or
 * callback that finishes a step. Boolean fields (checked, notesDone, warned, launched, importing,
 * updating) record the steps already passed, and refresh() redraws the status line and the single
 * button from them. Disc loading runs on worker threads that post their results back through the
 * main-thread handler.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lorvolin.port135570.Entry;

public final class LauncherActivity extends Activity {
    /**
     * Package-visible ARGB colours; the top byte 0xff makes each one fully opaque.
     */
    static final int ACCENT = 0xff3369ad;
    static final int RED = 0xffff6b6b;
    static final int BACKGROUND = 0xff0f0f0f;
    static final int FAINT = 0xff808080;
    static final int GREEN = 0xff6cc070;
    static final int MUTED = 0xffc8c8c8;
    static final int RAISED = 0xff1f3b5e;
    static final int SURFACE = 0xff1d2f48;
    static final Typeface MEDIUM = Ui.MEDIUM;
    /**
     * Base of the page that the beta-ended sheet opens, with /releases/latest appended there.
     */
    static final String PROJECT_URL = "https://code.example/launcher-project";

    /**
     * Boolean extra; when true, handleIntent marks every startup step done and reopens the game
     * after a short delay.
     */
    static final String EXTRA_RESTART_GAME = "restartGame";
    /** intent.getStringExtra(EXTRA_ACTION) == ACTION_DISC selects a new game. */
    static final String EXTRA_ACTION = "action";
    static final String ACTION_DISC = "disc";
    /**
     * Read as a plain filesystem path and wrapped in a File before it is handed to SaveData.
     */
    static final String EXTRA_FILE = "file";
    /** intent.getStringExtra(EXTRA_ACTION) == ACTION_IMPORT_SAVE imports the save in
     *  EXTRA_FILE; without a file the last import is undone. */
    static final String ACTION_IMPORT_SAVE = "importSave";

    /**
     * Request code for the system document picker; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int REQUEST_DISC = 1;
    /**
     * Bundle keys for the fields that must survive the activity being recreated while the user is
     * away in a system screen.
     */
    private static final String STATE_WAITING_UPDATE = "waiting_update";
    private static final String STATE_WAITING_FILE_ACCESS = "waiting_file_access";
    private static final String STATE_WAITING_PLAY_ACCESS = "waiting_play_access";
    /**
     * Held by the class rather than an instance, so the static installEnded() can reach the sheet
     * and continuation that downloadRelease left behind.
     */
    private static Sheet installing;
    private static Runnable afterInstall;
    /** How long the startup update check may take before it is given up on. */
    private static final int UPDATE_WAIT_MS = 5000;

    /**
     * Main-looper handler: worker threads post their results through it, and the first next() is
     * deferred with it until the page is drawn.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AppSettings settings;
    private LinearLayout primary;
    private TextView primaryLabel;
    private TextView status;

    /**
     * Step flags read by next() and refresh(): importing while a disc load runs, updating while a
     * check is pending, checked, notesDone and warned once each step is passed, launched once the
     * game start is underway.
     */
    private boolean importing;
    private boolean updating;
    private boolean checked;
    private boolean notesDone;
    private boolean warned;
    private boolean launched;
    /**
     * Set before leaving for the system access screens; onResume or onRequestPermissionsResult
     * clears them and resumes, file access by opening the browser and play access by re-entering
     * next().
     */
    private boolean waitingFileAccess;
    private boolean waitingPlayAccess;
    private boolean betaEndedShowing;
    /**
     * Pid of a game process this activity killed; gameProcess() skips it, so that process isn't
     * handled a second time if it is still listed.
     */
    private int endedGame;
    /**
     * Continuation run by finishCheck(); it is cleared there before it runs.
     */
    private Runnable afterCheck;

    /** A release that must be installed before the game may start. */
    private Updater.Release requiredUpdate;
    /**
     * The non-dismissable access sheet while it is up; next() checks it so a second one isn't
     * stacked on top.
     */
    private Sheet accessSheet;
    /** What to install once the user has allowed installing; kept across the trip to
     *  the system's "install apps" switch. */
    private Updater.Release waitingUpdate;
    /**
     * Action value that runs an update check and then launches the game directly.
     */
    static final String ACTION_UPDATE = "update";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Entry.show(this);
        Intent launch = getIntent();
        // ACTION_DISC is not among these extras, so a disc change keeps the default orientation.
        if (launch != null && (launch.getBooleanExtra(EXTRA_RESTART_GAME, false)
                || ACTION_UPDATE.equals(launch.getStringExtra(EXTRA_ACTION))
                || ACTION_IMPORT_SAVE.equals(launch.getStringExtra(EXTRA_ACTION)))) {
            // Coming from the game: stay in landscape like it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        CrashReport.installLauncherHandler(this);
        settings = new AppSettings(this);
        Tr.init(this);
        if (DeviceProfile.applyOnce(this, settings))
            Toast.makeText(this, Tr.t("This phone now uses the Low-End preset: steadier, a bit blurrier. "
                    + "Undo it in the game's menu: Performance > Preset."), Toast.LENGTH_LONG).show();
        // The page is built before any step runs, so refresh(), called by handleIntent and next(),
        // finds status and primary already set.
        setContentView(page());
        if (state != null) {
            // getBundle returns null when onSaveInstanceState stored no release; the two flags
            // default to false.
            waitingUpdate = Updater.Release.from(state.getBundle(STATE_WAITING_UPDATE));
            waitingFileAccess = state.getBoolean(STATE_WAITING_FILE_ACCESS, false);
            waitingPlayAccess = state.getBoolean(STATE_WAITING_PLAY_ACCESS, false);
        }

        // Without a special request, carry on once the page is drawn.
        if (!handleIntent(getIntent())) main.post(this::next);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent keeps getIntent() current. Unlike onCreate, nothing posts next() here when the
        // intent asks for nothing, so the launcher stays where it is.
        handleIntent(intent);
    }

    /** Starts what the intent asks for; true if it asked for anything. */
    private boolean handleIntent(Intent launch) {
        // A null intent counts as no request, so onCreate goes on with next().
        if (launch == null) return false;
        // Restart: every startup step is marked done and launched is set, so any pending next()
        // returns at once. The game opens after 700 ms without passing through launch().
        if (launch.getBooleanExtra(EXTRA_RESTART_GAME, false)) {
            // Removed so that later reads of this same intent object don't repeat the request.
            launch.removeExtra(EXTRA_RESTART_GAME);
            warned = true;
            notesDone = true;
            checked = true;
            launched = true;
            showState(Tr.t("Restarting the game…"));
            main.postDelayed(this::openGame, 700);
            return true;
        }
        String action = launch.getStringExtra(EXTRA_ACTION);
        // The normal launcher start carries no action and falls through to next() in onCreate.
        if (action == null) return false;
        launch.removeExtra(EXTRA_ACTION);
        // Any action skips the update check and the release notes; launched is cleared so the
        // button may show again.
        notesDone = true;
        checked = true;
        launched = false;
        if (ACTION_DISC.equals(action)) {
            warned = true; // the game was warned already; a file that loads is checked again
            // The running game is killed first because the disc under it is about to change;
            // refresh() then brings the button back before the picker opens.
            endGame();
            refresh();
            pickDisc();
            return true;
        }
        if (ACTION_IMPORT_SAVE.equals(action)) {
            warned = true;
            String path = launch.getStringExtra(EXTRA_FILE);
            // returnAfter ends the import by clearing launched, which makes refresh() show the
            // button again.
            Runnable returnAfter = () -> { launched = false; refresh(); };
            launched = true; // keep refresh() from showing Play while importing
            refresh();
            // endGame and returnAfter are handed to SaveData, which decides when each of them
            // runs.
            if (path != null) SaveData.importFile(this, new File(path), this::endGame, returnAfter);
            else SaveData.undoLastImport(this, this::endGame, returnAfter);
            return true;
        }
        if (ACTION_UPDATE.equals(action)) {
            warned = true;
            refresh();
            // afterCheck is launch rather than next, so once the check hands on, the game starts
            // without the disc and warning steps.
            afterCheck = this::launch;
            checkForUpdates(false);
            return true;
        }
        // An unknown action still counts as handled, so onCreate posts no next() and only the
        // flags reset above take effect.
        return true;
    }

    private void next() {
        // Many callbacks re-enter next(); this guard makes them do nothing once the game start is
        // underway or the activity is closing.
        if (launched || isFinishing()) return;
        refresh();
        // An ended Beta never plays again.
        if (settings.betaEnded() != null) {
            showBetaEnded();
            return;
        }
        // A required update re-shows its sheet on every pass, which blocks every later step.
        if (requiredUpdate != null) {
            requireUpdate(requiredUpdate);
            return;
        }
        // Without all-files access nothing else proceeds. No sheet is added if one is up or the
        // user is already in settings; onResume calls next() again on the way back.
        if (!AppFiles.hasFileAccess(this)) {
            if (accessSheet == null && !waitingPlayAccess) requireAccess();
            return;
        }
        // The update check runs once per activity instance; afterCheck marks it done and
        // re-enters. checkForUpdates hands on at once through finishCheck(), so checked is already
        // true when the timeout below fires, and the timeout then does nothing.
        if (!checked) {
            // A check already in flight will come back here through its own afterCheck.
            if (updating) return;
            afterCheck = () -> {
                checked = true;
                next();
            };
            checkForUpdates(true);
            // A check that doesn't answer in time is given up on.
            main.postDelayed(() -> {
                if (!checked && updating) finishCheck();
            }, UPDATE_WAIT_MS);
            return;
        }
        // notesDone is set before the notes are shown, so the re-entry from their callback skips
        // this step; when showIfNew returns false the pass continues below in the same call.
        if (!notesDone) {
            notesDone = true;
            if (ReleaseNotes.showIfNew(this, settings, this::next)) return;
        }
        // While a disc load runs, the load's own completion calls next() again.
        if (importing) return;
        // No playable game: the picker opens, and a successful load resets warned and calls next()
        // again.
        if (!AppFiles.gameReady(this)) {
            pickDisc();
        } else if (!warned) {
            // warned is set before any sheet is shown, so a later pass through next() skips both
            // warnings and launches.
            warned = true;
            // The warnings are shown one after the other.
            Runnable warnGpu = () -> { if (!warnOldGpu(this::launch)) launch(); };
            // Chain: the disc sheet's Play Anyway runs warnGpu, whose sheet's Play Anyway runs
            // launch. Each warn method returns false when it shows nothing, and the next step runs
            // directly. Example: a matching disc on a listed GPU gives warnChangedDisc false, so
            // warnGpu runs; warnOldGpu returns true, and launch waits for that sheet.
            if (!warnChangedDisc(warnGpu)) warnGpu.run();
        } else {
            launch();
        }
    }

    /**
     * Guards against a double start when two sheets or callbacks both reach here.
     */
    private void launch() {
        if (launched) return;
        launched = true;
        showState(Tr.t("Starting…"));
        openGame();
    }

    private void openGame() {
        // REORDER_TO_FRONT brings an existing game activity forward instead of stacking a new one;
        // the launcher then finishes, and overridePendingTransition(0, 0) drops the switch
        // animation.
        startActivity(new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Builds the single centred column: title, version, status line and the primary button.
     */
    private View page() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(BACKGROUND);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView title = text("Sengoku BASARA 2 Heroes", 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        page.addView(title, matchWidth(0));

        // versionText() gives an empty string when the package lookup fails.
        TextView version = text(Tr.t("Basara ") + versionText(), 13);
        version.setTextColor(FAINT);
        page.addView(version, matchWidth(dp(4)));

        // Starts empty; refresh() fills it from the current state.
        status = text("", 14);
        status.setTextColor(MUTED);
        page.addView(status, matchWidth(dp(22)));

        // The click goes through onPrimary, which decides between play and choose from the files
        // at click time rather than from the label.
        primary = Ui.button(this, R.drawable.ic_folder, Tr.t("Choose Game File"),
                1, b -> onPrimary());
        // Fixed 260dp width, so the button keeps one size whatever its label.
        LinearLayout.LayoutParams tall = new LinearLayout.LayoutParams(dp(260),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tall.topMargin = dp(16);
        page.addView(primary, tall);
        // Only the label changes between "play" and "choose".
        primaryLabel = findLabel(primary);
        // Hidden until refresh() decides.
        primary.setVisibility(View.GONE);

        // Keep the page's margins clear of the system bars.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            // The padding is rebuilt from the bar insets plus 24dp on every call rather than added
            // to the current padding, so repeated inset passes don't pile up.
            Insets bars = SystemBars.bars(insets, true);
            view.setPadding(bars.left + dp(24), bars.top + dp(24), bars.right + dp(24), bars.bottom + dp(24));
            return SystemBars.consumed(insets);
        });
        return page;
    }

    /**
     * Scans from the end and returns the last TextView child of the button, or null if it has
     * none; refresh() checks for null before setting the label.
     */
    private static TextView findLabel(LinearLayout button) {
        for (int i = button.getChildCount() - 1; i >= 0; i--)
            if (button.getChildAt(i) instanceof TextView) return (TextView) button.getChildAt(i);
        return null;
    }

    /**
     * Ignored during a load. With a ready game the tap counts as going past the warnings and
     * clears launched so next() can start the game; otherwise it opens the picker.
     */
    private void onPrimary() {
        if (importing) return;
        if (AppFiles.gameReady(this)) {
            warned = true;
            launched = false;
            next();
        } else {
            pickDisc();
        }
    }

    /**
     * status is null only before page() has run.
     */
    private void showState(String text) {
        if (status != null) status.setText(text);
    }

    private void refresh() {
        // Guards calls made before page() has built the views; primary is set in the same method,
        // so it exists for the code below.
        if (status == null) return;

        // gameProblem is asked only when data is present, and ready needs both present data and no
        // problem.
        boolean present = AppFiles.hasGameData(this);
        String problem = present ? AppFiles.gameProblem(this) : null;
        boolean ready = present && problem == null;

        // The status text follows a fixed priority: importing, no data, a problem with the data, a
        // check in progress, then ready.
        if (importing) {
            showState(Tr.t("Loading your game…"));
        } else if (!present) {
            showState(Tr.t("Choose your own ISO or RVZ of the game (Japan, RBSJ08). "
                    + "Unpack it once (about 4 GB), or play it straight from the file; "
                    + "afterwards the app goes straight into the game."));
        } else if (problem != null) {
            showState(Tr.t("The game can't be played. ") + problem);
        } else if (updating) {
            showState(Tr.t("Checking for updates…"));
        } else {
            showState("RBSJ08 • " + Tr.t("Ready to play"));
        }

        // The button stays hidden while something else is going on or the game is
        // about to start on its own.
        boolean waiting = importing || updating || launched
                || (ready && !warned);
        // ready && !warned hides Play while next() is about to walk the warnings and start the
        // game by itself. Example: importing, updating and launched all false, ready true, warned
        // false gives waiting true, so the button is hidden.
        primary.setVisibility(waiting ? View.GONE : View.VISIBLE);
        // The label is set even while the button is hidden, so it is already right when refresh()
        // shows it.
        if (primaryLabel != null)
            primaryLabel.setText(Tr.t(ready ? "Play" : "Choose Game File"));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the pending trips to system screens are saved; the step flags start over in a new
        // instance, so the startup steps run again there.
        if (waitingUpdate != null) state.putBundle(STATE_WAITING_UPDATE, waitingUpdate.toBundle());
        state.putBoolean(STATE_WAITING_FILE_ACCESS, waitingFileAccess);
        state.putBoolean(STATE_WAITING_PLAY_ACCESS, waitingPlayAccess);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; betaEndedShowing inside keeps it to a single sheet.
        showBetaEnded();
        DevTools.checkExpired(this);
        String ended = CrashReport.checkLastGameExit(this);
        if (ended != null) {
            Toast.makeText(this, "The game closed unexpectedly: " + ended, Toast.LENGTH_LONG).show();
        }
        // Reports about the last start, only while the game isn't running.
        if (gameProcess() == 0) {
            String safe = GpuDrivers.checkLastStart(this, new AppSettings(this));
            if (safe != null) {
                Toast.makeText(this, safe, Toast.LENGTH_LONG).show();
            }
            String lost = GpuDrivers.checkGpuLost(this, new AppSettings(this));
            if (lost != null) Toast.makeText(this, lost, Toast.LENGTH_LONG).show();
        }
        // Returning from the system's "install apps" screen.
        if (waitingUpdate != null && Updater.canInstall(this)) {
            Updater.Release release = waitingUpdate;
            waitingUpdate = null;
            startUpdate(release);
        }
        // Returning from All files access settings: the file browser opens by itself.
        if (waitingFileAccess) {
            // Cleared whether or not access was granted, so a refusal returns to the page without
            // the browser or another trip to settings.
            waitingFileAccess = false;
            if (AppFiles.hasFileAccess(this)) browseDisc();
        }
        // Returning from All files access settings: carry on into the game.
        if (waitingPlayAccess) {
            // next() shows the access sheet again if access is still missing.
            waitingPlayAccess = false;
            next();
        }
    }

    /** The game process's pid, or 0 if it isn't up. A game process whose task is
     *  gone is ended here. */
    private int gameProcess() {
        // Looks for the app's process named with the ':game' suffix, skipping a pid killed before.
        // If no task of the app still holds GameActivity, the process is reported as ended on
        // purpose, killed, and 0 is returned as if nothing ran.
        ActivityManager am = getSystemService(ActivityManager.class);
        // A missing ActivityManager or process list counts as no game running.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            String name = getPackageName() + ":game";
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (!name.equals(p.processName) || p.pid == endedGame) continue;
                if (gameTaskAlive(am)) return p.pid;
                // The game's task was closed but its process lingers.
                GpuDrivers.endedOnPurpose(this);
                // Both reports are made before the kill, the same order endGame uses.
                CrashReport.endedOnPurpose(this, p.pid);
                android.os.Process.killProcess(p.pid);
                endedGame = p.pid;
                return 0;
            }
        }
        return 0;
    }

    /** True while one of the app's tasks still holds the game. */
    private boolean gameTaskAlive(ActivityManager am) {
        // A task counts as holding the game if it has more than one activity, or GameActivity at
        // its base or top.
        String game = GameActivity.class.getName();
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null) continue;
                if (info.numActivities > 1
                        || info.baseActivity != null && game.equals(info.baseActivity.getClassName())
                        || info.topActivity != null && game.equals(info.topActivity.getClassName()))
                    return true;
            } catch (IllegalArgumentException dropped) {
                // The task is gone; skip it.
            }
        }
        return false;
    }

    /** Ends a running game process on purpose, so it isn't reported as a crash. */
    void endGame() {
        // Goes through gameProcess(), which already kills a lingering process and returns 0 for
        // it; only a live game reaches the kill here, with the same report order.
        int pid = gameProcess();
        if (pid != 0) {
            GpuDrivers.endedOnPurpose(this);
            CrashReport.endedOnPurpose(this, pid);
            android.os.Process.killProcess(pid);
            endedGame = pid;
        }
    }

    /** Asks once per file before starting a game file that differs from the
     *  original disc. */
    private boolean warnChangedDisc(Runnable onProceed) {
        // Returns false, letting the caller go on, when the archives match or this file's
        // signature was already warned about. Otherwise the signature is recorded before the sheet
        // shows, so closing the sheet without a choice still counts as asked.
        String mismatch = AppFiles.discDifferences(this);
        if (mismatch == null) return false;
        // Only the latest signature is kept, so alternating between two changed files warns again
        // each time.
        SharedPreferences prefs = getSharedPreferences("disc_check", MODE_PRIVATE);
        String signature = AppFiles.discSignature(this);
        if (signature.equals(prefs.getString("warned", null))) return false; // asked once per file
        prefs.edit().putString("warned", signature).apply();
        new Sheet(this, Tr.t("This isn't the original disc"),
                Tr.t("The game file's archives differ from the original RBSJ08 disc, so the game may stop after the first screen or crash later. A dump of your own disc avoids this.")
                        + "\n\n" + mismatch).action(Tr.t("Play Anyway"), null, true, false, onProceed)
                .action(Tr.t("Choose Another File"), null, false, false, this::pickDisc)
                .onCancel(this::refresh)
                .show();
        // Brings the button back behind the sheet, since next() has already set warned.
        refresh();
        return true;
    }

    /** Asks once per GPU before starting on an old Adreno 5xx. */
    private boolean warnOldGpu(Runnable onProceed) {
        // Same once-only rule as warnChangedDisc, keyed by the GPU name; Cancel and dismissal only
        // refresh, leaving the button for a later tap.
        String gpu = settings.gpuName();
        if (!DeviceProfile.oldAdreno5(gpu)) return false;
        SharedPreferences prefs = getSharedPreferences("gpu_check", MODE_PRIVATE);
        if (gpu.equals(prefs.getString("warned", null))) return false; // asked once per GPU
        prefs.edit().putString("warned", gpu).apply();
        new Sheet(this, Tr.t("This GPU isn't supported"),
                gpu + Tr.t(" on Android 10 has a Vulkan driver that stops the game on its first screens. "
                + "The game tries OpenGL ES instead, which may be slower or still close."))
                .action(Tr.t("Play Anyway"), null, true, false, onProceed)
                .action(Tr.t("Cancel"), null, false, false, this::refresh)
                .onCancel(this::refresh)
                .show();
        return true;
    }

    /** Asks for all-files access before the game may start; the sheet can't be
     *  dismissed. */
    private void requireAccess() {
        // Any earlier access sheet is dismissed first, so only one exists at a time.
        if (accessSheet != null) accessSheet.dismiss();
        accessSheet = new Sheet(this, Tr.t("Allow file access first"),
                Tr.t("The game writes its log to the ") + "Basara2Heroes"
                        + Tr.t(" folder on your phone's storage, so problems can be reported."))
                .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
                .step("2", Tr.t("Come back"), Tr.t("The game starts by itself."))
                .cancelable(false);
        // The sheet field is cleared and waitingPlayAccess set before leaving, so onResume or
        // onRequestPermissionsResult re-enters next().
        accessSheet.action(Tr.t("Open Settings"), null, true, false, () -> {
            accessSheet = null;
            waitingPlayAccess = true;
            // Before Android 11 there is no all-files settings screen; the legacy request is used
            // instead, and its answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AppFiles.requestLegacyFileAccess(this);
                return;
            }
            try {
                // The per-app settings page is tried first, then the general list; if even that is
                // missing, a toast gives the path to follow by hand.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Cleared here, so coming back from the general list doesn't itself re-enter
                // next(); the access sheet is gone, and next() runs again only from a later pass.
                waitingPlayAccess = false;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException stillOnly) {
                    Toast.makeText(this, Tr.t("Open Settings > Apps > special access > All files access"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // The storage question was answered before Android 11.
        if (waitingPlayAccess) {
            waitingPlayAccess = false;
            next();
        } else if (waitingFileAccess && AppFiles.hasFileAccess(this)) {
            waitingFileAccess = false;
            browseDisc();
        }
    }

    /**
     * Single-button sheet; onClose, when given, is attached as its dismiss callback.
     */
    private void message(String title, String body, Runnable onClose) {
        Sheet sheet = new Sheet(this, title, body)
                .action(Tr.t("OK"), null, true, false, null);
        if (onClose != null) sheet.onDismiss(onClose);
        sheet.show();
    }

    /**
     * Horizontal bar on a 0..1000 scale, so progress moves in tenths of a percent; callers start
     * it as indeterminate.
     */
    private ProgressBar progressBar() {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF3D85E0));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(SURFACE));
        bar.setIndeterminateTintList(ColorStateList.valueOf(0xFF3D85E0));
        bar.setMax(1000);
        return bar;
    }

    /**
     * Stacks the bar and its left-aligned text with 4dp and 6dp top margins.
     */
    private LinearLayout progressBox(ProgressBar bar, TextView progress) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(bar, Ui.matchWidth(dp(4)));
        progress.setGravity(Gravity.START);
        progress.setTextColor(MUTED);
        column.addView(progress, Ui.matchWidth(dp(6)));
        return column;
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) SystemBars.show(getWindow());
    }

    // --- file import ----------------------------------------------------------------

    private void pickDisc() {
        // Without file access, offers settings, the system picker (which needs no permission) or
        // cancel; with access it goes straight to the app's own browser.
        refresh();
        if (!AppFiles.hasFileAccess(this)) {
            new Sheet(this, Tr.t("Allow file access"),
                    Tr.t("To list the folders on this phone and find your ISO or RVZ."))
                    .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
                    .step("2", Tr.t("Come back"), Tr.t("The file browser opens by itself."))
                    .action(Tr.t("Open Settings"), null, true, false, () -> {
                        // Set before leaving, so onResume opens the browser on the way back.
                        waitingFileAccess = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            AppFiles.requestLegacyFileAccess(this);
                            return;
                        }
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // If the settings screen is missing, the system picker is used
                            // instead.
                            waitingFileAccess = false;
                            pickWithSystem();
                        }
                    })
                    .action(Tr.t("Use System Picker"), Tr.t("The phone's own file picker, without the permission"),
                            false, false, this::pickWithSystem)
                    .action(Tr.t("Cancel"), null, false, false, null)
                    .show();
            return;
        }
        browseDisc();
    }

    /** Shows the app's own file browser, starting in Downloads. */
    private void browseDisc() {
        // The chosen File becomes a file: Uri, so both pickers feed chooseHow in the same way.
        FileBrowser.show(this, FileBrowser.downloads(), file -> chooseHow(Uri.fromFile(file)));
    }

    private void pickWithSystem() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        // Start in Downloads.
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download"));
        pick.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(pick, REQUEST_DISC);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick under REQUEST_DISC that carries a Uri goes on; a cancelled picker
        // changes nothing.
        if (request != REQUEST_DISC || result != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        chooseHow(uri);
    }

    private void chooseHow(Uri disc) {
        // Used only to add to the Read from File text the note that the unpacked copy will be
        // deleted.
        boolean alreadyPlaying = AppFiles.isGameRoot(AppFiles.gameDir(this));
        new Sheet(this, Tr.t("How to load the game"),
                Tr.t("Both play the same game, and your saves stay."))
                .action(Tr.t("Extract"), Tr.t("Unpacks the game once, about 4 GB. The fastest loading."),
                        true, false, () -> loadGame(disc))
                .action(Tr.t("Read from File"), alreadyPlaying
                        ? Tr.t("Plays straight from the ISO or RVZ, which must stay where it is. "
                                + "Needs no space; the unpacked copy (4 GB) is deleted.")
                        : Tr.t("Plays straight from the ISO or RVZ, which must stay where it is. Needs no space."),
                        false, false, () -> readInPlace(disc))
                .action(Tr.t("Cancel"), null, false, false, this::refresh)
                .onCancel(this::refresh)
                .show();
    }

    private void readInPlace(Uri disc) {
        // Stops the game, shows a non-dismissable sheet with an indeterminate bar, and sets
        // importing so next() and the button wait.
        endGame();
        ProgressBar bar = progressBar();
        bar.setIndeterminate(true);
        Sheet sheet = new Sheet(this, Tr.t("Loading your game"),
                Tr.t("Looking at the game file…"))
                .view(progressBox(bar, text("", 14)))
                .cancelable(false);
        sheet.show();
        importing = true;
        refresh();

        // useInPlace runs off the main thread; any exception becomes the message shown, falling
        // back to toString() when the exception has no message.
        new Thread(() -> {
            String problem;
            try {
                problem = useInPlace(disc);
            } catch (Exception e) {
                String m = e.getMessage();
                problem = m != null ? m : e.toString();
            }
            String finalProblem = problem;
            // Back on the main thread the flags are cleared before refresh(); on success warned
            // and launched are reset so next() runs the warnings for the new file and starts the
            // game.
            main.post(() -> {
                importing = false;
                sheet.dismiss();
                refresh();
                if (finalProblem != null) {
                    message(Tr.t("Couldn't load the game"), finalProblem + Tr.t("\n\nNothing was changed."), null);
                } else {
                    warned = false;
                    launched = false;
                    next();
                }
            });
        }, "game-read").start();
    }

    /** Checks the file, remembers where it is, and deletes the unpacked copy. Only
     *  the header and the archive sizes are read here. */
    private String useInPlace(Uri disc) throws IOException {
        // A header problem returns its text before anything is changed. The archive sizes are read
        // while the descriptor is still open and are stored with the source below.
        long[] sizes;
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(disc, "r")) {
            if (pfd == null) throw new IOException(Tr.t("Couldn't open that file."));
            String problem = AppFiles.headerProblem(DiscImport.readHeader(pfd.getFd()));
            if (problem != null) return problem;
            sizes = DiscImport.fileSizes(pfd.getFd(), AppFiles.archivePaths());
        }
        // The file must stay readable after a restart.
        if ("content".equals(disc.getScheme())) {
            // A provider that refuses a persistable grant would lose access after a restart, so
            // the file is turned down here before any state changes.
            try {
                getContentResolver().takePersistableUriPermission(disc, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                return Tr.t("This file's location can't be kept for later. Move it to the phone's storage "
                        + "(Download), or choose Extract.");
            }
        }
        // The previous source is cleared only when it differs; the new source and sizes are
        // stored, and the unpacked copy is deleted only after that.
        Uri previous = AppFiles.gameSource(this);
        if (previous != null && !previous.equals(disc)) AppFiles.clearGameSource(this);
        AppFiles.setGameSource(this, disc, sizes);
        AppFiles.deleteRecursively(AppFiles.gameDir(this));
        return null;
    }

    private void loadGame(Uri disc) {
        // Like readInPlace, but it unpacks with a cancel button and keeps the screen on for the
        // long copy; cancelled is an AtomicBoolean because the button sets it and the worker reads
        // it.
        endGame();
        ProgressBar bar = progressBar();
        bar.setIndeterminate(true);
        TextView progress = text(Tr.t("Looking at the game file…"), 14);
        AtomicBoolean cancelled = new AtomicBoolean();
        Sheet sheet = new Sheet(this, Tr.t("Loading your game"),
                Tr.t("Unpacked once, about 4 GB. Keep the app open until it is done."))
                .view(progressBox(bar, progress))
                .cancelable(false);
        // The tap only sets the flag and relabels; the worker stops when the listener returns
        // false.
        sheet.actionStay(Tr.t("Cancel"), true, button -> {
            cancelled.set(true);
            button.setText(Tr.t("Stopping…"));
            progress.setText(Tr.t("Stopping…"));
        });
        sheet.show();
        importing = true;
        refresh();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        new Thread(() -> {
            String problem;
            try {
                // Each progress call posts a UI update and returns whether to go on; after a
                // cancel the posted updates are dropped, so the Stopping text stays.
                problem = unpack(disc, (done, total) -> {
                    main.post(() -> {
                        if (cancelled.get()) return;
                        bar.setIndeterminate(false);
                        // Scaled to 0..1000, and max(total, 1) avoids a division by zero when the
                        // total is 0. Example: 1 GB done of 4 GB gives 1000 * 1 / 4 = 250.
                        bar.setProgress((int) (1000 * done / Math.max(total, 1)));
                        // 1073741824 is 2^30, so both sizes show in GB with one decimal;
                        // Locale.ROOT keeps a dot as the separator.
                        progress.setText(String.format(Locale.ROOT, Tr.t("%.1f of %.1f GB"),
                                done / 1073741824.0, total / 1073741824.0));
                    });
                    return !cancelled.get();
                });
            } catch (Exception e) {
                // Removed here because unpack's own cleanup is skipped when extract or install
                // throws.
                AppFiles.deleteRecursively(stagingDir());
                String message = e.getMessage();
                problem = message != null ? message : e.toString();
            }
            // A null problem means the game is in place. CANCELLED means the user cancelled and
            // closes quietly. Anything else is shown as an error.
            String finalProblem = problem;
            main.post(() -> {
                importing = false;
                sheet.dismiss();
                // The keep-screen-on flag is cleared in every outcome, including a cancel.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                refresh();
                if (finalProblem != null && !finalProblem.equals(DiscImport.CANCELLED)) {
                    message(Tr.t("Couldn't load the game"), finalProblem + Tr.t("\n\nNothing was changed."), null);
                } else if (finalProblem == null) {
                    warned = false;
                    launched = false;
                    next();
                }
            });
        }, "game-import").start();
    }

    /**
     * Fixed folder in the data directory; unpack empties and recreates it before each run.
     */
    private File stagingDir() {
        return new File(AppFiles.dataDir(this), "game.importing");
    }

    /** Extracts into a staging folder and moves it into place once it checks out. */
    private String unpack(Uri disc, DiscImport.Listener listener) throws IOException {
        // The header is checked before anything is written. The staging folder is emptied and
        // recreated, extract gets the free space of the data directory, and only a null result
        // leads on to install.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(disc, "r")) {
            if (pfd == null) throw new IOException(Tr.t("Couldn't open that file."));
            String problem = AppFiles.headerProblem(DiscImport.readHeader(pfd.getFd()));
            if (problem != null) return problem;

            File staging = stagingDir();
            AppFiles.deleteRecursively(staging);
            if (!staging.mkdirs()) throw new IOException(Tr.t("Couldn't create ") + staging);

            String result = DiscImport.extract(pfd.getFd(), staging.getPath(),
                    AppFiles.dataDir(this).getUsableSpace(), listener);
            if (result == null) result = install(staging);
            // Runs on every non-throwing path; after a successful install the rename has moved
            // staging away, so nothing is left at this path.
            AppFiles.deleteRecursively(staging);
            return result;
        }
    }

    private String install(File staging) throws IOException {
        // The unpacked tree is checked before the current game is touched; the old copy is deleted
        // before the rename moves staging into its place.
        String problem = AppFiles.gameProblem(staging);
        if (problem != null) return problem;
        File game = AppFiles.gameDir(this);
        AppFiles.deleteRecursively(game);
        if (!staging.renameTo(game)) {
            throw new IOException(Tr.t("Couldn't move the game into place."));
        }
        // The unpacked copy replaces any file the game was read from.
        AppFiles.clearGameSource(this);
        return null;
    }

    // --- presentation ---------------------------------------------------------------

    private TextView text(String value, int sizeSp) {
        // White and centred, sized in sp so it follows the system font scale.
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private LinearLayout.LayoutParams matchWidth(int topMargin) {
        return Ui.matchWidth(topMargin);
    }

    private int dp(int value) { return Ui.dp(this, value); }

    /** Update checks are turned off: this hands on at once. */
    private void checkForUpdates(boolean automatic) {
        // finishCheck runs afterCheck synchronously, so the caller's continuation runs within this
        // call.
        finishCheck();
    }

    /** Installing updates is turned off. */
    private void startUpdate(Updater.Release release) {
    }

    private String versionText() {
        // Gives an empty string when the package lookup fails.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Calls Updater.latest() on the calling thread and posts the outcome to the main thread,
     * keeping only the exception's message on failure.
     */
    private void onUpdateChecked(boolean automatic) {
        Updater.Release latest = null;
        String error = null;
        try {
            latest = Updater.latest();
        } catch (Exception e) {
            error = e.getMessage();
        }
        Updater.Release release = latest;
        String failure = error;
        main.post(() -> {
            if (isFinishing()) return;
            // An automatic result that arrives after afterCheck was already used up is dropped,
            // unless the release is required.
            if (automatic && afterCheck == null && release != null
                    && !release.required(Updater.installedVersion(this))) return;
            updating = false;
            refresh();
            String current = Updater.installedVersion(this);
            // Only a newer release with a download acts: a required one blocks the game, an
            // automatic one without auto-update is offered once per version, and any other is
            // installed.
            if (release != null && release.apkUrl != null && Updater.isNewer(release.version, current)) {
                if (release.required(current)) {
                    afterCheck = null;
                    requireUpdate(release);
                } else if (automatic && !settings.autoUpdate()) {
                    // Offered once per version.
                    if (!release.version.equals(settings.offeredUpdate())) {
                        settings.setOfferedUpdate(release.version);
                        new Sheet(this, Tr.t("Basara ") + release.version + Tr.t(" is available"),
                                Tr.t("Your saves and settings stay."))
                                .action(Tr.t("Update"), null, true, false, () -> startUpdate(release))
                                .action(Tr.t("Not Now"), null, false, false, this::finishCheck)
                                .onCancel(this::finishCheck)
                                .show();
                    } else {
                        finishCheck();
                    }
                } else {
                    startUpdate(release);
                }
            } else if (!automatic) {
                if (failure != null) {
                    message(Tr.t("Couldn't check for updates"), failure, this::finishCheck);
                } else if (release == null || release.apkUrl == null) {
                    message(Tr.t("No Android download"), Tr.t("The latest release has no Android download."),
                            this::finishCheck);
                } else {
                    new Sheet(this, Tr.t("You're up to date"), Tr.t("Basara ") + current
                            + Tr.t(" is the latest version."))
                            .action(Tr.t("OK"), null, true, false, null)
                            .onDismiss(this::finishCheck)
                            .show();
                }
            } else {
                finishCheck();
            }
        });
    }

    /** The installed version may no longer be played: the sheet can't be dismissed
     *  and only offers the update. */
    private void requireUpdate(Updater.Release release) {
        // Kept in requiredUpdate so next() and a failed download bring this sheet back.
        requiredUpdate = release;
        new Sheet(this, Tr.t("Update required"),
                Tr.t("This version can't be played any more. Install Basara ") + release.version
                        + Tr.t(" to keep playing; your saves and settings stay."))
                .action(Tr.t("Update"), null, true, false, () -> startUpdate(release))
                .cancelable(false)
                .show();
    }

    private void openUnknownSourcesSettings(Updater.Release release) {
        // Saved before leaving, so onResume hands it on once installs are allowed.
        waitingUpdate = release;
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
    }

    private void downloadRelease(Updater.Release release, ProgressBar bar, TextView text, Sheet sheet) {
        // Runs on the calling thread and posts progress to the main thread. A non-positive total
        // makes the bar indeterminate; done >> 20 gives whole MiB, e.g. 157286400 >> 20 = 150.
        String failure = null;
        try {
            Updater.downloadAndInstall(getApplicationContext(), release, (done, total) ->
                main.post(() -> {
                    bar.setIndeterminate(total <= 0);
                    if (total > 0) {
                        bar.setProgress((int) (1000 * done / total));
                        text.setText(String.format(Locale.US,
                                Tr.t("Downloading… %d of %d MB"),
                                done >> 20, total >> 20));
                    }
                }));
        } catch (Exception e) {
            failure = e.getMessage();
        }
        final String finalFailure = failure;
        // On failure the sheet closes and the message leads back to the required-update sheet or
        // to finishCheck; on success the sheet and the same choice of continuation go into the
        // static fields for installEnded().
        main.post(() -> {
            if (finalFailure != null) {
                sheet.dismiss();
                message(Tr.t("The update failed"), finalFailure, requiredUpdate != null
                        ? () -> requireUpdate(requiredUpdate) : this::finishCheck);
                return;
            }
            // The installer is open now; installEnded() closes the sheet.
            bar.setIndeterminate(false);
            bar.setProgress(1000);
            text.setText(Tr.t("Installing… Basara closes when the update is in."));
            showState(Tr.t("Installing Basara ") + release.version + "…");
            installing = sheet;
            afterInstall = requiredUpdate != null ? () -> requireUpdate(requiredUpdate) : this::finishCheck;
        });
    }

    /** Called when the installer has finished: closes the install sheet and carries on. */
    static void installEnded() {
        // Both statics are read and then cleared, so a second call does nothing; RuntimeExceptions
        // from a sheet or continuation are swallowed.
        Sheet open = installing;
        if (open != null) {
            try {
                open.dismiss();
            } catch (RuntimeException e) {
                // No activity left to show it on.
            }
            installing = null;
        }
        Runnable after = afterInstall;
        afterInstall = null;
        if (after != null) {
            try {
                after.run();
            } catch (RuntimeException e) {
                // Nothing left to carry on with.
            }
        }
    }

    /** Checks whether the Beta has ended and whether a newer Beta is out. */
    private void checkBeta(boolean automatic) {
        // updating keeps a second check from starting while one is pending.
        if (updating) return;
        updating = true;
        refresh();
        new Thread(() -> {
            String ended = null;
            Updater.Release beta = null;
            String failure = null;
            try {
                // The latest beta release is fetched only when the gate reports the beta as still
                // open.
                ended = BetaGate.check();
                if (ended == null) beta = Updater.latestBeta();
            } catch (Exception e) {
                failure = e.getMessage();
            }
            String found = ended;
            Updater.Release release = beta;
            String error = failure;
            main.post(() -> {
                if (isFinishing()) return;
                updating = false;
                refresh();
                // An ended beta is stored in settings, so next() and onResume show the ended sheet
                // from then on.
                if (found != null) {
                    afterCheck = null;
                    settings.setBetaEnded(found);
                    showBetaEnded();
                } else if (automatic && afterCheck == null) {
                    // The startup check was already given up on.
                    return;
                } else if (release != null && release.beta > Updater.installedBeta(this)) {
                    startUpdate(release);
                } else if (!automatic) {
                    if (error != null) {
                        message(Tr.t("Couldn't check for updates"), error, this::finishCheck);
                    } else {
                        new Sheet(this, Tr.t("You're up to date"),
                                "Basara " + Updater.displayVersion(this) + Tr.t(" is the latest Beta. Thanks for testing!"))
                                .action(Tr.t("OK"), null, true, false, null)
                                .onDismiss(this::finishCheck)
                                .show();
                    }
                } else {
                    finishCheck();
                }
            });
        }, "beta-check").start();
    }

    /**
     * Shows that the Beta has ended. The game is closed first; the sheet can't be
     * dismissed by tapping outside it.
     */
    private void showBetaEnded() {
        String until = settings.betaEnded();
        // betaEndedShowing stops repeated onResume calls from stacking sheets; it is cleared when
        // the sheet is dismissed.
        if (until == null || betaEndedShowing) return;
        betaEndedShowing = true;
        endGame();
        new Sheet(this, Tr.t("The Beta has ended"), until)
                .paragraph(Tr.t("Thanks for testing! Download Basara ") + "1.0"
                        + Tr.t(" or later from the project's Releases page. It installs as its own app: load your disc there again, then uninstall this Beta."))
                .cancelable(false)
                .action(Tr.t("Download"), null, true, false,
                        () -> openWeb(PROJECT_URL + "/releases/latest"))
                .action(Tr.t("Uninstall Beta"), null, false, true,
                        () -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .action(Tr.t("Close"), null, false, false, this::finish)
                .onDismiss(() -> betaEndedShowing = false)
                .show();
    }

    private void openWeb(String url) {
        try {
            // Without an app to open the link, the URL is shown in a message instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            message(Tr.t("Open this page in a browser"), url, null);
        }
    }

    /** Ends the update check and runs what was waiting for it. */
    private void finishCheck() {
        // afterCheck is taken and cleared before it runs, so a continuation that sets up a new
        // check isn't overwritten afterwards or run twice.
        Runnable next = afterCheck;
        afterCheck = null;
        updating = false;
        refresh();
        if (next != null) next.run();
    }

}
