/*
 * Holds a hard-coded, newest-first table of release notes and turns the part from 1.0 up to the
 * newest release into a full-screen dialog built entirely in code. When the class loads, ALL is
 * filtered into ENTRIES. Each ReleaseNotes instance then builds a header, a swipeable row of
 * version tabs, a scrolling content area and a Done button, and renders entry 0. Tapping a tab
 * calls showEntry, which restyles the tabs and rebuilds the content through group, one section per
 * non-empty list. The showIfNew methods compare a build key, made from the package version code
 * and the newest title, with the one stored in AppSettings, store the new key, and only then open
 * the dialog.
 */
package com.zalvenia.basara;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/** What's New: one {@link Entry} per release, newest first, and only the sections that are not
 *  empty are shown. Opened once per build by {@code showIfNew}, and any time by {@code showAll}. */
final class ReleaseNotes {

    /**
     * One release as displayed: version is the tab label and heading, title and date form the
     * subtitle, and the three arrays hold the bullet lines of the Added, Fixed and Known issues
     * sections in display order.
     */
    private static final class Entry {
        /**
         * version is not unique in ALL ("0.9.0 Beta" appears five times), so lookups by version
         * settle on the first match, which in this newest-first table is the newest entry with
         * that label.
         */
        final String version, title, date;
        /**
         * An empty array hides its section, as in entry 1.0, whose Fixed list is new String[0];
         * group reads length at once, so each of these must be a real array, not null.
         */
        final String[] added, fixed, known;
        Entry(String version, String title, String date,
                String[] added, String[] fixed, String[] known) {
            // Values are stored as given: the constructor neither copies nor checks the arrays.
            this.version = version; this.title = title; this.date = date;
            this.added = added; this.fixed = fixed; this.known = known;
        }
    }

