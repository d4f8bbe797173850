/*
 * Builds the launcher's and the running game's settings screens as rows of Android views inside
 * one LinearLayout. show() clears that layout and runs one section's builder; each builder reads
 * the current AppSettings and adds rows through the shared row builders (choiceRow, toggleRow,
 * sliderRow, multiRow, valueRow), which all end in card(). A tap calls an AppSettings setter and
 * then changed(), which writes the config, runs the owner's callback and rebuilds the same section
 * from a fresh AppSettings. restart() must be called just before the row it marks, because card()
 * consumes and resets pendingRestart and rowValue. The static maps START_VALUES and PENDING and
 * the HD cache fields are shared by every instance of the menu.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Every settings row the screens are made of. */
final class SettingsMenu
{
  /**
   * Section numbers double as indexes into NAMES and ICONS, so their order and the two arrays'
   * order must stay the same. SYSTEM, DEVELOPER and any other number fall to the default branch of
   * show().
   */
  static final int DISPLAY = 0;
  static final int GRAPHICS = 1;
  static final int PERFORMANCE = 2;
  static final int CONTROLS = 3;
  static final int SAVE_DATA = 4;
  static final int CHEATS = 5;
  static final int TEXTURES = 6;
  static final int SYSTEM = 7;
  static final int DEVELOPER = 8;

  /**
   * Log tag for the one error this class logs, a failed settings write.
   */
  private static final String TAG = "Basara";
  /**
   * English keys, passed through Tr.t in name() at call time, so a language change shows without
   * rebuilding the array.
   */
  private static final String[] NAMES = {"Display",      "Graphics", "Performance", "Controls", "Save Data",
    "Cheats",        "Textures", "System",      "Developer"};
  /**
   * Drawable for each section, in the same order as NAMES.
   */
  private static final int[] ICONS = {
    R.drawable.ic_display,     R.drawable.ic_graphics, R.drawable.ic_performance, R.drawable.ic_controls,
    R.drawable.ic_save,        R.drawable.ic_cheats,   R.drawable.ic_textures,    R.drawable.ic_system,
    R.drawable.ic_developer};

  /** Translated, so it follows a language change. */
  static String name(int section)
  {
    // An out-of-range section throws ArrayIndexOutOfBoundsException; callers pass one of the
    // constants above.
    return Tr.t(NAMES[section]);
  }

  static int icon(int section)
  {
    // Same indexing rule as name(): the section must lie in 0..8.
    return ICONS[section];
  }

  /** The sections shown in a running game (all but Developer). */
  static int[] gameSections()
  {
    // A new array on each call, so a caller may reorder or change it without touching later
    // results.
    return new int[] {DISPLAY, GRAPHICS, PERFORMANCE, CONTROLS, SAVE_DATA, CHEATS, TEXTURES, SYSTEM};
  }

  /** Upscalers in the order of the 0..3 value the settings keep. */
  static final String[] UPSCALERS = {"Off", "FSR Light", "FSR Full", "SGSR"};

  /**
   * Size in bytes of the HD texture cache, or -1 while not measured. It is static, so a new menu
   * instance reuses the last measurement; show() resets it when the Textures screen is entered and
   * hdCacheWork() sets it on the UI thread.
   */
  private static long hdCacheBytes = -1;
  /**
   * True from the start of a sizing or clearing worker until its result reaches the UI thread; it
   * keeps a second worker from starting and shows "…" in the cache row meanwhile.
   */
  private static boolean hdBusy;

  /** The value each restart item had when first shown (cleared on a language change). */
  private static final Map<String, String> START_VALUES = new HashMap<>();
  /** The restart items that are waiting: start value and current one (from -> to). */
  private static final Map<String, String> PENDING = new LinkedHashMap<>();
  /**
   * The host screen: it creates views, reads files and system services, and runs the worker's
   * result on its UI thread.
   */
  private final Activity activity;
  /**
   * The container every row is added to; show() empties it before each rebuild.
   */
  private final LinearLayout rows;
  /**
   * In a running game the restart badges and the Mods header mark appear, some texts change, and
   * the HD cache cannot be cleared.
   */
  private final boolean inGame;
  /**
   * Run by changed() after the write and before the rebuild; may be null.
   */
  private final Runnable onChanged;
  /**
   * The section last passed to show(); changed() rebuilds this one, and the worker callbacks
   * rebuild only while it is still TEXTURES.
   */
  private int section = DISPLAY;
  /**
   * Replaced by a fresh AppSettings on every show(), so each rebuild reads the values as they are
   * then.
   */
  private AppSettings settings;
  /** Whether the item now being added must restart the game (shown next to its name). */
  private boolean pendingRestart;
  /** Called once after a language change, so the open screen can be rebuilt in the new language. */
  Runnable languageChanged;
  /** The current value of the row being built (an on/off written as On or Off), for the restart items. */
  private String rowValue;
  /** Run after every rebuild of the screen, so the list of waiting restarts can follow. */
  Runnable pendingChanged;
  /**
   * Per-mod usage report, keyed by pack name. It is refreshed in showCustomTextures() and read by
   * the status box, the mod rows and the info box; until then it is empty, so those show no usage.
   */
  private Map<String, TexturePacks.Used> used = new HashMap<>();

  /** The System screen's rows are filled in from outside. */
  interface SystemRows
  {
    /**
     * Adds the System screen's rows through the menu's public row builders.
     */
    void fill(SettingsMenu menu);
  }
  /**
   * Set by the owner; while null the System and Developer sections stay empty.
   */
  SystemRows systemRows;

  /**
   * onChanged may be null; languageChanged, pendingChanged and systemRows are set afterwards by
   * the owner.
   */
  SettingsMenu(Activity activity, LinearLayout rows, boolean inGame, Runnable onChanged)
  {
    this.activity = activity;
    this.rows = rows;
    this.inGame = inGame;
    this.onChanged = onChanged;
    // Read once here so section() and the builders have values before the first show(); show()
    // replaces it anyway.
    this.settings = new AppSettings(activity);
  }

  int section()
  {
    return section;
  }

  /**
   * Failures are only logged, so changed() still runs the callback and rebuilds when the write
   * fails.
   */
  private void save()
  {
    try {
      AppFiles.writeConfig(activity, settings);
    }
    catch (Exception e) {
      Log.e(TAG, "could not save the settings", e);
    }
  }

  /** A row changed: write it out, run the menu's own reaction, rebuild the screen. */
  void changed()
  {
    // Order: write the config, let the owner react, then rebuild. The rebuild creates a fresh
    // AppSettings, so the screen shows the values as they are read back after the change.
    save();
    if (onChanged != null)
      onChanged.run();
    show(section);
  }

  /**
   * Rebuilds section s from scratch; every change goes through here via changed().
   */
  void show(int s)
  {
    // Only entering Textures from another section resets the cache size, so it is measured once
    // per visit; rebuilds inside Textures keep the value, and a running worker's coming result is
    // not thrown away.
    if (s == TEXTURES && section != TEXTURES && !hdBusy)
      hdCacheBytes = -1;
    section = s;
    // A fresh AppSettings each time, so rows never show values left over from an earlier build.
    settings = new AppSettings(activity);
    // The builders only append, so the old rows must go first.
    rows.removeAllViews();
    switch (s) {
      case DISPLAY      -> showDisplay();
      case GRAPHICS     -> showGraphics();
      case PERFORMANCE  -> showPerformance();
      case CONTROLS     -> showControls();
      case SAVE_DATA    -> showSaveData();
      case CHEATS       -> showCheats();
      case TEXTURES     -> showTextures();
      // SYSTEM and DEVELOPER (and any unknown number) are filled by the owner's systemRows.
      default -> {
        if (systemRows != null)
          systemRows.fill(this);
      }
    }
    // Run last because restartName() updates PENDING while the rows are built; the callback then
    // sees the list for the screen just shown.
    if (pendingChanged != null)
      pendingChanged.run();
  }

  /** An item that takes effect on the next start: write it out and rebuild the screen. */
  private void confirmRestart(String name, String to, String from, Runnable revert)
  {
    changed();
  }

  /** Language, picture shape and size, camera and the performance overlay. */
  private void showDisplay()
  {
    // Picking a language reloads Tr, then clears START_VALUES and PENDING, whose keys are
    // translated titles and would no longer match rows built in the new language. changed()
    // rebuilds, then languageChanged lets the owner rebuild the rest of the screen.
    choiceRow(Tr.t("Language"),
              Tr.t("The menus' language. Auto follows the phone's region: Indonesian in Indonesia, English elsewhere."),
              new String[] {Tr.t("Auto"), "English", "Bahasa Indonesia"}, settings.language(), true, sel -> {
                settings.setLanguage(sel);
                Tr.init(activity);
                START_VALUES.clear();
                PENDING.clear();
                changed();
                if (languageChanged != null)
                  languageChanged.run();
              });
    // The index stored is the position in this array: 0 is 4:3, 1 is 16:9, 2 is Fill Screen.
    choiceRow(Tr.t("Aspect Ratio"), Tr.t("The shape of the picture."),
              new String[] {Tr.t("Original 4:3"), "16:9", Tr.t("Fill Screen")}, settings.aspectMode(), true,
              sel -> settings.setAspectMode(sel));
    // Marks only the next row, Real Widescreen, as needing a restart.
    restart(null);
    // Built with restartNow false, so the row's own click does not call changed();
    // confirmRestart() inside the callback does it once.
    toggleRow(Tr.t("Real Widescreen"),
              Tr.t("16:9 and Fill Screen show more of the field to the sides instead of stretching it. It also wakes more enemies, so slower phones run heavier and the sound can break up. Off: stretched, as in 1.0."),
              settings.realWidescreen(), true, on -> {
                settings.setRealWidescreen(on);
                confirmRestart(Tr.t("Real Widescreen"), on ? "on" : "off", on ? "off" : "on", () -> settings.setRealWidescreen(!on));
              }, false);
    // Render Resolution, then Display Resolution, each built by its own helper.
    resolutionRow();
    displayResolutionRow();
    // The index stored is the position in the options: 0 Default, 1 1.5x, 2 2x.
    choiceRow(Tr.t("Camera Distance"),
              Tr.t("How far the camera stays from your character in battle. Farther shows more of the field. Off in LAN play."),
              new String[] {Tr.t("Default"), "1.5x", "2x"}, settings.cameraDistance(), true,
              sel -> settings.setCameraDistance(sel));

    // The preset may hold show_fps, in which case the row is shown dimmed with no click.
    heldToggle("show_fps", Tr.t("Performance Overlay"),
               Tr.t("A see-through bar at the top of the game with FPS and phone stats."),
               settings.showFps(), on -> settings.setShowFps(on));
    // The style only matters with the overlay on, so the row is disabled and its text changed
    // while it is off.
    choiceRow(Tr.t("Overlay Style"), settings.showFps() ? Tr.t(
                "Bar: one see-through bar at the top centre. Minimal: no bar, the FPS large in the top left with the other items under it.")
                : Tr.t("Turn Performance Overlay on to choose."),
              new String[] {Tr.t("Bar"), Tr.t("Minimal")}, settings.overlayStyle(), settings.showFps(),
              sel -> settings.setOverlayStyle(sel));
    // One order, two kinds of key: 0-5 are overlay_items bits, 6 is its own switch.
    final String[] items = {Tr.t("FPS"), Tr.t("CPU %"), Tr.t("GPU %"), Tr.t("Battery"), Tr.t("Temperature °C"),
      Tr.t("Details (ms, draws, RAM)"), Tr.t("Frametime Graph")};
    // The first six items come from the overlay_items bit mask, bit i for item i; for example 5
    // (binary 101) turns on FPS and GPU %.
    int overlay = settings.overlayItems();
    // Seven entries: six from the mask plus the Frametime Graph switch, which has its own setting.
    final boolean[] itemsOn = new boolean[7];
    for (int i = 0; i < 6; i++)
      itemsOn[i] = (overlay & (1 << i)) != 0;
    // The seventh chip follows frameGraph, not a bit of the mask.
    itemsOn[6] = settings.frameGraph();
    multiRow(
        Tr.t("Overlay Items"),
        settings.showFps() ? Tr.t(
            "Tap to show or hide each one. FPS counts the frames the game really draws a second. CPU is how busy the game's thread is: near 100% means the phone's CPU is the limit.")
            : Tr.t("Turn Performance Overlay on to choose."),
        items, itemsOn, settings.showFps(), i -> {
          // XOR flips only bit i: with 5 stored, tapping CPU % (i = 1) stores 5 ^ 2 = 7. Index 6
          // flips the separate frame-graph switch.
          if (i == 6)
            settings.setFrameGraph(!settings.frameGraph());
          else
            settings.setOverlayItems(settings.overlayItems() ^ (1 << i));
        });
  }

  /** Render resolution: a slider over the resolution-scale steps. */
  void resolutionRow()
  {
    // Slider over AppSettings.RESOLUTION_SCALES; the step index picks the scale that is stored,
    // and its label comes from resolutionLabel.
    float[] scales = AppSettings.RESOLUTION_SCALES;
    String[] names = new String[scales.length];
    int cur = resolutionIndex(settings);
    for (int i = 0; i < scales.length; i++)
      names[i] = AppSettings.resolutionLabel(scales[i]);
    sliderRow(Tr.t("Render Resolution"), names, cur, true, sel -> settings.setResolutionScale(scales[sel]));
  }

  // ------------------------------------------------------------------ items a preset may hold

  /** Whether no low-end preset holds an item. */
  private boolean free(String key)
  {
    // lowEndHolds tells whether the active preset owns the key; a free key can be changed in its
    // row.
    return !settings.lowEndHolds(key);
  }

  /** The description of an item, with a note added while a low-end preset holds it. */
  private String held(String key, String description)
  {
    // Held items keep their description and get one extra line telling how to free them.
    return free(key) ? description :
           description + "\n" + Tr.t("Set by the Preset: turn the preset off to change it.");
  }

  /** A plain on/off item a preset may hold whatever it is set to. */
  private void heldToggle(String key, String title, String description, boolean value,
                          Toggle set)
  {
    // A held item still shows its current state as a toggle view, but goes through card() directly
    // with enabled false, so it is dimmed and has no click listener.
    if (free(key))
      toggleRow(title, description, value, set);
    else
      card(title, held(key, description), Ui.toggle(activity, value), false, false);
  }

  // ------------------------------------------------------------------ the Display screen

  /** The screen's real size, bars included. */
  static DisplayMetrics screenMetrics(Activity activity)
  {
    // getRealMetrics includes the system bars, so the size is the full panel, not just the app
    // window.
    DisplayMetrics m = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
    return m;
  }

  /** The picture height the game outputs: the screen's shorter side, or a lower display lines value. */
  static int outputLines(Activity activity, AppSettings settings)
  {
    // Example on a 2400×1080 screen: the short side is 1080 and 95% of it is 1026; a stored 720
    // gives 720, while 1080 or 0 give 1080.
    DisplayMetrics m = screenMetrics(activity);
    int screenShort = Math.min(m.widthPixels, m.heightPixels);
    int lines = settings.displayLines();
    // A lines value at or near the screen's short side changes nothing; take the screen size then.
    return lines > 0 && lines < screenShort * 0.95f ? lines : screenShort;
  }

  /** The index of the current resolution-scale value. */
  static int resolutionIndex(AppSettings settings)
  {
    // A zero or negative step matches any zero or negative stored scale; a positive step matches a
    // stored scale within 0.01 of it.
    float[] scales = AppSettings.RESOLUTION_SCALES;
    for (int i = 0; i < scales.length; i++) {
      float v = scales[i];
      if (v <= 0 ? settings.resolutionScale() <= 0
          : Math.abs(v - settings.resolutionScale()) < 0.01f)
        return i;
    }
    // With no matching step the slider starts at index 3.
    return 3;
  }

  /** Display resolution: the picture size sent to the screen. */
  private void displayResolutionRow()
  {
    // One option per DISPLAY_LINES entry; 0 is shown as Screen, others as e.g. "480p".
    int[] lines = AppSettings.DISPLAY_LINES;
    String[] opts = new String[lines.length];
    // Stays 0 when the stored value matches no entry, so the row then shows the first option.
    int cur = 0;
    for (int i = 0; i < lines.length; i++) {
      opts[i] = lines[i] == 0 ? Tr.t("Screen") : lines[i] + "p";
      if (lines[i] == settings.displayLines())
        cur = i;
    }
    // The description names this screen's own size.
    DisplayMetrics screen = screenMetrics(activity);
    // The description prints the long side × short side, e.g. 2400×1080.
    int shown = Math.min(screen.widthPixels, screen.heightPixels);
    // Marks Display Resolution as needing a restart.
    restart(null);
    // Enabled only while the preset does not hold display_lines; the index chosen maps back to a
    // DISPLAY_LINES value.
    choiceRow(
        Tr.t("Display Resolution"),
        held("display_lines", Tr.t(
                 "The picture the game sends to the screen, which stretches it for free. Lower takes GPU work off every frame, menus too: steadier fps on a slow phone, blurrier picture. This screen: ") +
                 Math.max(screen.widthPixels, screen.heightPixels) + "×" + shown + Tr.t(" (a size at or above it changes nothing).")),
        opts, cur, free("display_lines"), sel -> settings.setDisplayLines(lines[sel]));
  }

  /** The upscaler that keeps a picture rendered below the screen's resolution sharp. */
  void upscalerRow()
  {
    // Options follow UPSCALERS order, so the index picked is the 0..3 value setFsr stores.
    String[] options = new String[UPSCALERS.length];
    for (int i = 0; i < options.length; i++)
      options[i] = Tr.t(UPSCALERS[i]);
    choiceRow(Tr.t("Upscaler"),
              held("fsr_on", Tr.t(
              "Keeps a picture rendered below the screen's resolution sharp when it is stretched. FSR Light sharpens it and costs almost nothing. FSR Full adds FSR1's edge-aware upscale: sharpest, but several ms on a small phone GPU. SGSR: Qualcomm's edge-aware upscale in one pass, lighter than FSR Full.")),
              options, settings.fsr(), free("fsr_on"), sel -> settings.setFsr(sel));
  }

  // ------------------------------------------------------------------ the Graphics screen