    /** Newest first. */
    private static final Entry[] ALL = {
        new Entry("1.2.1", "Hotfix: smoother menus, cutscenes and ultimates", "2026-11-09",
            new String[]{
                "Choose how the game file is used: Extract (as before, about 4 GB) or Read, which plays the ISO or RVZ where it is, without extracting, for phones with little free space.",
                "If the GPU stops responding and the game closes, Render Resolution is lowered one step for the next start, and the app tells you.",
                "OpenGL ES on PowerVR phones now sends the 3D models the way their driver is made for.",
                "Clearer Restart marks in the menu: settings that apply only after a restart carry a yellow \"⟳ Restart\" tag instead of *. Change one and its row turns yellow, the footer says how many changes wait for Restart, and the Restart button lights up.",
                "A texture mod added to the Textures folder starts unticked: tick it in Settings > Textures to use it.",
                "Your save is copied to Basara2Heroes/Saves/Auto whenever it changes, and comes back by itself after the app is uninstalled and installed again (needs \"All files access\")."},
            new String[]{
                "Menus, character select, cutscenes and ultimates could drop to about 5 fps on Vulkan: frames piled up behind the GPU and were thrown away. The renderer now keeps at most two frames waiting.",
                "Dynamic Resolution did nothing at 1x: it can go down to 240 lines again, as in 1.1, and now notices a GPU that falls behind even on phones that don't report GPU times.",
                "Fewer full-screen GPU passes in effects that copy the picture (ultimates, cutscenes, smoke).",
                "Thermal Control could hold the game at 30 fps until the app was closed. The battery temperature no longer turns on the 30 fps drawing.",
                "The game could close with \"invalid tex offset\" on some Mali phones.",
                "Generic gamepads: the right stick and the D-pad work (D-pad from the hat, right stick from the Z/RZ axes).",
                "Some generic USB gamepads (for example \"810 Twin USB Gamepad\") were seen as a keyboard, so their Gamepad Buttons map did nothing. They now work as a gamepad.",
                "The log records the fps every 10 seconds again, so reports show where the game slowed down.",
                "Custom textures showed only after leaving and entering a screen again (Conquest character select). They now appear as soon as the file is loaded.",
                "PowerVR B-Series (BXM) with Graphics Compatibility Off drew a black game picture behind the on-screen buttons.",
                "Settings and texture mods had no effect when the game's Config.toml had been copied in from a PC or a file manager.",
                "PowerVR B-Series phones with an older Vulkan driver (for example ADVAN S50) drew a black game picture even with Graphics Compatibility On.",
                "The game could close in battle with \"unknown texture format\" on some Mali phones: the graphics data is now read with the right size.",
                "Crackling sound on phones whose audio takes large chunks at once (for example Helio G85 with Recording-Friendly Audio).",
                "The game could close right after an update with \"No DVD root is configured\"."},
            new String[]{
                "Staging build: please send Share Log after playing a menu, a cutscene and an ultimate."}),
        new Entry("1.2", "Straight into the game, settings while playing", "2026-11-07",
            new String[]{
                "No launcher: the app opens straight into the game. Your ISO or RVZ is chosen once, the first time; after that the icon goes right to the battlefield.",
                "Every setting is in the game's menu (Back, or the gear): Display, Graphics, Textures, Performance, Controls, Save Data, Cheats and System.",
                "Restart beside Quit in the menu: the game starts again, so settings marked Restart needed apply.",
                "Display Resolution, V-Sync and Sustained Performance now apply at once while playing, without a restart.",
                "Settings > System in the game: change the game file, check for updates, Share Log, Device Info, language and Reset and Clear.",
                "New Vulkan renderer: the game now talks to the phone's Vulkan driver directly on every Vulkan phone. Older drivers without the newest Vulkan features get a mode made for them.",
                "Graphics > Renderer: Auto, Vulkan, WebGPU 1.2, WebGPU 1.0 and OpenGL ES (Experimental). WebGPU 1.0 is the renderer of version 1.0, for phones that ran 1.0 smoother.",
                "Custom GPU drivers: Settings > Graphics > Install GPU Driver takes a Turnip driver zip for Adreno phones. On Adreno 6xx it usually takes much of the GPU's load off.",
                "Low-End Preset now has two levels: Low-End (480p) and Ultra Low (Display Resolution 360p, Render Resolution 0.75x, the 30 FPS Lock and GX Thread) for phones that drop in the heaviest effects.",
                "Display Resolution 360p: a new step below 480p for the slowest GPUs.",
                "Dynamic Resolution handles big effects: when a Basara art or ultimate pushes the GPU far past its limit, the picture drops for a moment and climbs back once the effect is over.",
                "Thermal Control on every phone: reads the phone's heat forecast (or the battery temperature where there is none) and eases the load before the phone throttles.",
                "Busy battles no longer lose speed on mid and low-end phones: a frame that ran a little late used to wait for the next screen refresh as well. The game now keeps full speed there, and the GX thread does less bookkeeping.",
                "Less work per frame: draws that share their settings reuse them instead of sending a copy, and the game thread checks its timers far less often.",
                "Smaller download: the APK is about 44 MB instead of 109 MB.",
                "One look for the touch buttons: clean round outlines with white icons. Button Style and Button Color are gone.",
                "16:9 and Fill Screen stretch the picture again, as in 1.0. The wider view of 1.1 is now Settings > Display > Real Widescreen: it wakes more enemies at the sides, and on slower phones the sound broke up."},
            new String[]{
                "Battles could freeze, show wrong colours, then close on several phones. The game no longer closes there.",
                "PowerVR Rogue phones (for example OPPO with a Helio P-series chip) showed a black screen on Vulkan. They now draw normally without any extra setup.",
                "PowerVR phones closed in battle with \"invalid wrap mode 3\".",
                "Adreno 610 phones with a custom Turnip driver showed black frames and missing layers: the driver now draws without tiling there.",
                "Turnip drivers ran in the slower mode meant for old stock Qualcomm drivers; they now get the full renderer.",
                "Changing Render Resolution with the slider while playing closed the app.",
                "The Restart button in the menu could close the app."},
            new String[]{
                "In heavy battles a frame can briefly show wrong colours or missing textures. Please send Share Log if you see it.",
                "Weak GPUs (Mali-G52 MC2, PowerVR) still slow down in Basara arts and ultimates: use Ultra Low."}),
        new Entry("1.1", "Widescreen, Camera Distance, Android 10 and PowerVR phones", "2026-11-07",
            new String[]{
                "Real widescreen: 16:9 and Fill Screen now show more of the battlefield to the sides instead of stretching the 4:3 picture, so characters keep their shape. Health bars and names above characters stay on them, and screen effects line up.",
                "New Camera Distance (Settings > Display): pull the battle camera back to 1.5x or 2x to see more of the field. Cutscenes and stage intros keep the normal camera, and it is off in LAN play.",
                "New cheat Unlock All (Settings > Cheats): opens every character, stage, skill, weapon and item. It only fills what is still locked; what the game saves stays open after you turn it off.",
                "New look for the Modern touch buttons: lighter round buttons with the controller letter on the rim and a D-pad of four round keys, in the same colours. L is now labelled SWITCH and R GUARD.",
                "Gamepad Buttons (Settings > Controls): choose which gamepad button presses each Classic Controller button. Tap one, press the gamepad button, done; Reset to Default puts back the usual layout.",
                "Graphics > Renderer > Vulkan now also works on Android 10 phones with an older Vulkan driver (for example realme 5, Adreno 610).",
                "On Android 10 phones with four fast CPU cores, the graphics work now runs on the fast cores beside the game.",
                "Android 10 support: the game and the launcher now run on Android 10. File access there is the usual storage permission dialog.",
                "The log now records more when the game stops on a black screen, so such reports can be traced faster.",
                "The launcher checks the game file against the original disc. A changed one (patched or badly converted) gets a warning, Play Anyway still works, and the log says so.",
                "Adreno 5xx phones on Android 10 (for example Redmi Note 7) run the game on OpenGL ES, since their Vulkan driver stops it on the first screens. The launcher says once that this GPU isn't supported.",
                "Graphics > Renderer has a third choice, OpenGL ES, for phones whose Vulkan driver shows a black screen or closes the game."},
            new String[]{
                "16:9 and Fill Screen stretched the game's 4:3 picture sideways, so characters and the field looked squashed. They are now drawn wider instead.",
                "Phones with a PowerVR GPU (for example OPPO phones with Helio G35 or P90) no longer crash on Play with \"Graphics adapter unavailable\".",
                "Some Adreno 610 phones with an older Vulkan driver (for example Redmi Note 13 4G) closed on Play (\"No supported adapters\"). They now start the game the same way as the PowerVR phones above.",
                "Adreno 5xx phones (for example Redmi Note 7) closed on the first screens or as the first battle loaded, inside their Vulkan driver. The game now feeds their driver in a way it handles.",
                "Closing the Wii HOME Menu could crash the game on slow phones (seen on realme 5).",
                "Save import refused a real save when an earlier import had put a wrong file in its place. Only a real save (173,568 bytes) is accepted now, and it always replaces whatever is there.",
                "Save Data's help now says that a data.bin exported from a Wii or Dolphin can be imported.",
                "Renderer Vulkan: if the phone isn't ready to show the picture when you come back to the game (from the home screen or after the screen turns off), the game now waits and tries again instead of closing.",
                "Renderer Vulkan on Android 10: the game takes memory in smaller pieces, and when memory runs short while loading a texture it tries again before giving up, so phones with 2-4 GB of RAM close less often."},
            new String[]{
                "A modified or damaged disc image (for example a patched ISO) stops on a black screen after the first frame. Use your own unmodified RBSJ08 dump.",
                "PowerVR GPUs are slow for this game: use the Low-End Preset.",
                "In 16:9 and Fill Screen the HUD, text and menus are still stretched to the screen's width; only the 3D picture is widened."}),
        new Entry("1.0", "The first release", "2026-11-06",
            new String[]{
                "The whole game runs on Android, from boot through Story battles, with sound, saving and loading. The game's code is recompiled for the phone ahead of time: nothing is emulated.",
                "Load your own disc dump (.iso or .rvz, Wii NTSC-J RBSJ08) straight from the phone.",
                "Runs on most phones: the Low-End Preset sets the lightest settings in one tap, with Display Resolution, Dynamic Resolution, Frameskip, the 30 FPS Lock, GX Thread, Thermal Control and Sustained Performance for the rest.",
                "A sharper picture on stronger phones: render resolution from 0.5x to 4x, FSR1 and SGSR upscaling, HD Textures and custom texture packs (.png or .dds).",
                "Touch controls in two styles, Modern (a picture for each button) or Classic (the controller's letters), and a layout editor that pauses the game: move every button on its own and size it from 50% to 200%. Touch camera, gamepads, tilt and shake work too.",
                "Clean sound without crackle on slow phones, and Recording-Friendly Audio for screen recordings.",
                "Two renderers and custom GPU drivers (Turnip for Adreno, malisx2 for Mali).",
                "Settings in the launcher and in game, cheats, save backup and import, Share Log for bug reports, English and Indonesian."},
            new String[0],
            new String[]{
                "Adreno 618 (Redmi Note 10 Pro and similar): very heavy effects still drop to about 40 fps, the limit of the GPU.",
                "Adreno 610 with the phone's own driver (Redmi Pad SE): use Turnip from Settings > Graphics > GPU Driver."}),
        new Entry("Final Beta", "Experimental features passed testing, new Textures tab", "2026-11-04",
            new String[]{
                "New touch controls in two styles (Settings > Controls > Button Style): Modern shows a picture for what each button does, Classic shows the controller's letters. Blue, with A green, B red, X blue and Y amber.",
                "A new layout editor (Back > Layout): the game pauses and dims, every control moves on its own (A, B, X and Y too), and its size goes from 50% to 200% with the slider, the - and + buttons or a pinch. Opacity, the left stick's mode, Reset and Cancel are on the same panel, and controls snap to the centre lines and to each other.",
                "The right stick hides while Touch camera is on, and comes back when it is off. Touch camera is now off by default.",
                "Every Experimental feature passed testing and is now a regular setting, without warnings: HD Textures, Custom Textures, Dump Textures, Report Texture Keys, the Vulkan renderer, GPU drivers and Thermal Control. The Experimental tab is gone.",
                "New Textures tab: Custom Textures (.png or .dds), Dump Textures, Report Texture Keys and HD Textures in one place. Renderer and GPU Driver moved to Graphics, Thermal Control to Performance.",
                "New Display Resolution (Display): the game sends a smaller picture (960p, 720p or 480p) that the screen stretches for free. Every frame, menus too, takes less GPU work: steadier fps on a slow phone, blurrier picture.",
                "New Low-End Preset (Performance): the lightest settings in one tap (480p, Texture Detail Original, no upscaler, Frameskip, Dynamic Resolution), with Undo. A slow phone gets it by itself once, only for the settings you never changed.",
                "Share Log in System: sends the log of the times you played (the crashed one first) with the device info as one zip, to Discord, Telegram, WhatsApp or any app. Device Info with Copy, and Reset and Clear: reset all settings and clear the caches or logs in one place. The new Developer tab is empty for now.",
                "Low-End Device: a slow phone shows a warning above All settings with the Low-End Preset switch. While it is on, the settings it set stay as they are; Render Resolution can still be changed.",
                "New Sustained Performance (Performance, off by default): speeds the phone can hold for hours, for long sessions without a drop once it gets hot. Only on phones that offer it.",
                "The Vulkan renderer measures at start which memory the game writes its graphics data into fastest on this phone, and uses that one.",
                "Texture Detail now starts at Original, like most phone emulators: less GPU work on every phone. Sharp is one tap away in Graphics.",
                "New Recording-Friendly Audio (System): on phones whose screen recordings come out silent, keeps the game's sound where the recording hears it.",
                "Phones with less than 4.5 GB of RAM keep a smaller cache of HD and custom textures, so the system is less likely to close the game.",
                "The settings tabs are one row you can swipe sideways, and only that row stays at the top while you scroll, so the settings get most of the screen. The Low-End Preset is a smaller card, and the empty Developer tab is gone.",
                "Custom Textures also reads .dds packs (BC1 to BC7). On a GPU without BC textures (most Mali) they are unpacked while loading, so the same pack works on every phone.",
                "Dynamic Resolution with the Vulkan renderer now follows the GPU's own time, so it also lowers the resolution when heavy effects slow the GPU down.",
                "New Upload Memory (Performance, Vulkan renderer): Auto measures at start which memory is faster on this phone; Standard or Cached sets it by hand.",
                "The Low-End Preset also turns on the Performance Overlay with only the FPS counter, so you see what the preset gives. It can be turned off or changed while the preset is on.",
                "The Low-End Preset is now offered on mid-low phones too (Helio G99, Mali-G57 MC2/MC3, Snapdragon 845, and 4 GB phones): Basara arts and busy battles hold their speed better."},
            new String[]{
                "Dynamic Resolution with the 30 FPS Lock lowered the picture down to half for no reason (it measured the GPU against 60 fps). The picture now stays sharp while the game holds 30 fps.",
                "Sound goes straight to Android's low-latency audio output: less crackle and fewer dialog stutters on slow phones. It falls back to the regular output on phones that refuse it, comes back by itself after headphones or Bluetooth change, and pauses while the game is in the background.",
                "Leaving the game from its menu no longer shows \"The game closed unexpectedly\" in the launcher on some phones (Android 16).",
                "HD Textures Live no longer slows the game down while the sharper textures are being made.",
                "Dump Textures no longer slows the game down, and skips movie frames.",
                "GX Thread: busy battles drop fewer frames (the game kept waiting for the graphics thread).",
                "The launcher showed Continue and Stop after the game had closed normally.",
                "Thermal Control stayed at 30 fps on a phone that had only been warm for a moment.",
                "Vulkan renderer: .dds textures on GPUs without BC textures no longer fail to load.",
                "Phones whose GPU the default renderer cannot use (Adreno 610, such as the Redmi Pad SE) closed as soon as the game started. The game now switches to the Vulkan renderer by itself.",
                "The picture could freeze while the game and its sound went on (seen on Adreno 616 with Turnip, when the resolution changed). The screen now recovers by itself within about two seconds."},
            new String[]{
                "Adreno 618 (Redmi Note 10 Pro and similar): very heavy effects still drop to about 40 fps, the limit of the GPU.",
                "malisx2 on Mali-G52 works, but is not faster than the phone's own driver.",
                "Still to be tested once the phones and testers' reports come in: Mali phones (BC textures, malisx2), Adreno 616 (silver enemies) and Adreno 610 (horse riding)."}),
        new Entry("Beta 5", "New launcher, settings in game and GPU drivers", "2026-11-03",
            new String[]{
                "A new upright launcher: Play and the settings in use on the first page, every setting in the tabs below it.",
                "Settings in game: tap the gear at the top left (or press Back). Resolution, upscaler, frameskip, 30 FPS Lock, overlay, texture detail, cheats and touch controls change at once. Settings that need the game to start again are marked in red.",
                "Stop button in the launcher: closes the game waiting in the background.",
                "SGSR upscaling option (Graphics > Upscaler).",
                "Graphics > GPU Driver: install a custom Vulkan driver .zip (Turnip for Adreno, malisx2 for Mali). If the game does not start with it, it switches back to System.",
                "Graphics > Renderer: the Vulkan renderer, lighter than the default on some phones.",
                "Performance > GX Thread: the graphics work runs on its own CPU core, so busy battles run faster on slower phones.",
                "Dynamic Resolution moved from Experimental to Performance.",
                "Logs: every game start has its own folder, Logs/<date and time>, with log/ (console.log) and crash/ (crash reports). The 20 newest are kept.",
                "The launcher asks for file access as soon as it opens, until it is given.",
                "Settings > Controls > Invert Camera: choose which way a drag turns the camera."},
            new String[]{
                "The game closed in Story while riding a horse (\"Missing translated function\").",
                "The game closed on Adreno 610 phones (Poco M3, Redmi 9T) when Dynamic Resolution changed the resolution. It now changes at most every 5 seconds.",
                "malisx2 on Mali-G52 showed a black screen.",
                "The game closed in battle against some bosses (\"Missing translated function\").",
                "Dialogue repeated in short steps when the game ran around 30 fps.",
                "The touch camera turned slowly or not at all on gentle drags. Any drag now turns it at full speed.",
                "Loud battle sound crackled when many effects played at once.",
                "GX Thread: black flashes in the battle preparation screen and white flashes in battle.",
                "Invert Camera now also reverses the right touch stick (both ways), not only camera drags.",
                "Installing this Beta over an ended one still showed \"The Beta has ended\".",
                "Import Save refused a data.bin copied from a Wii or Dolphin (\"not a save of this game\"). It is now read as it is."},
            new String[]{
                "malisx2 on Mali-G52 works, but is not faster than the phone's own driver."}),
        new Entry("Beta 4", "Clean voices, cheats and save backups", "2026-11-02",
            new String[]{
                "Settings > Save Data: back up your save to a .zip and import it again.",
                "Settings > Cheats: money (infinite, or set once to any amount), infinite HP and infinite Basara gauge."},
            new String[]{
                "Dialogue and cutscene voices no longer stutter or repeat when the game runs below 60 fps (Low resolution, 30 FPS Lock, busy battles).",
                "Thermal Control is now off by default and moved to Experimental: it switched to 30 fps when it was not needed.",
                "A character's voice right after picking them no longer plays slow and broken, and the character select no longer pauses for a moment on each pick.",
                "Settings changed in the Start Menu now apply when you Continue the game."},
            new String[0]),
        new Entry("Beta 3", "Older phones", "2026-11-02",
            new String[0],
            new String[]{
                "The game closed right after Play on phones with older CPUs (Snapdragon 662, 665, 460, Helio G80, G85 and similar)."},
            new String[0]),
        new Entry("Beta 2", "Crash reports and Beta switch", "2026-11-01",
            new String[]{
                "Crash reports: when the game closes unexpectedly, the next start saves last_crash.txt in the log folder. Send it with your report.",
                "The developer can now switch the Beta off or ask for a newer one from afar. Offline, it keeps playing."},
            new String[0],
            new String[0]),
        new Entry("Beta 1", "Experimental features and What's New", "2026-11-01",
            new String[]{
                "New Beta numbering: 0.0.1 Beta 1. New Betas are sent by hand for now.",
                "Coming from the old Beta (0.9.0)? Uninstall it once first; later Betas install over each other.",
                "What's New: this screen, after every update, and the full history from the What's New tile.",
                "Settings > Experimental: every unfinished feature in one place, each with its warning.",
                "HD Textures (Experimental): textures are made sharper while you play and kept for next time.",
                "Report Texture Keys (Experimental): lists the game's textures in the log for testers' reports.",
                "The left panel shows the settings in use; the file browser and update screens have the new look.",
                "Language: English or Indonesian, picked from the phone's region (Settings > Display)."},
            new String[]{
                "Custom textures now match the 3D models' palette textures (characters, HUD)."},
            new String[]{
                "HD Textures: textures change from blurry to sharp the first time they appear; uses more RAM and storage.",
                "GX Thread: the sky and some textures can flicker white."}),
        new Entry("0.9.0 Beta", "Texture Detail and custom textures", "2026-11-01",
            new String[]{
                "Texture Detail (Settings > Graphics): sharper ground and walls at low render resolution.",
                "Custom Textures and Dump Textures, Dolphin-style names.",
                "Dynamic Resolution steps back up when the GPU has room."},
            new String[0],
            new String[0]),
        new Entry("0.9.0 Beta", "30 FPS Lock and Thermal Control", "2026-11-01",
            new String[]{
                "30 FPS Lock: a steady 30 FPS while the game and sound keep full speed.",
                "Thermal Control: draws at 30 FPS and lowers resolution while the phone is hot.",
                "GX Thread (Experimental): graphics work on its own CPU core.",
                "Faster skinned characters in battles."},
            new String[0],
            new String[]{
                "GX Thread: textures and the sky can flicker white, so it is off by default."}),
        new Entry("0.9.0 Beta", "Device profiles and the new launcher", "2026-11-01",
            new String[]{
                "The first start picks a render resolution and Frameskip for your phone.",
                "Dynamic Resolution, a new Settings screen and the performance overlay bar.",
                "Touch camera: drag on the empty right side."},
            new String[]{
                "Noise during spoken dialogue.",
                "The picture zoomed in or was cut off after changing resolution in game."},
            new String[0]),
        new Entry("0.9.0 Beta", "Frameskip, FSR1 and Continue", "2026-10-31",
            new String[]{
                "Frameskip Auto, FSR1 upscaling, Skip Boot and a faster start.",
                "Continue: the game keeps running while you are in the launcher.",
                "Smaller touch controls and a layout editor."},
            new String[0],
            new String[0]),
        new Entry("0.9.0 Beta", "First Android Beta", "2026-10-31",
            new String[]{
                "Load your own ISO or RVZ on the phone.",
                "Smoother sound on slow phones (audio stretching)."},
            new String[]{
                "Crashes on phones with little RAM."},
            new String[0]),
    };

    /** Entries from the Final Beta on; the whole list when there is none. */
    private static Entry[] betaEntries() {
        // Linear scan for the first entry whose version is exactly "Final Beta", with
        // case-sensitive equals; since ALL runs newest first, that entry and every one after it
        // form the beta and pre-release history.
        for (int i = 0; i < ALL.length; i++) if (ALL[i].version.equals("Final Beta")) {
            // copyOfRange takes indices from i inclusive to ALL.length exclusive; with "Final
            // Beta" at index 4 of the 15 entries, this returns indices 4 to 14, eleven entries,
            // leaving out 1.2.1, 1.2, 1.1 and 1.0.
            return Arrays.copyOfRange(ALL, i, ALL.length);
        }
        // With no match, the same ALL array object is returned rather than a copy of it.
        return ALL;
    }

    /** Entries up to and including 1.0; the whole list when there is none. */
    private static Entry[] releaseEntries() {
        // copyOf with length i + 1 keeps indices 0 to i; "1.0" sits at index 3, so the result
        // holds four entries (1.2.1, 1.2, 1.1 and 1.0), still newest first.
        for (int i = 0; i < ALL.length; i++) if (ALL[i].version.equals("1.0")) return Arrays.copyOf(ALL, i + 1);
        // Without a "1.0" entry, the dialog would get every entry, down to the oldest beta, as its
        // tabs.
        return ALL;
    }