  private void showGraphics()
  {
    // The Graphics screen: upscaler, texture detail, compatibility, renderer, then GPU drivers.
    upscalerRow();
    choiceRow(Tr.t("Texture Detail"),
              held("texture_filter", Tr.t(
              "Keeps the ground, walls and characters sharp at low Render Resolution and when seen at an angle. Sharpest costs a little more on a small phone GPU.")),
              new String[] {Tr.t("Original"), Tr.t("Sharp"), Tr.t("Sharpest")}, settings.textureFilter(),
              free("texture_filter"), sel -> settings.setTextureFilter(sel));
    // Marks Graphics Compatibility as needing a restart.
    restart(null);
    choiceRow(Tr.t("Graphics Compatibility"),
              Tr.t("Fixes for phone GPUs whose drivers break the 3D models (scrambled textures, stretched characters). Auto uses them where needed."),
              new String[] {Tr.t("Auto"), Tr.t("On"), Tr.t("Off")}, settings.gpuCompat(), true,
              sel -> settings.setGpuCompat(sel));
    // Marks the Renderer row as needing a restart.
    restart(null);
    // renderers and labels are parallel lists of the renderers GpuDrivers says run here, in
    // RENDERER_ORDER.
    List<Integer> renderers = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // Position of the effective renderer in the filtered list; it stays 0 if that renderer is not
    // in the list.
    int current = 0;
    for (int r : AppSettings.RENDERER_ORDER)
      // Only offer the renderers that run on this phone and its selected driver.
      if (GpuDrivers.rendererRuns(activity, settings, r)) {
        if (r == GpuDrivers.effectiveRenderer(activity, settings))
          current = renderers.size();
        renderers.add(r);
        labels.add(Tr.t(AppSettings.rendererName(r)));
      }
    // With a driver installed and selected, one sentence is added to the description.
    GpuDrivers.Driver selected = GpuDrivers.find(activity, settings.gpuDriver());
    choiceRow(
        Tr.t("Renderer"), Tr.t(
            "Auto picks one for this phone (the Vulkan renderer on most). Vulkan: the game talks to the Vulkan driver directly. WebGPU 1.2: the WebGPU (Dawn) renderer of this version. WebGPU 1.0: the renderer of version 1.0, which some phones run smoother; it has none of the renderer changes made after 1.0, so Graphics Compatibility and the GPU-time Dynamic Resolution do nothing there (not on PowerVR, Adreno 5xx or Android 10: they use Auto). OpenGL ES (Experimental): WebGPU on OpenGL ES, for phones whose Vulkan driver shows a black screen or closes the game.") +
            (selected == null ? ""
             : " " + Tr.t("With an installed GPU driver, only the renderers that run on it are listed (never OpenGL ES: the driver is Vulkan only).")),
        labels.toArray(new String[0]), current, true, sel -> {
          // sel is a position in the filtered list, mapped back to the renderer number; before is
          // kept so the revert callback can put the old one back.
          int renderer = renderers.get(sel);
          int before = settings.renderer();
          settings.setRenderer(renderer);
          confirmRestart(Tr.t("Renderer"), AppSettings.rendererName(renderer),
                         AppSettings.rendererName(before), () -> settings.setRenderer(before));
        }, false);
    // GPU driver rows follow on the same screen.
    showGpuDrivers();
  }

  /** The rows for testers' reports: recording audio, the log share, the device info and the full reset. */
  void reportRows(boolean devTools)
  {
    // Applied on the next game start, as its description says; the row itself is not marked for
    // restart.
    toggleRow(Tr.t("Recording-Friendly Audio"),
              Tr.t(
                  "For screen recordings: some phones play the game's sound on a fast path that recordings miss, so the video comes out silent. On keeps the sound on the regular path, with a little more delay. Applies when the game starts again."),
              settings.recordingAudio(), on -> settings.setRecordingAudio(on));

    // Sharing the logs needs file access; without it the row has no button.
    boolean access = AppFiles.hasFileAccess(activity);
    // Without file access the button text is null, which gives a disabled "–" chip.
    actionRow(Tr.t("Share Log"), access ? Tr.t(
                  "Sends the log of the game runs you pick (the one that crashed first) with the device info, as one zip: to Discord, Telegram, WhatsApp or anywhere else.")
              : Tr.t("Needs \"All files access\" for this app, to read the logs."),
              access ? Tr.t("Share") : null, () -> LogShare.show(activity));
    // The device info text is shown in full as the subtitle, trimmed of surrounding whitespace.
    actionRow(Tr.t("Device Info"), LogShare.deviceInfo(activity).trim(),
              Tr.t("Copy"), () -> LogShare.copyDeviceInfo(activity));
    // DevTools gets a callback that rebuilds the System screen once a reset is done.
    actionRow(Tr.t("Reset and Clear"),
              Tr.t("Reset all settings, clear the HD texture and shader caches, the testing options or the logs, in one place."),
              Tr.t("Choose"), () -> DevTools.showReset(activity, devTools, () -> show(SYSTEM)));
  }

  // ------------------------------------------------------------------ the Textures screen

  /** Custom textures, its mod tools and the HD textures on one page. The HD cache size is totalled on a worker
   * and can be cleared. */
  private void showTextures()
  {
    // Custom textures first, then the mod tools and HD texture groups, each under its own caption.
    showCustomTextures();
    group(Tr.t("Mod Tools"));
    showTextureTools();
    group(Tr.t("HD Textures"));
    showHdTextures();
  }

  /** Sizes or clears the HD cache on a worker thread, then rebuilds the Textures screen. */
  private void hdCacheWork(final File cache, final boolean clear)
  {
    // One worker at a time: a second call while hdBusy returns at once. Clearing deletes the
    // folder and reports 0 without measuring it again; sizing walks the folder.
    if (hdBusy)
      return;
    hdBusy = true;
    new Thread(() -> {
      if (clear)
        AppFiles.deleteRecursively(cache);
      long bytes = clear ? 0 : AppFiles.folderSize(cache);
      // The result is applied on the UI thread, the only thread that reads these fields.
      activity.runOnUiThread(() -> {
        hdBusy = false;
        hdCacheBytes = bytes;
        // Rebuilds only if the Textures screen is still open and the activity is not closing.
        if (section == TEXTURES && !activity.isFinishing())
          show(section);
      });
    }, "hd-cache-size").start();
  }

  /**
   * Rows for the HD texture switch, its storage limit and the cache size with a Clear button.
   */
  private void showHdTextures()
  {
    restart(null);
    choiceRow(Tr.t("HD Textures"),
              held("hd_textures", Tr.t(
              "Makes the game's textures twice as sharp: each one is upscaled in the background the first time it appears (blurry, then sharp) and kept for next time. Uses more RAM and storage.") +
              (weakPhone() ? Tr.t(" This phone has little RAM or renders below 1x: the gain is small.") : "")),
              new String[] {Tr.t("Off"), Tr.t("Live")}, settings.hdTextures(), free("hd_textures"), sel -> {
                // old is kept for the revert callback; the labels are "Live" or "off".
                int old = settings.hdTextures();
                settings.setHdTextures(sel);
                confirmRestart(Tr.t("HD Textures"), sel == 1 ? Tr.t("Live") : "off", old == 1 ? Tr.t("Live") : "off",
                () -> settings.setHdTextures(old));
              }, false);

    // sizeIndex starts at 1, so a stored size that matches no entry shows the second option.
    int[] sizes = AppSettings.HD_CACHE_SIZES;
    int sizeIndex = 1;
    for (int i = 0; i < sizes.length; i++)
      if (sizes[i] == settings.hdCacheMb())
        sizeIndex = i;
    // Marks HD Texture Storage as needing a restart.
    restart(null);
    choiceRow(Tr.t("HD Texture Storage"), settings.hdTextures() != 0 ? Tr.t(
                  "The most storage the sharper textures may take; once full, no new ones are made.")
              : Tr.t("Turn HD Textures on to choose."),
              new String[] {Tr.t("512 MB"), Tr.t("1 GB"), Tr.t("2 GB")}, sizeIndex,
              settings.hdTextures() != 0, sel -> settings.setHdCacheMb(sizes[sel]));

    // The cache size is measured once per visit of the screen.
    File cacheDir = AppFiles.hdCacheDir();
    // Starts the size measurement only when none is known; this build shows "…" and the worker's
    // rebuild shows the size.
    if (cacheDir != null && hdCacheBytes < 0)
      hdCacheWork(cacheDir, false);
    // Clamps the unmeasured -1 to 0 so the size and the Clear test have a count to use.
    long shown = Math.max(0, hdCacheBytes);
    // Example: 524288000 bytes / 1048576 = 500, shown "500 MB". Clear appears only with something
    // to clear, no worker running and outside a game.
    valueRow(Tr.t("HD Texture Cache"),
             cacheDir == null ? "–" : (!hdBusy && hdCacheBytes >= 0
                                       ? String.format(Locale.ROOT, "%.0f MB", shown / 1048576.0) : "…"),
             shown > 0 && !hdBusy && !inGame ? Tr.t("Clear") : null, this::confirmClearHdCache);
  }

  // ------------------------------------------------------------------ Custom Textures (mod tools page)

  /** Custom Textures: replacement textures the game uses instead of its own. This page turns them on, lets the
   * tester tick each mod with a report of what is used, and keeps the mod order. */
  private void showCustomTextures()
  {
    // The folder name is shown in the notes and the Mods Folder row.
    String folder = folderName("Textures");
    boolean access = AppFiles.hasFileAccess(activity);
    restart(null);
    // Disabled without file access; the early return then leaves only the red note.
    toggleRow(Tr.t("Custom Textures"), null,
              settings.customTextures(), access, on -> settings.setCustomTextures(on));
    if (!access) {
      note(Tr.t("Needs \"All files access\" for this app, to read ") + folder + ".", LauncherActivity.RED);
      return;
    }

    File dir = AppFiles.textureDir();
    List<TexturePacks.Pack> packs = TexturePacks.load(settings, dir);
    boolean on = settings.customTextures();
    // Refreshed before the status box and mod rows read it.
    used = TexturePacks.used(dir);
    // The mods are measured in the background; the screen is rebuilt when that is done.
    TexturePacks.countMissing(activity, dir, packs, () -> {
      if (section == TEXTURES)
        show(section);
    });
    // Count per mod of its textures that a higher ticked mod also has.
    Map<String, Integer> overridden = TexturePacks.overridden(packs);
    showTextureStatus(packs, overridden, on, folder);

    // In a game the header carries the restart mark, since mod changes apply on the next start.
    group(Tr.t("Mods") + (inGame ? "  ⟳ Restart" : ""));
    if (packs.isEmpty())
      note(Tr.t("No mods yet. Put each mod in its own folder in ") + folder + Tr.t(" (how: README.txt there)."), LauncherActivity.MUTED);
    else
      note(Tr.t(
               "Tap a mod to tick it, i for what was found in it. The higher mod wins when two change the same texture."),
           LauncherActivity.FAINT);
    // One row per mod, top to bottom in priority order.
    for (int i = 0; i < packs.size(); i++)
      packRow(packs, i, on, overridden);

    // Tick all and Untick all appear only with two or more mods, enabled only while Custom
    // Textures is on; each sets every mod, saves and rebuilds.
    if (packs.size() > 1) {
      LinearLayout all = new LinearLayout(activity);
      for (final boolean tickAll : new boolean[] {true, false}) {
        TextView b = Ui.chip(activity, Tr.t(tickAll ? "Tick all" : "Untick all").toUpperCase(Locale.ROOT), false, on,
        v -> {
          for (TexturePacks.Pack p : packs)
            p.on = tickAll;
          TexturePacks.save(settings, packs);
          changed();
        });
        // Equal weights split the row in half; the second chip gets a 4dp gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(28), 1);
        if (!tickAll)
          lp.leftMargin = dp(4);
        all.addView(b, lp);
      }
      rows.addView(all, Ui.matchWidth(dp(4)));
    }
    // Rescan calls recount; the chip's handler in valueRow then runs changed(), which rebuilds the
    // screen.
    valueRow(Tr.t("Mods Folder"), folder, Tr.t("Rescan"), () -> TexturePacks.recount());
  }