    /**
     * The entries the dialog shows; an index into this array is the tab index used by showEntry.
     * It is initialized after ALL in textual order, which matters because it reads ALL: placed
     * above it, it would see null and class loading would fail.
     */
    private static final Entry[] ENTRIES = releaseEntries();

    /**
     * Every view is created with this Activity, and dp reads its display density.
     */
    private final Activity activity;
    /**
     * nav holds one tab per ENTRIES element in the same order, so nav child i belongs to
     * ENTRIES[i]; rows holds the selected entry's content and is emptied and refilled on each tab
     * change.
     */
    private final LinearLayout nav, rows;
    /**
     * Kept so showEntry can scroll back to the top after it replaces the content.
     */
    private final ScrollView rowsScroll;
    /**
     * Each instance owns one dialog; showing the notes again builds a fresh instance and a fresh
     * dialog.
     */
    private final Dialog dialog;

    // ---- Entry points -----------------------------------------------------------------------

    /** Identity of this build: version code plus the newest entry's title (the title alone if
     *  the package info cannot be read). */
    private static String build(Activity a) {
        // Any exception while reading the package info, such as the package not being found, drops
        // to the title-only key below.
        try {
            // The key is the long version code, a colon and the newest title; for a version code
            // of 42 it would read "42:Hotfix: smoother menus, cutscenes and ultimates". So a new
            // version code and a changed newest title each count as a new build.
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0)
                    .getLongVersionCode() + ":" + ENTRIES[0].title;
        } catch (Exception e) {
            // This key never equals a stored versioned key, so the notes open once more in that
            // case, after which the title alone is what gets remembered.
            return ENTRIES[0].title;
        }
    }

    /** Shows the notes once per build; they are marked seen before they are shown. */
    static void showIfNew(Activity a, AppSettings s) {
        // If notesSeen returns null, now.equals(null) is false and the notes count as new.
        String now = build(a);
        if (now.equals(s.notesSeen())) return;
        // The key is stored before the dialog is built, so if building or showing fails, or the
        // app is closed while the dialog is open, the same build still never shows the notes
        // again.
        s.setNotesSeen(now);
        // Delegates to showAll, so this variant opens the dialog with no dismiss callback and
        // tells the caller nothing.
        showAll(a);
    }

    /** Same, but reports whether it showed, and runs {@code whenDismissed} when the dialog
     *  closes. */
    static boolean showIfNew(Activity a, AppSettings s, Runnable whenDismissed) {
        // Same key check as the other overload; on a match it returns false and whenDismissed
        // never runs, so a caller waiting for it has to continue by itself.
        String now = build(a);
        if (now.equals(s.notesSeen())) return false;
        s.setNotesSeen(now);
        // The instance is built here instead of through showAll because the listener must be
        // attached to this instance's dialog before show.
        ReleaseNotes n = new ReleaseNotes(a);
        // The dismiss listener fires for Done, which calls dismiss, and also when the dialog is
        // cancelled with Back, since a cancelled Dialog is dismissed as well; whenDismissed is
        // only called at that point, never here.
        n.dialog.setOnDismissListener(d -> whenDismissed.run());
        n.dialog.show();
        // true tells the caller the dialog is up and whenDismissed will run once it closes.
        return true;
    }

    /** The full history. */
    static void showAll(Activity a) {
        // Opens on the newest entry without reading or writing the seen key, so it can be called
        // any number of times.
        new ReleaseNotes(a).dialog.show();
    }

    /**
     * Builds the whole view tree top to bottom inside one vertical panel set as the dialog's
     * content. The nav, rows and rowsScroll fields must all be assigned before the closing
     * showEntry(0), which uses all three.
     */
    private ReleaseNotes(Activity a) {
        this.activity = a;

        // Fixed labels and entry titles go through Tr.t before display, while version labels and
        // dates are shown as written.
        TextView header = text(Tr.t("What's New"), 24, 0xFFFFFFFF);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        // The installed version from Updater.displayVersion is appended to a fixed prefix and does
        // not change with the selected tab.
        TextView installed = text(Tr.t("Installed: Basara ") + Updater.displayVersion(a), 12, LauncherActivity.MUTED);
        // 2dp above and 10dp below separate this line from the header and from the tab row.
        installed.setPadding(0, dp(2), 0, dp(10));

        // Version nav: one tab per entry.
        nav = new LinearLayout(a);
        // The tabs sit side by side in one row; navScroll lets the user swipe it when it is wider
        // than the screen.
        nav.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < ENTRIES.length; i++) {
            // The loop counter is copied to a final local because the click lambda can only
            // capture an effectively final variable.
            final int idx = i;
            LinearLayout tab = new LinearLayout(a);
            tab.setOrientation(LinearLayout.VERTICAL);
            // The padding around each label is the area the selected tab's rounded background
            // fills.
            tab.setPadding(dp(14), dp(8), dp(14), dp(8));
            tab.setClickable(true);
            // A tap re-renders the content for this index; tapping the tab already selected just
            // redraws the same entry.
            tab.setOnClickListener(v -> showEntry(idx));
            TextView ver = text(ENTRIES[i].version, 15, 0xFFFFFFFF);
            ver.setTypeface(LauncherActivity.MEDIUM);
            tab.addView(ver);
            // The second line is the date, except on the first tab, which reads "this version"
            // since ENTRIES[0] is the newest entry in the table.
            tab.addView(text(i == 0 ? Tr.t("this version") : ENTRIES[i].date, 11, LauncherActivity.MUTED));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only tabs after the first get a 6dp gap, so the first tab lines up with the panel's
            // left padding.
            if (i > 0) lp.leftMargin = dp(6);
            nav.addView(tab, lp);
        }
        HorizontalScrollView navScroll = new HorizontalScrollView(a);
        // Only the scroll bar is hidden; the tab row can still be swiped.
        navScroll.setHorizontalScrollBarEnabled(false);
        navScroll.addView(nav);

        rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 14dp above the content separates it from the tab row.
        rows.setPadding(0, dp(14), 0, 0);
        rowsScroll = new ScrollView(a);
        rowsScroll.setVerticalScrollBarEnabled(false);
        // A ScrollView takes one direct child, so every content view goes into rows, and only rows
        // is refilled between entries.
        rowsScroll.addView(rows);

        TextView done = text(Tr.t("Done"), 17, 0xFFFFFFFF);
        done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setGravity(Gravity.CENTER);
        done.setPadding(0, dp(12), 0, dp(12));
        // The accent-coloured background with 24dp corners gives the button rounded ends.
        done.setBackground(rounded(LauncherActivity.ACCENT, dp(24)));

        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel's own background fills the whole full-screen window, including the padded area
        // under the system bars.
        panel.setBackgroundColor(LauncherActivity.BACKGROUND);
        panel.addView(header);
        panel.addView(installed);
        panel.addView(navScroll, matchWidth(0));
        // Height 0 with weight 1 gives the content scroll all the vertical space left after the
        // other children, which keeps Done at the bottom however long an entry is.
        panel.addView(rowsScroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        // Done goes last, with a 10dp gap above it.
        panel.addView(done, matchWidth(dp(10)));

        // A full-screen theme without an action bar, so the panel covers the whole window.
        dialog = new Dialog(a, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(panel);
        // Edge to edge, with the panel padded by the system bars so "Done" stays clear of them.
        SystemBars.edgeToEdge(dialog.getWindow());
        // pad is computed once, outside the listener, and added to the bar insets on each inset
        // pass; at density 2.75 it is 44px, so with a 100px status bar the top padding becomes
        // 144px.
        final int pad = dp(16);
        // Each call sets the padding from scratch, so when the insets change, for example on
        // rotation, the padding follows the current bars instead of adding up.
        panel.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = SystemBars.bars(insets, false);
            v.setPadding(pad + bars.left, pad + bars.top, pad + bars.right, pad + bars.bottom);
            return SystemBars.consumed(insets);
        });
        // Done dismisses rather than cancels, which still triggers any dismiss listener set by
        // showIfNew.
        done.setOnClickListener(v -> dialog.dismiss());

        // The newest entry is rendered first; this call must come after the tab loop because
        // showEntry sets a background on each of nav's children.
        showEntry(0);
    }

    /**
     * Switches the displayed entry: it updates the tab highlight, clears rows, adds the version
     * heading and subtitle, then the three sections. idx must lie between 0 and ENTRIES.length -
     * 1, and the tab listeners and the constructor only pass such values.
     */
    private void showEntry(int idx) {
        // Restyle the nav: the selected version gets a filled pill.
        for (int i = 0; i < ENTRIES.length; i++) {
            // Every tab is visited on each call: the selected one gets a fresh rounded drawable
            // and the others get null, which clears the pill left by the previous selection. Child
            // i maps to ENTRIES[i] only because nav has no other children.
            nav.getChildAt(i).setBackground(i == idx ? rounded(LauncherActivity.RAISED, dp(16)) : null);
        }
        // Clearing first makes a tab switch replace the content instead of stacking the new entry
        // below the old one.
        rows.removeAllViews();
        Entry e = ENTRIES[idx];
        TextView ver = text(e.version, 22, 0xFFFFFFFF);
        ver.setTypeface(Typeface.DEFAULT_BOLD);
        rows.addView(ver);
        // The title goes through Tr.t and the date does not; the two are joined by a middle dot
        // with a space on each side.
        TextView date = text(Tr.t(e.title) + " · " + e.date, 13, LauncherActivity.MUTED);
        date.setPadding(0, dp(2), 0, 0);
        rows.addView(date);

        // Sections always come in the order Added, Fixed, Known issues, each with its own mark and
        // colour; group drops any empty one, so entry Beta 3 shows only Fixed.
        group(Tr.t("Added"), "+", LauncherActivity.ACCENT, e.added);
        group(Tr.t("Fixed"), "\u2713", LauncherActivity.GREEN, e.fixed);
        group(Tr.t("Known issues"), "!", 0xFFFF8080, e.known);
        // Scrolls back to the top so a newly picked entry does not open at the scroll position of
        // the previous, possibly longer, one.
        rowsScroll.scrollTo(0, 0);
    }

    /**
     * Appends one section to rows: a heading, then one rounded card per item, with the icon in a
     * fixed column and the text beside it.
     */
    private void group(String title, String icon, int color, String[] items) {
        // An empty list adds nothing at all, not even the heading, so an entry with no known
        // issues shows no Known issues section.
        if (items.length == 0) return;
        TextView head = text(title, 13, LauncherActivity.MUTED);
        head.setTypeface(LauncherActivity.MEDIUM);
        // The 18dp top margin separates a section from the subtitle or from the last card of the
        // section before.
        rows.addView(head, matchWidth(dp(18)));
        for (String item : items) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Vertical centring keeps the mark level with the middle of a message that wraps over
            // several lines.
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(18), dp(14), dp(14), dp(14));
            // Each card gets its own new drawable with 18dp corners and the surface colour.
            row.setBackground(rounded(LauncherActivity.SURFACE, dp(18)));
            TextView mark = text(icon, 16, color);
            mark.setTypeface(Typeface.DEFAULT_BOLD);
            mark.setGravity(Gravity.CENTER);
            // The mark's column is a fixed 22dp wide, so the message text starts at the same x in
            // every card, whichever icon is used.
            row.addView(mark, new LinearLayout.LayoutParams(dp(22), LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each item goes through Tr.t when it is displayed, while ALL keeps the text as
            // written in the table.
            TextView msg = text(Tr.t(item), 15, 0xFFFFFFFF);
            // Width 0 with weight 1 gives the message all the width left after the mark and its
            // 10dp margin, so long lines wrap inside the card instead of widening it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.leftMargin = dp(10);
            row.addView(msg, lp);
            // Cards span the full width with 8dp between them.
            rows.addView(row, matchWidth(dp(8)));
        }
    }

    // ---- Helpers ----------------------------------------------------------------------------

    private TextView text(String s, int sp, int color) {
        // Every label comes from this helper: a TextView on activity whose size is given in sp, so
        // it follows the user's font scale, and whose colour is ARGB, where 0xFFFFFFFF is opaque
        // white.
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Returns a new solid-colour drawable with all four corners rounded by radius pixels; callers
     * pass radii already converted with dp.
     */
    private static GradientDrawable rounded(int color, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(radius);
        g.setColor(color);
        return g;
    }

    /**
     * Short names for the LayoutParams size constants, used by matchWidth and by the content
     * scroll's params.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Full-width, wrap-height params whose only setting is a top margin in pixels; callers convert
     * it with dp, and 0 means no gap.
     */
    private static LinearLayout.LayoutParams matchWidth(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel; at density
     * 2.625, dp(14) is 36.75, which rounds to 37.
     */
    private int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
}