  /**
   * A small text line in the given colour, added full width.
   */
  private void note(String text, int color)
  {
    TextView t = Ui.text(activity, text, 12, color);
    t.setPadding(0, dp(2), 0, dp(4));
    rows.addView(t, Ui.matchWidth(0));
  }

  /** The What is Used box: did anything work, across all mods at once. */
  private void showTextureStatus(List<TexturePacks.Pack> packs, Map<String, Integer> overridden,
                                 boolean on, String folder)
  {
    // Totals over the ticked mods only. A mod not yet measured marks the whole box as unmeasured,
    // ticked or not.
    int mods = 0, valid = 0, noAll = 0, older = 0, replaced = 0, notSeen = 0,
                          unreadable = 0, failed = 0;
    long bytes = 0;
    String failedGame = null;
    boolean measured = true;
    for (TexturePacks.Pack p : packs) {
      TexturePacks.Info i = TexturePacks.info(p.name);
      if (i == null) {
        measured = false;
        continue;
      }
      if (!p.on)
        continue;
      mods++;
      // Duplicates inside one mod count once.
      valid += i.valid - i.duplicates;
      bytes += i.bytes;
      if (i.valid == 0)
        noAll++;
      if (i.seen == 0 && i.valid > 0)
        notSeen++;
      unreadable += i.unreadable;
      TexturePacks.Used u = used.get(p.name);
      if (u != null) {
        replaced += u.ok;
        failed += u.failed;
        // The failed-file sample shown is the first non-null one met in mod order.
        if (failedGame == null)
          failedGame = u.failedSample;
      }

      // older collects textures also in a higher ticked mod; they are subtracted from the total
      // below.
      Integer o = overridden.get(p.name);
      if (o != null)
        older += o;
    }
    // Example: 2 ticked mods with 300 usable textures, 40 covered by a higher one, reads "2 mods
    // on, 260 textures, …".
    note(!measured ? Tr.t("Checking the mods…") : !on ? Tr.t("Off: the game uses its own textures.") : mods == 0 ?
         Tr.t("No mod ticked: the game uses its own textures.") :
         String.format(Locale.ROOT, Tr.t("%d mods on, %d textures, %s"), mods, valid - older, megabytes(bytes)), LauncherActivity.MUTED);

    // The rest is only shown once every mod is measured.
    if (!measured)
      return;

    // What is Used: replacements happen while the game runs, so an idle page says "not yet", not "0 used".
    if (on && mods > 0) {
      // Replacements are counted while the game runs, so zero is worded as "not yet".
      if (replaced > 0)
        note(String.format(Locale.ROOT, inGame ? Tr.t("✓ In game now: %d textures replaced so far.") : Tr.t("✓ Last time in game: %d textures replaced."),
                           replaced), LauncherActivity.GREEN);
      else
        note(inGame ?
             Tr.t("In game now: no texture replaced yet (they load when the game shows them).") :
             Tr.t("Not used in game yet: start the game, and the mods' textures load as they show."), LauncherActivity.FAINT);
    }

    // Packed archives are reported even while Custom Textures is off.
    for (String archive : TexturePacks.archives())
      note("⚠ " + archive + Tr.t(" is still packed: unpack it into its own folder in ") + folder + Tr.t(", then Rescan."), LauncherActivity.RED);
    if (!on)
      return;

    if (failed > 0)
      note(String.format(Locale.ROOT, Tr.t(
                             "⚠ %d textures could not be read by the game, for example %s: tap i on its mod."),
                         failed, failedGame), LauncherActivity.RED);
    if (unreadable > 0)
      note(String.format(Locale.ROOT, Tr.t(
                             "⚠ %d files are neither PNG nor DDS inside (often a JPEG renamed): the game skips them."),
                         unreadable), LauncherActivity.RED);
    if (noAll > 0)
      note(Tr.t("⚠ A ticked mod has no texture the game can use: tap i on it."), LauncherActivity.RED);
    if (notSeen > 0)
      note(Tr.t(
               "⚠ A ticked mod matches none of the textures in Dump: it may be for another game or version (this one is RBSJ08)."),
           LauncherActivity.RED);
    if (older > 0)
      note(String.format(Locale.ROOT, Tr.t(
                             "%d textures are in more than one ticked mod: the higher mod's are used."),
                         older), LauncherActivity.FAINT);
    // Warns when the ticked mods exceed a quarter of RAM: with 4096 MB of RAM, above 1024 MB of
    // mods. A RAM size of 0 or less skips the check.
    long ramMb = DeviceProfile.ramMb(activity);
    if (ramMb > 0 && bytes / (1024 * 1024) > ramMb / 4)
      note(Tr.t(
               "⚠ The ticked mods are large for this phone's RAM: loading can stutter, or the system can close the game. Untick some, or use a smaller pack."),
           LauncherActivity.RED);
  }

  /**
   * Example: 1.5 GiB shows "1.5 GB"; below 1 GiB the count is rounded up, so 1 byte shows "1 MB"
   * and 0 shows "0 MB".
   */
  private static String megabytes(long bytes)
  {
    if (bytes >= 1024 * 1024 * 1024)
      return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    return String.format(Locale.ROOT, "%.0f MB", Math.ceil(bytes / (1024.0 * 1024.0)));
  }

  /** One mod: the switch, the name, what the game found in it, and an info box for everything else. */
  private void packRow(List<TexturePacks.Pack> packs, int i, boolean usesCustom, Map<String, Integer> overridden)
  {
    // p is final so the click lambdas toggle the same Pack object that save() writes.
    final TexturePacks.Pack p = packs.get(i);
    LinearLayout r = new LinearLayout(activity);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(0, dp(3), 0, dp(3));
    // The toggle shows ticked only while Custom Textures is on too; the whole row takes the click,
    // not the toggle view.
    r.addView(Ui.toggle(activity, p.on && usesCustom));

    // The pack named "*" holds the loose files and is labelled as such.
    boolean loose = p.name.equals("*");
    TextView name = Ui.text(activity, loose ? Tr.t("(Loose files)") : p.name, 13, 0xffffffff);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    nlp.leftMargin = dp(8);
    r.addView(name, nlp);

    TexturePacks.Info info = TexturePacks.info(p.name);
    Integer covered = overridden.get(p.name);
    String state;
    int color = LauncherActivity.MUTED;
    // The first matching case wins: not measured, no usable texture, failures, textures in use,
    // not seen in Dump, covered by a higher mod, then a plain file count.
    if (info == null) {
      state = "…";
    }
    else if (info.valid == 0) {
      state = Tr.t(info.unreadable > 0 ? "⚠ unreadable files" : "⚠ no valid names");
      color = LauncherActivity.RED;
    }
    else if (p.on && usesCustom && used.containsKey(p.name) && used.get(p.name).failed > 0) {
      state = String.format(Locale.ROOT, Tr.t("⚠ %d failed"), used.get(p.name).failed);
      color = LauncherActivity.RED;
    }
    else if (p.on && usesCustom && used.containsKey(p.name) && used.get(p.name).ok > 0) {
      state = String.format(Locale.ROOT, Tr.t("✓ %d in use"), used.get(p.name).ok);
      color = LauncherActivity.GREEN;
    }
    else if (p.on && usesCustom && info.seen == 0)
      {
        state = Tr.t("⚠ not this game?");
        color = LauncherActivity.RED;
      }
    else if (p.on && usesCustom && covered != null && covered > 0)
      state = String.format(Locale.ROOT, Tr.t("%d files, %d covered"), info.valid, covered);
    else
      state = String.format(Locale.ROOT, Tr.t("%d files"), info.valid);
    TextView s = Ui.text(activity, state, 12, color);
    s.setSingleLine(true);
    r.addView(s);

    // The info box called i: everything that is not an at-a-glance answer, usage report included.
    TextView infoButton = Ui.chip(activity, "i", false, info != null, v -> showPackInfo(p, covered));
    infoButton.setPadding(0, 0, 0, 0);
    LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(dp(30), dp(28));
    infoLp.leftMargin = dp(8);
    r.addView(infoButton, infoLp);

    // Reorder, top mod wins
    for (int dir = -1; dir <= 1; dir += 2) {
      final int j = i + dir;
      boolean can = usesCustom && j >= 0 && j < packs.size();
      TextView arrow = Ui.chip(activity, dir < 0 ? "▲" : "▼", false, can, v -> {
        Collections.swap(packs, i, j);
        TexturePacks.save(settings, packs);
        changed();
      });
      arrow.setPadding(0, 0, 0, 0);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(30), dp(28));
      lp.leftMargin = dp(2);
      r.addView(arrow, lp);
    }

    // A tap flips the mod's tick, saves all packs and rebuilds; with Custom Textures off the name
    // and state are dimmed instead.
    if (usesCustom) {
      r.setClickable(true);
      r.setOnClickListener(v -> {
        p.on = !p.on;
        TexturePacks.save(settings, packs);
        changed();
      });
    }
    else {
      name.setAlpha(0.4f);
      s.setAlpha(0.4f);
    }
    rows.addView(r, Ui.matchWidth(0));
  }

  /** Everything a mod's row does not show at a glance. */
  private void showPackInfo(TexturePacks.Pack p, Integer covered)
  {
    // Without measured info no box opens.
    TexturePacks.Info info = TexturePacks.info(p.name);
    if (info == null)
      return;
    boolean loose = p.name.equals("*");
    // The box title is the mod's name, or the loose-files label for "*".
    Sheet box = new Sheet(activity, loose ? Tr.t("(Loose files)") : p.name, null);
    box.paragraph(String.format(Locale.ROOT, Tr.t("%d textures the game can use (%s), %d of them .dds."),
                                info.valid, megabytes(info.bytes), info.dds));
    TexturePacks.Used u = used.get(p.name);
    // Usage wording follows inGame; without usage it tells whether the mod is ticked with Custom
    // Textures on.
    if (u != null && u.ok > 0)
      box.paragraph(String.format(Locale.ROOT, inGame ? Tr.t("%d of them are in use in the game now.") : Tr.t("%d of them were used the last time in game."), u.ok));
    else if (p.on && settings.customTextures())
      box.paragraph(Tr.t("None used in game yet: a texture loads when the game shows it."));
    else
      box.paragraph(Tr.t("Not ticked, so the game does not use it."));
    if (u != null && u.failed > 0)
      box.warning(String.format(Locale.ROOT, Tr.t("%d could not be read by the game"), u.failed), Tr.t("The file is damaged or not a real PNG or DDS. For example:") + " " + u.failedSample);
    if (info.unreadable > 0)
      box.warning(String.format(Locale.ROOT, Tr.t("%d files are neither PNG nor DDS inside"), info.unreadable), Tr.t("Often a JPEG renamed to .png or .dds. Save it again as PNG. For example:") + " " + info.unreadableSample);
    if (info.renamed > 0)
      box.note(String.format(Locale.ROOT, Tr.t("%d .dds files are PNG images inside (renamed): they are read as PNG, which is fine."), info.renamed));
    // A negative seen count skips this line.
    if (info.seen >= 0)
      box.paragraph(String.format(Locale.ROOT, Tr.t("%d of them were seen in Dump (textures the game has shown on this phone)."), info.seen));
    if (covered != null && covered > 0)
      box.paragraph(String.format(Locale.ROOT, Tr.t("%d are also in a mod above this one, so that mod's are used. Move this mod up to use its own."), covered));
    if (info.duplicates > 0)
      box.paragraph(String.format(Locale.ROOT, Tr.t("%d textures are in this mod twice (a .png and a .dds, or two folders): only one of each is used."), info.duplicates));
    if (info.bad > 0)
      box.warning(String.format(Locale.ROOT, Tr.t("%d images with names the game cannot match"), info.bad), Tr.t("Names must look like tex1_64x64_1a2b3c4d5e6f7a8b_5.png (Dolphin style, made by Dump Textures). For example:") + " " + info.badSample);
    // Shown only when the mod has usable textures but none of them are in Dump.
    if (info.valid > 0 && info.seen == 0)
      box.warning(Tr.t("Not seen in this game"), Tr.t("None of its names are in Dump. Maybe it is made for another game or version (this one is Wii NTSC-J RBSJ08), or Dump only has a few textures yet."));
    if (info.dds > 0)
      box.note(Tr.t(
                 "On a GPU without BC textures (most Mali) the .dds files are unpacked while loading: they work, with more loading time."));
    // One Close action; the box does nothing else.
    box.action(Tr.t("Close"), null, true, false, null).show();
  }

  /** Mod Tools: dump and key reporting. For the data they produce, not for playing. */
  private void showTextureTools()
  {
    // Dump Textures needs Custom Textures on; Report Texture Keys does not.
    String folder = folderName("Textures");
    restart(null);
    toggleRow(Tr.t("Dump Textures"),
              settings.customTextures() ? Tr.t("Saves each texture the game uses to ") + folder +
              Tr.t("/dump, named the way its replacement must be: edit one and put it in ") + folder +
              Tr.t(". Slows loading and fills storage: turn it off when done.") : Tr.t("Turn Custom Textures on to choose."),
              settings.dumpTextures(), settings.customTextures(), on -> settings.setDumpTextures(on));

    restart(null);
    toggleRow(Tr.t("Report Texture Keys"),
              Tr.t(
                  "Lists the name of every texture the game uses in the log (only the names, no pictures), so testers can check that texture packs match the game."),
              settings.textureKeyReport(), on -> settings.setTextureKeyReport(on));
  }

  /** GPU Driver: the phone's own driver (System) first, then every installed one, with install and remove rows. */
  private void showGpuDrivers()
  {
    // No GPU driver rows at all where GpuDrivers is not supported.
    if (!GpuDrivers.supported())
      return;
    List<GpuDrivers.Driver> drivers = GpuDrivers.installed(activity);
    // Slot 0 is System; installed driver i sits at i + 1. current stays 0 when the stored id
    // matches no installed driver.
    String[] sources = new String[drivers.size() + 1];
    sources[0] = Tr.t("System");
    int current = 0;
    for (int i = 0; i < drivers.size(); i++) {
      sources[i + 1] = drivers.get(i).label();
      if (drivers.get(i).id.equals(settings.gpuDriver()))
        current = i + 1;
    }
    // The stored id and label from before the change, for the revert callback and the from value.
    String before = settings.gpuDriver();
    String fromName = sources[current];
    restart(null);
    choiceRow(Tr.t("GPU Driver"),
              Tr.t("System is the phone's own driver. A driver you install (a Turnip .zip made for Dolphin or Yuzu, for Snapdragon / Adreno) can be faster or fix broken graphics. Mali drivers (malisx2) run on the Vulkan renderer, which starts by itself for them. If it fails or the game closes while starting, it goes back to System by itself."),
              sources, current, true, sel -> {
                // System stores an empty id; any other slot stores that driver's id.
                settings.setGpuDriver(sel == 0 ? "" : drivers.get(sel - 1).id);
                confirmRestart(Tr.t("GPU Driver"), sources[sel], fromName, () -> settings.setGpuDriver(before));
              }, false);
    actionRow(Tr.t("Install GPU Driver"),
              Tr.t("Choose a driver .zip (it has a meta.json inside), for example from Download."),
              Tr.t("Install"), this::installGpuDriver);
    // One Remove row per installed driver. Removing the driver in use first switches the setting
    // back to System; the chip's handler then rebuilds the list.
    for (GpuDrivers.Driver d : drivers)
      actionRow(d.label(),
                ((d.description.isEmpty() ? "" : d.description + " ") +
                (d.author.isEmpty() ? "" : Tr.t("By ") + d.author + ".")).trim(),
                Tr.t("Remove"), () -> {
                  if (d.id.equals(settings.gpuDriver()))
                    settings.setGpuDriver("");
                  GpuDrivers.remove(activity, d);
                });
  }

  private void installGpuDriver()
  {
    // Without file access the sheet asks for it; its system-picker choice here only shows a toast.
    if (!AppFiles.hasFileAccess(activity)) {
      askFileAccess(() -> Toast.makeText(activity, Tr.t("Allow file access to choose a driver .zip."), Toast.LENGTH_LONG).show());
      return;
    }
    FileBrowser.showFiles(
        activity, FileBrowser.downloads(), Tr.t("Choose a GPU driver"),
        Tr.t("A driver .zip with a meta.json inside (Turnip for Adreno)."),
        f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".zip"), Tr.t("No folders or .zip files here."), f -> {
          // A failed install shows the IOException message in a sheet; either way changed()
          // rebuilds so a new driver appears under GPU Driver.
          try {
            GpuDrivers.Driver d = GpuDrivers.install(activity, f);
            Toast.makeText(activity, Tr.t("Installed ") + d.label() + Tr.t(". Choose it under GPU Driver."), Toast.LENGTH_LONG).show();
          }
          catch (IOException e) {
            new Sheet(activity, Tr.t("Not a driver"), e.getMessage()).action(Tr.t("OK"), null, true, false, null).show();
          }
          changed();
        });
  }

  // ------------------------------------------------------------------ the Performance screen

  private void showPerformance()
  {
    // The Performance screen starts with the preset, since it holds several items below.
    lowEndRow();
    // Frameskip is disabled while the 30 FPS Lock is on or the preset holds it; Auto maps to true.
    choiceRow(Tr.t("Frameskip"),
              held("frameskip", Tr.t(
              "The game moves one step per drawn frame, so a slow phone plays in slow motion. Auto skips drawing a frame when it falls behind: closer to full speed, choppier picture.")),
              new String[] {Tr.t("Off"), Tr.t("Auto")}, settings.frameskip() ? 1 : 0, !settings.fpsLock30() && free("frameskip"),
              sel -> settings.setFrameskip(sel == 1));
    toggleRow(Tr.t("30 FPS Lock"),
              Tr.t(
                  "Draws every other frame, evenly paced: a steady 30 FPS while the game and sound keep full speed. For phones that cannot hold 60. Replaces Frameskip while on."),
              settings.fpsLock30(), on -> settings.setFpsLock30(on));
    heldToggle("vsync", Tr.t("V-Sync"), Tr.t("Frames go out in step with the display: smoother motion."),
          settings.vsync(), on -> settings.setVSync(on));
    heldToggle("dynamic_resolution", Tr.t("Dynamic Resolution"),
          Tr.t(
          "Lowers the render resolution while the GPU holds the game back (never below 480 lines) and raises it again when there is room. Render Resolution stays the highest it goes."),
          settings.dynamicResolution(), on -> settings.setDynamicResolution(on));
    toggleRow(Tr.t("Disable Fog"), Tr.t("Removes the distance haze, so far scenery stays clear. A small saving on slow GPUs."),
              settings.disableFog(), on -> settings.setDisableFog(on));
    toggleRow(Tr.t("Reduce Effects (Experimental)"),
              Tr.t(
                  "Skips glow and spark effects, such as the flashes of special attacks, so slow GPUs keep up in busy battles. Some effects disappear."),
              settings.reduceEffects(), on -> settings.setReduceEffects(on));
    restart(null);
    // Built with restartNow false; confirmRestart() in the callback saves and rebuilds once.
    toggleRow(Tr.t("GX Thread"),
              Tr.t("Runs the graphics work on its own CPU core, so busy battles run faster on slower phones."),
              settings.gxThread(), true, on -> {
                settings.setGxThread(on);
                confirmRestart(Tr.t("GX Thread"), on ? "on" : "off", on ? "off" : "on", () -> settings.setGxThread(!on));
              }, false);
    // Disabled rows with a reason when the phone lacks thermal reports or sustained mode.
    boolean thermalOk = AppSettings.thermalSupported(activity);
    toggleRow(Tr.t("Thermal Control"),
              thermalOk ?
              Tr.t(
                  "When the phone warms up, draws at 30 fps (the game itself keeps full speed) for at least a minute, and lowers the resolution if the GPU is the one working hard. Back to normal once it cools down.") : Tr.t("Not available: needs Android 12 or newer with a thermal sensor report."),
              settings.thermalControl(), thermalOk, on -> settings.setThermalControl(on));
    boolean sustainOk = AppSettings.sustainedSupported(activity);
    toggleRow(Tr.t("Sustained Performance"),
              sustainOk ?
              Tr.t(
                  "Keeps the CPU and GPU at speeds the phone can hold for hours: a little slower at the start, but no sudden drop once it gets hot in a long session. The game no longer asks for the fastest cores.") : Tr.t("Not available: this phone does not offer it."),
              settings.sustainedPerformance(), sustainOk, on -> settings.setSustainedPerformance(on));
    restart(null);
    // The index stored is the position: 0 Auto, 1 Standard, 2 Cached.
    choiceRow(Tr.t("Upload Memory"),
              Tr.t(
                  "Vulkan renderer: the memory the game writes its graphics data into. Auto measures at start which one is faster on this phone. Standard suits most phones, Cached helps some slow ones."),
              new String[] {Tr.t("Auto"), Tr.t("Standard"), Tr.t("Cached")}, settings.uploadMemory(), true,
              sel -> settings.setUploadMemory(sel));

    restart(null);
    // Skip Boot applies on the next start, so it carries the restart mark.
    toggleRow(Tr.t("Skip Boot"), Tr.t("Skips the logos at start, straight to the save check."),
              settings.skipBoot(), on -> settings.setSkipBoot(on));
  }

  // ------------------------------------------------------------------ low-end presets

  /** The Preset row: Off, Low-End or Ultra Low. The render resolutions named in its description come from the
   * values the preset applies for this phone's GPU. */
  private void lowEndRow()
  {
    // The resolutions named in the text come from the preset values for this GPU; resolution_scale
    // must be a Float in that map, or the cast throws.
    String gpuName = settings.gpuName();
    String lowDown = AppSettings.resolutionLabel(
        (Float)DeviceProfile.lowEndValues(gpuName, 1).get("resolution_scale"));
    String ultraDown = AppSettings.resolutionLabel(
        (Float)DeviceProfile.lowEndValues(gpuName, 2).get("resolution_scale"));
    String[] levels = {Tr.t("Off"), Tr.t("Low-End"), Tr.t("Ultra Low")};
    choiceRow(
        Tr.t("Preset"),
        Tr.t(
            "The lightest settings in one tap, for a phone that cannot hold 60 fps: steadier, blurrier.") +
        "\n• " + Tr.t("Display Resolution") + " " + "480p" +
        "\n• " + Tr.t("Render Resolution") + " " + lowDown +
        "\n• " + Tr.t("Texture Detail") + " " + Tr.t(
            "Original") + "\n• " + Tr.t("Upscaler") + " " + Tr.t("Off") +
        "\n• " + Tr.t("Frameskip") + " " + Tr.t("Auto") +
        "\n• " + Tr.t("Dynamic Resolution") + " " + Tr.t("On") +
        "\n• " + Tr.t("HD Textures") + " " + Tr.t("Off") +
        "\n" + Tr.t("Ultra Low: the same, with Display Resolution 360p, Render Resolution ") +
        ultraDown + Tr.t(
            " and the 30 FPS Lock with GX Thread, for a phone that drops in the heaviest effects.") +
        "\n" + Tr.t(
            "Off puts back the settings from before it. Applies when the game starts again."),
        levels, settings.lowEndLevel(), true, level -> {
          // Picking the current level does nothing. Otherwise the old preset is undone first, so
          // going from Low-End to Ultra Low applies on top of the settings from before any preset,
          // and Off only undoes.
          if (level == settings.lowEndLevel())
            return;
          settings.undoLowEnd();
          if (level > 0)
            settings.applyLowEnd(
                DeviceProfile.lowEndValues(gpuName, level), level);
          changed();
        });
  }

  // ------------------------------------------------------------------ the Save Data screen

  private void showSaveData()
  {
    // The backup time is formatted with the phone's date and time formats; Back Up is disabled
    // without a save.
    boolean saved = SaveData.hasSave(activity);
    valueRow(Tr.t("Back Up Save"), saved ?
             DateFormat.getMediumDateFormat(activity).format(new Date(SaveData.lastSaved(activity))) + " " +
             DateFormat.getTimeFormat(activity).format(new Date(SaveData.lastSaved(activity))) :
             Tr.t("No save yet"), Tr.t("Back Up"), saved, this::backUp);
    actionRow(Tr.t("Import Save"),
              Tr.t(
                  "Replaces this phone's save with a .zip made by Back Up. A running game is closed without saving."),
              Tr.t("Import"), this::importSave);
    // The latest backup kept by an import; without one the Undo button is disabled.
    File last = SaveData.latestBackup(activity);
    valueRow(Tr.t("Undo Last Import"), last == null ? Tr.t("Nothing to undo") :
             DateFormat.getMediumDateFormat(activity).format(new Date(last.lastModified())) + " " +
             DateFormat.getTimeFormat(activity).format(new Date(last.lastModified())), Tr.t("Undo"), last != null,
             this::confirmUndoImport);
  }

  /** Hands an import to the launcher side; null asks for the undo of the last import. */
  private void importFromGame(File source)
  {
    ((GameActivity)activity).toLauncher(LauncherActivity.ACTION_IMPORT_SAVE, source == null ? null : source.getPath());
  }

  /**
   * Without file access the sheet's system-picker choice starts the export through the system
   * picker. Otherwise the folder browser starts at the saves folder or Downloads, and changed()
   * runs after the export.
   */
  private void backUp()
  {
    if (!AppFiles.hasFileAccess(activity)) {
      askFileAccess(() -> SaveData.startExport(activity));
      return;
    }
    File saves = SaveData.savesDir();
    FileBrowser.showFolder(
        activity, saves != null ? saves : FileBrowser.downloads(), Tr.t("Where to save the backup"),
        Tr.t("Tap Save Here to keep it in ") + "Basara2Heroes" + Tr.t("/Saves, or open another folder first."),
        folder -> SaveData.exportToFolder(activity, folder, this::changed));
  }

  /**
   * Same access rule as backUp(); a picked file goes to importFromGame.
   */
  private void importSave()
  {
    if (!AppFiles.hasFileAccess(activity)) {
      askFileAccess(() -> SaveData.startImport(activity));
      return;
    }
    FileBrowser.showFiles(
        activity, SaveData.importStart(), Tr.t("Choose your save backup"),
        Tr.t(
            "The basara2heroes-save-….zip made by Back Up, or a data.bin copied from a Wii or Dolphin. The save on this phone is replaced (and kept for Undo Last Import)."),
        SaveData::isSaveFile, Tr.t("No folders, .zip or .bin files here."), this::importFromGame);
  }

  /**
   * Confirming passes null, which asks for the undo of the last import.
   */
  private void confirmUndoImport()
  {
    new Sheet(activity, Tr.t("Undo the last import?"),
              Tr.t(
                  "The save from before that import comes back. A running game is closed without saving."))
    .action(Tr.t("Undo"), null, true, false, () -> importFromGame(null))
    .action(Tr.t("Cancel"), null, false, false, null).show();
  }

  /** Asks for All files access, with the system picker as the way out for devices that have no such grant. */
  private void askFileAccess(Runnable systemPicker)
  {
    // Below Android 11 (API R) the legacy permission request is used; from 11 on the all-files
    // settings page for this package opens, and a phone without that page falls back to
    // systemPicker.
    new Sheet(activity, Tr.t("Allow file access"),
              Tr.t("To list the folders on this phone."))
    .step("1", Tr.t("Open Settings"), AppFiles.fileAccessStep())
    .step("2", Tr.t("Come back"), Tr.t("Then tap the button again."))
    .action(Tr.t("Open Settings"), null, true, false, () -> {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        AppFiles.requestLegacyFileAccess(activity);
        return;
      }
      try {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                          Uri.parse("package:" + activity.getPackageName())));
      }
      catch (ActivityNotFoundException e) {
        systemPicker.run();
      }
    })
    .action(Tr.t("Use System Picker"), Tr.t("The phone's own file picker, without the permission"), false, false,
            systemPicker)
    .action(Tr.t("Cancel"), null, false, false, null).show();
  }

  // ------------------------------------------------------------------ Cheats

  private void showCheats()
  {
    // A red warning line before the cheat rows.
    TextView warning = Ui.text(activity,
                               Tr.t("Cheats change your save: back it up first (Save Data). Off in LAN play."), 12, 0xffff8080);
    warning.setPadding(0, dp(2), 0, dp(4));
    rows.addView(warning, Ui.matchWidth(0));
    int money = settings.cheatMoney();
    // "%,d" with Locale.ROOT groups with commas: 1234567 shows "1,234,567".
    String amount = String.format(Locale.ROOT, "%,d", settings.cheatMoneyAmount());
    choiceRow(Tr.t("Money"),
              Tr.t("Infinite keeps the money at the amount below, whatever you buy. Once sets it to that amount one time (Set Now), then it goes down as you spend it."),
              new String[] {Tr.t("Off"), Tr.t("Infinite"), Tr.t("Once")}, money, true,
              sel -> settings.setCheatMoney(sel));
    // Change appears only when the money cheat is not Off.
    valueRow(Tr.t("Money Amount"), amount, money != AppSettings.MONEY_OFF ? Tr.t("Change") : null, this::askMoneyAmount);
    // Set Money Now exists only in Once mode; the chip's handler in valueRow then saves and
    // rebuilds after the toast.
    if (money == AppSettings.MONEY_ONCE)
      actionRow(Tr.t("Set Money Now"),
                inGame ? Tr.t("With your save loaded, tap Set Now: the money becomes ") + amount + "." :
                Tr.t("Load your save in the game first, then tap Set Now and go back to the game: the money becomes ") + amount + ".",
                Tr.t("Set Now"), () -> {
                  settings.bumpCheatMoneySeq();
                  Toast.makeText(activity,
                                 inGame ? Tr.t("Money set.") : Tr.t("Money is set when you go back to the game."),
                                 Toast.LENGTH_SHORT).show();
                });
    toggleRow(Tr.t("Infinite HP"), Tr.t("Your characters lose no HP. Enemies and allied officers still do."),
              settings.cheatInfiniteHp(), on -> settings.setCheatInfiniteHp(on));
    toggleRow(Tr.t("Infinite Basara"),
              Tr.t("Your characters' Basara gauge stays full, refilled as soon as a Basara attack ends."),
              settings.cheatInfiniteBasara(), on -> settings.setCheatInfiniteBasara(on));
    toggleRow(Tr.t("Unlock All"),
              Tr.t("Opens every character, stage, skill, weapon and item. What the game saves stays open after you turn this off."),
              settings.cheatUnlockAll(), on -> settings.setCheatUnlockAll(on));
  }

  /** A number box for the money amount, saved by the Save button or the keyboard's Done key. */
  private void askMoneyAmount()
  {
    // Number-only input with no sign, capped at 7 digits, so the value stays in 0..9,999,999.
    EditText input = new EditText(activity);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setText(String.valueOf(settings.cheatMoneyAmount()));
    input.setSelectAllOnFocus(true);
    input.setTextColor(0xffffffff);
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
    // Empty or unparsable text returns without saving or rebuilding.
    Runnable store = () -> {
      try {
        settings.setCheatMoneyAmount(Integer.parseInt(input.getText().toString().trim()));
      }
      catch (NumberFormatException e) {
        return;
      }
      changed();
    };
    // Save runs store; Cancel does nothing.
    Sheet box = new Sheet(activity, Tr.t("Money Amount"), Tr.t("0 to 9,999,999.")).view(input)
    .action(Tr.t("Save"), null, true, false, store)
    .action(Tr.t("Cancel"), null, false, false, null);
    // The Done key runs the same store and closes the box; other editor actions are left to the
    // default handling.
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    input.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_DONE)
        return false;
      store.run();
      box.dismiss();
      return true;
    });
    box.show();
    // Focus after show() so the select-all-on-focus takes effect on the shown text.
    input.requestFocus();
  }

  // ------------------------------------------------------------------ the Controls screen

  private void showControls()
  {
    // The gamepad editor rebuilds this screen through changed() when it is done.
    actionRow(Tr.t("Gamepad Buttons"), GamepadButtons.summary(settings), Tr.t("Change"),
              () -> new GamepadButtons(activity, settings, this::changed).show());
    toggleRow(Tr.t("Touch Controls"), Tr.t("The on-screen Classic Controller."), settings.touchControls(),
              on -> settings.setTouchControls(on));
    String[] opacities = {"20%", "40%", "60%", "80%", "100%"};
    // Example: opacity 0.6 gives round(3.0) - 1 = 2, "60%"; 0.1 gives round(0.5) - 1 = 0, "20%".
    // The setter maps back: step 2 stores 3 / 5 = 0.6.
    int opacity = Math.max(0, Math.min(4, Math.round(settings.touchOpacity() * 5) - 1));
    sliderRow(Tr.t("Touch Control Opacity"), opacities, opacity, settings.touchControls(),
              sel -> settings.setTouchOpacity((sel + 1) / 5f));
    // Reset appears only when a custom layout is stored; it stores an empty layout.
    actionRow(Tr.t("Touch Control Layout"),
              settings.touchLayout().isEmpty()
              ? Tr.t("Move and resize the controls while playing: Back > Edit Controls Layout.")
              : Tr.t("Arranged by you. Change it while playing: Back > Edit Controls Layout."),
              settings.touchLayout().isEmpty() ? null : Tr.t("Reset"), () -> settings.setTouchLayout(""));
    toggleRow(Tr.t("Fixed Left Stick"),
              Tr.t("On: the stick moves only when touched where it is drawn. Off: a thumb anywhere on the empty left side grabs it."),
              settings.fixedStick(), on -> settings.setFixedStick(on));
    toggleRow(Tr.t("Vibration"), Tr.t("A short buzz when a touch button is pressed."), settings.haptics(),
              on -> settings.setHaptics(on));
    toggleRow(Tr.t("Touch camera"),
              Tr.t("Drag on the empty right side of the screen to turn the camera. The right stick is hidden while this is on."),
              settings.touchCamera(), on -> settings.setTouchCamera(on));
    toggleRow(Tr.t("Invert Camera"),
              Tr.t("On: the scene follows the finger (drag right, the view turns left), and the right touch stick is reversed both ways. Off: the game's own directions."),
              settings.invertCamera(), on -> settings.setInvertCamera(on));
    toggleRow(Tr.t("Tilt"), Tr.t("Turn the phone like a steering wheel."), settings.motionTilt(),
              on -> settings.setMotionTilt(on));
    toggleRow(Tr.t("Shake"), Tr.t("Jolt the phone to shake the remote."), settings.motionShake(),
              on -> settings.setMotionShake(on));
  }

  /** A phone with little RAM, or one rendering below 1x, gains little from HD textures. */
  private boolean weakPhone()
  {
    // Without an ActivityManager totalMem stays 0 and only the scale test counts.
    ActivityManager am = activity.getSystemService(ActivityManager.class);
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    if (am != null)
      am.getMemoryInfo(mi);
    float scale = settings.resolutionScale();
    // && binds before ||: weak means total RAM known and under 4500 MiB, or a scale above 0 and
    // below 1.
    return mi.totalMem > 0 && mi.totalMem < 4500L * 1024 * 1024 ||
           (scale > 0 && scale < 1);
  }

  /** A folder inside the app's data folder (Basara2Heroes/<name>), as the pages name it. */
  private static String folderName(String name)
  {
    // Only builds the text shown on the pages.
    return "Basara2Heroes/" + name;
  }

  private void confirmClearHdCache()
  {
    // Starts the clearing worker, then rebuilds at once; the cache row shows "…" until the worker
    // reports 0.
    new Sheet(activity, Tr.t("Clear HD Texture Cache?"),
              Tr.t("The sharper textures are made again while you play."))
    .action(Tr.t("Clear"), null, true, true, () -> {
      File dir = AppFiles.hdCacheDir();
      if (dir != null)
        hdCacheWork(dir, true);
      changed();
    })
    .action(Tr.t("Cancel"), null, false, false, null).show();
  }

  /** The size of the picture the game renders with the current settings, as width×height. Without a resolution
   * scale that is the output size; otherwise 480 lines times the scale, widened by the aspect mode. */
  static String renderSize(Activity activity, AppSettings settings)
  {
    float scale = settings.resolutionScale();
    DisplayMetrics metrics = screenMetrics(activity);
    int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
    int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
    int lines = outputLines(activity, settings);
    int longSide = screenShort > 0 ? Math.round((float)screenLong * lines / screenShort) : screenLong;
    if (scale <= 0)
      return longSide + "×" + lines;
    float aspect;
    switch (settings.aspectMode()) {
      case AppSettings.ASPECT_4_3: aspect = 4f / 3f; break;
      case AppSettings.ASPECT_16_9: aspect = 16f / 9f; break;
      default:
        // Fill Screen uses the screen's own shape, but never narrower than 16:9.
        aspect = lines > 0 ? Math.max((float)longSide / lines, 16f / 9f) : 16f / 9f;
    }
    // With scale 1.5 the height is 720; 16:9 gives round(720 × 16 / 9) = 1280, "1280×720", while
    // Fill Screen on that screen gives aspect 1600/720 and "1600×720".
    int m = Math.round(480f * scale);
    return Math.round(m * aspect) + "×" + m;
  }

  // ------------------------------------------------------------------ row builders

  private void restart(String why)
  {
    // The flag marks only the next row built; card() resets it.
    pendingRestart = true;
  }

  /**
   * A section caption with a line under it.
   */
  private void group(String t)
  {
    TextView h = Ui.caption(activity, t);
    h.setPadding(0, dp(10), 0, 0);
    rows.addView(h);
    rows.addView(Ui.line(activity));
  }

  /**
   * Returns the plain upper-case name unless the row needs a restart. A restart row gets the
   * badge, and its value is compared with the first value recorded for the title in START_VALUES:
   * a different value puts "from → to" in PENDING and tints the row, the same value removes the
   * entry. Rows without a value are not tracked.
   */
  private View restartName(String name, boolean restart, LinearLayout row)
  {
    TextView n = Ui.text(activity, name.toUpperCase(Locale.ROOT), 13, 0xffffffff);
    if (!restart)
      return n;
    LinearLayout wrap = new LinearLayout(activity);
    wrap.setOrientation(LinearLayout.VERTICAL);
    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(n);
    TextView b = Ui.text(activity, "⟳ Restart", 10, 0xfff5b942);
    b.setBackground(Ui.box(activity, 0, 0xfff5b942, 3));
    b.setPadding(dp(4), 0, dp(4), 0);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = dp(6);
    head.addView(b, lp);
    wrap.addView(head);
    if (rowValue != null) {
      // computeIfAbsent keeps the first value ever shown; for example Renderer first shown as Auto
      // and then set to Vulkan gives "Auto → Vulkan", and setting Auto again removes it.
      String base = START_VALUES.computeIfAbsent(name, k -> rowValue);
      if (!base.equals(rowValue)) {
        PENDING.put(name, base + " → " + rowValue);
        row.setBackgroundColor(0x24f5b942);
      }
      else
        PENDING.remove(name);
    }
    return wrap;
  }

  /** The waiting restart items, from first value to current one. */
  static Map<String, String> pendingRestarts()
  {
    // A read-only view of the waiting items in the order they were first added.
    return Collections.unmodifiableMap(PENDING);
  }

  /**
   * Callback of an on/off row with the new state.
   */
  interface Toggle
  {
    void set(boolean on);
  }

  /**
   * Callback of a choice, slider or multi-select row with the picked index.
   */
  interface Choice
  {
    void pick(int index);
  }

  /** A row with the control on the right, or underneath at full width. */
  LinearLayout card(String title, String subtitle, View control, boolean stacked, boolean enabled)
  {
    // Builds one row and adds it to rows. The calling builder sets rowValue and any restart mark
    // first; card() consumes both, so they apply to this row only.
    LinearLayout r = new LinearLayout(activity);
    r.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    r.setGravity(stacked ? Gravity.START : Gravity.CENTER_VERTICAL);
    r.setPadding(0, dp(3), 0, dp(3));
    // The restart badge and tracking apply only in a running game.
    View name = restartName(title, pendingRestart && inGame, r);
    // The subtitle goes small and muted under the row's name.
    if (subtitle != null && !subtitle.isEmpty()) {
      LinearLayout both = new LinearLayout(activity);
      both.setOrientation(LinearLayout.VERTICAL);
      both.addView(name);
      both.addView(Ui.text(activity, subtitle, 11, 0xff9a9a9a));
      name = both;
    }
    // Reset here so the next row starts unmarked and without a value.
    pendingRestart = false;
    rowValue = null;
    if (stacked) {
      r.addView(name, Ui.matchWidth(0));
      if (control != null)
        r.addView(control, Ui.matchWidth(dp(4)));
    }
    else {
      r.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (control != null) {
        // A control with its own width keeps it; the others share the rest of the row by weight.
        ViewGroup.LayoutParams own = control.getLayoutParams();
        // A control with a positive width keeps it; the others get weight 1.1 against the name's
        // 1, at 28dp high.
        LinearLayout.LayoutParams cp;
        if (own != null && own.width > 0)
          cp = new LinearLayout.LayoutParams(own.width, own.height);
        else
          cp = new LinearLayout.LayoutParams(0, dp(28), 1.1f);
        cp.leftMargin = dp(10);
        r.addView(control, cp);
      }
    }
    // A disabled row is dimmed; the builders attach click handlers only when it is enabled.
    if (!enabled)
      r.setAlpha(0.4f);
    rows.addView(r, Ui.matchWidth(0));
    return r;
  }

  void toggleRow(String title, String subtitle, boolean value, Toggle set)
  {
    // Enabled, and saved and rebuilt on each tap.
    toggleRow(title, subtitle, value, true, set);
  }

  void toggleRow(String title, String subtitle, boolean value, boolean enabled, Toggle set)
  {
    // Saved and rebuilt on each tap.
    toggleRow(title, subtitle, value, enabled, set, true);
  }

  private void toggleRow(String title, String subtitle, boolean value, boolean enabled, Toggle set,
                         boolean restartNow)
  {
    // A disabled row always shows Off, whatever the stored value.
    boolean on = value && enabled;
    rowValue = Tr.t(on ? "On" : "Off");
    LinearLayout r = card(title, subtitle, Ui.toggle(activity, on), false, enabled);
    if (!enabled)
      return;
    r.setClickable(true);
    // A tap passes the opposite of the shown state. With restartNow false the callback must call
    // changed() itself.
    r.setOnClickListener(v -> {
      set.set(!on);
      if (restartNow)
        changed();
    });
  }

  void choiceRow(String title, String subtitle, String[] names, int index, boolean enabled, Choice cycle)
  {
    choiceRow(title, subtitle, names, index, enabled, cycle, true);
  }

  private void choiceRow(String title, String subtitle, String[] names, int index, boolean enabled,
                         Choice cycle, boolean restartNow)
  {
    LinearLayout cycler = new LinearLayout(activity);
    // The shown index is clamped: index 5 with three names shows the last one, -1 shows the first.
    TextView value = Ui.text(activity, names[Math.max(0, Math.min(index, names.length - 1))].toUpperCase(Locale.ROOT),
                             13, 0xffffffff);
    value.setGravity(Gravity.CENTER);
    value.setSingleLine(true);
    value.setEllipsize(TextUtils.TruncateAt.END);
    value.setPadding(dp(4), 0, dp(4), 0);
    value.setBackgroundColor(LauncherActivity.SURFACE);
    cycler.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    for (int dir = -1; dir <= 1; dir += 2) {
      final int d = dir;
      TextView arrow =
          Ui.chip(activity, dir < 0 ? "<" : ">", false, enabled, v -> {
        // Wraps around in both directions: with 3 names, index 0 and < give 2, index 2 and > give
        // 0. With one name sel equals index and nothing happens.
        int sel = ((index + d) % names.length + names.length) % names.length;
        if (sel == index)
          return;
        cycle.pick(sel);
        if (restartNow)
          changed();
      });
      arrow.setPadding(0, 0, 0, 0);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), ViewGroup.LayoutParams.MATCH_PARENT);
      lp.leftMargin = dp(2);
      cycler.addView(arrow, lp);
    }
    // The untransformed name is the value the restart tracking compares.
    rowValue = names[Math.max(0, Math.min(index, names.length - 1))];
    card(title, subtitle, cycler, false, enabled);
  }

  /** A slider row: the label follows the finger, the choice lands on release. */
  private void sliderRow(String title, String[] values, int index, boolean enabled, Choice pick)
  {
    // Steps run 0..values.length - 1; index must be a valid position, since values[index] is read
    // at once.
    Ui.Slider s = new Ui.Slider(activity, values.length - 1, index);
    s.setLabel(values[index]);
    s.setEnabled(enabled);
    s.setListener(new Ui.Slider.Listener()
    {
      @Override
      public void changed(int step)
      {
        // Dragging only updates the label.
        s.setLabel(values[step]);
      }

      @Override
      public void released(int step)
      {
        // Releasing on the starting step changes nothing; any other step is stored, saved and
        // rebuilt.
        if (step == index)
          return;
        pick.pick(step);
        SettingsMenu.this.changed();
      }
    });
    rowValue = values[index];
    card(title, null, s, false, enabled);
  }

  /** A row of multi-select chips, for items that may be on at once. onPick toggles one. */
  private void multiRow(String title, String subtitle, String[] labels, boolean[] on, boolean enabled,
                        Choice onPick)
  {
    // Chips wrap across lines; a ticked chip is highlighted and starts with a check mark.
    Ui.FlowLayout flow = new Ui.FlowLayout(activity, dp(2));
    for (int i = 0; i < labels.length; i++) {
      final int index = i;
      TextView chip =
          Ui.chip(activity, (on[i] ? "✓ " : "") + labels[i], on[i], enabled, v -> {
        // onPick flips one item; changed() then saves and rebuilds so every chip shows the new
        // state.
        onPick.pick(index);
        changed();
      });
      flow.addView(chip);
    }
    StringBuilder sum = new StringBuilder();
    for (int i = 0; i < labels.length; i++)
      if (on[i])
        sum.append(sum.length() > 0 ? ", " : "").append(labels[i]);
    // Example: FPS and GPU % on give "FPS, GPU %"; with none on the value is Off.
    rowValue = sum.length() > 0 ? sum.toString() : Tr.t("Off");
    card(title, subtitle, flow, true, enabled);
  }

  /**
   * No value, so the button fills the row; a null button gives a disabled "–" chip.
   */
  void actionRow(String title, String subtitle, String button, Runnable run)
  {
    valueRow(title, subtitle, null, button, button != null, run);
  }

  void valueRow(String title, String value, String button, Runnable run)
  {
    // The button is enabled only when it has a text.
    valueRow(title, value, button, button != null, run);
  }

  void valueRow(String title, String value, String button, boolean enabled, Runnable run)
  {
    valueRow(title, null, value, button, enabled, run);
  }

  /**
   * Every button runs its action and then changed(), so each action is followed by a save and a
   * rebuild, also one that only opens a sheet.
   */
  private void valueRow(String title, String subtitle, String value, String button, boolean enabled, Runnable run)
  {
    LinearLayout right = new LinearLayout(activity);
    if (value != null) {
      TextView val = Ui.text(activity, value, 13, 0xffffffff);
      val.setGravity(Gravity.CENTER);
      val.setSingleLine(true);
      val.setEllipsize(TextUtils.TruncateAt.END);
      val.setPadding(dp(4), 0, dp(4), 0);
      val.setBackgroundColor(LauncherActivity.SURFACE);
      right.addView(val, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }
    // A null button shows "–" and is disabled.
    TextView act = Ui.chip(activity, button == null ? "–" : button.toUpperCase(Locale.ROOT), false,
                           enabled && button != null, v -> {
      run.run();
      changed();
    });
    // Without a value the button fills the row; next to a value it takes its own width.
    LinearLayout.LayoutParams alp = value == null ?
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1) :
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    if (value != null)
      alp.leftMargin = dp(2);
    right.addView(act, alp);
    // The row itself is never dimmed; only the button shows the disabled state.
    card(title, subtitle, right, false, true);
  }

  private int dp(int v)
  {
    // Converts density-independent pixels to pixels for this activity's display.
    return Ui.dp(activity, v);
  }

  static boolean disabled(int index)
  {
    return false;
  }

  static boolean risky(int index)
  {
    // Only the Cheats section counts as risky.
    return index == CHEATS;
  }
}
