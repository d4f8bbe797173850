/*
 * Tests TexturePacks against a texture folder that @Before builds with two mods, a dump folder, a
 * loose file, a zip and a hidden folder. Each file is chosen to trigger one count or warning.
 * Packs come from load, are reordered and ticked in memory, then stored with save, and envValue
 * turns them into the colon-joined folder list handed to the game. countMissing reports per-pack
 * Info through a callback that needs the main looper run, and recount drops those results. The
 * game-tab test reaches the same functions through GameActivity's menu.
 */
package com.zalvenia.basara;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TexturePacksTest {
    /**
     * Only the leading signature bytes of each format. The counts go by content, so a PNG named
     * .dds counts as renamed and a JPEG named .png as unreadable.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final byte[] DDS = {'D', 'D', 'S', ' ', 124, 0, 0, 0};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0};
    /**
     * One texture name placed in ModA, ModB and the dump folder, to exercise which ticked mod
     * wins.
     */
    private static final String SHARED = "tex1_64x64_1a2b3c4d5e6f7a8b_5";
    private File dir;
    private AppSettings settings;

    private void put(String path, byte[] data) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    @Before
    public void textures() throws Exception {
        settings = new AppSettings(RuntimeEnvironment.getApplication());
        ShadowEnvironment.addExternalDir("sdcard");
        dir = AppFiles.textureDir();
        put("ModA/" + SHARED + ".png", PNG);
        put("ModA/ui/tex1_32x32_00000000000000aa_$_9.DDS", DDS);
        put("ModA/tex1_8x8_00000000000000bb_0123456789abcdef_8_mip1.dds", PNG);  // a PNG named .dds
        put("ModB/" + SHARED + ".png", PNG);
        put("ModB/a/tex1_16x16_00000000000000cc_3.png", PNG);
        put("ModB/b/tex1_16x16_00000000000000cc_3.dds", DDS);                    // the same texture twice
        put("ModB/tex1_16x16_00000000000000dd_3.png", JPEG);                     // a JPEG named .png
        put("ModB/cover.png", PNG);                                              // a name that can't match
        put("ModB/notes.txt", new byte[1]);
        // The dump folder holds the shared name too, yet load lists no pack for it, and "*" counts
        // only the loose file.
        put("dump/RBSJ08/" + SHARED + ".png", PNG);
        put("tex1_4x4_00000000000000ee_1.png", PNG);                             // loose
        put("HD Pack.zip", new byte[1]);
        new File(dir, ".thumbnails").mkdir();
        // Counts live in TexturePacks' static state, so this clears any that an earlier test left.
        TexturePacks.recount();
    }

    private static String names(List<TexturePacks.Pack> packs) {
        StringBuilder b = new StringBuilder();
        // '+' for ticked and '-' for not, in list order, so one string pins down both order and
        // ticks.
        for (TexturePacks.Pack p : packs) b.append(p.on ? '+' : '-').append(p.name).append(' ');
        return b.toString().trim();
    }

    /** The Textures tab in the game: counts and warnings, Tick all, the order and Rescan; the ticked
     *  mods then go to the game top first. */
    @Test
    public void texturesTabInTheGame() throws Exception {
        Screens.readyGame(RuntimeEnvironment.getApplication());
        settings.setCustomTextures(true);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.onMenu();
        View menu = Screens.top();
        Screens.click(menu, "TEXTURES");
        // The tab checks mods in the background, so this waits until the checking text is gone.
        Screens.await(() -> !Screens.text(menu).contains("Checking the mods…"));
        assertTrue(Screens.text(menu).contains("No mod ticked: the game uses its own textures."));
        assertTrue(Screens.text(menu).contains("⚠ HD Pack.zip is still packed"));
        Screens.click(menu, "TICK ALL");
        String shown = Screens.text(menu);
        // Three packs are on: "*", ModA and ModB. The 5 textures are the loose one, ModA's three
        // and ModB's cc, with the shared name counted once.
        assertTrue(shown, shown.contains("3 mods on, 5 textures, 1 MB"));
        assertTrue(shown.contains("1 textures are in more than one ticked mod: the higher mod's are used."));
        // The unreadable file is the JPEG named .png in ModB.
        assertTrue(shown.contains("⚠ 1 files are neither PNG nor DDS inside"));
        View modA = Screens.find(menu, "ModA");
        while (Screens.find(modA, "▼") == null) modA = (View) modA.getParent();
        Screens.click(modA, "▼");
        // Moving ModA down puts it below ModB, while "*" stays first.
        assertEquals("+* +ModB +ModA", names(TexturePacks.load(settings, dir)));
        put("ModA/tex1_2x2_00000000000000ff_1.png", PNG);
        // A file added after the count isn't seen until Rescan, so info still reports 3.
        assertEquals(3, TexturePacks.info("ModA").valid);
        Screens.click(menu, "RESCAN");
        // Rescan counts again in the background; the wait ends once ModA shows the new file.
        Screens.await(() -> TexturePacks.info("ModA") != null && TexturePacks.info("ModA").valid == 4);

        // What GameActivity's start hands the game as BASARA_TEXTURE_PACKS.
        assertEquals(dir + ":" + new File(dir, "ModB") + ":" + new File(dir, "ModA"),
                TexturePacks.envValue(TexturePacks.load(new AppSettings(game), dir), dir));
    }

    @Test
    public void orderAndTicksPersist() throws Exception {
        List<TexturePacks.Pack> packs = TexturePacks.load(settings, dir);
        assertEquals("-* -ModA -ModB", names(packs));
        // Moves ModB from index 2 to the front, then ticks it and "*", which has slid to index 1.
        packs.add(0, packs.remove(2));
        packs.get(0).on = true;
        packs.get(1).on = true;
        TexturePacks.save(settings, packs);
        // A new folder whose name has a comma and a space shows up unticked at the end, after the
        // stored packs.
        put("Mod C, new/x.png", PNG);
        // ModA is moved out of the folder, so load drops its stored entry.
        assertTrue(new File(dir, "ModA").renameTo(new File(Files.createTempDirectory("gone").toFile(), "ModA")));
        packs = TexturePacks.load(settings, dir);
        assertEquals("+ModB +* -Mod C, new", names(packs));
        // envValue lists only ticked packs, in order, with "*" standing for the texture folder
        // itself.
        assertEquals(new File(dir, "ModB").getAbsolutePath() + ":" + dir.getAbsolutePath(),
                TexturePacks.envValue(packs, dir));
        // A folder that doesn't exist gives an empty list.
        assertTrue(TexturePacks.load(settings, new File(dir, "gone")).isEmpty());
    }

    @Test
    public void countMissingMeasuresThePacks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<TexturePacks.Pack> packs = TexturePacks.load(settings, dir);
        boolean[] done = {false};
        // The loop below runs the main looper by hand, since the callback only runs when the
        // looper is idled.
        TexturePacks.countMissing(activity, dir, packs, () -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);

        TexturePacks.Info a = TexturePacks.info("ModA"), b = TexturePacks.info("ModB");
        // ModA's valid files are the shared PNG, the .DDS and the renamed one; two count as DDS by
        // name in either case, and 24 bytes is three 8-byte files.
        assertEquals(3, a.valid);
        assertEquals(2, a.dds);
        assertEquals(1, a.renamed);
        assertEquals(1, a.seen);
        assertEquals(24, a.bytes);
        assertEquals(3, b.valid);
        // In ModB, the cc texture in a/ and b/ is one duplicate, the JPEG is unreadable and
        // cover.png has a name that can't match.
        assertEquals(1, b.duplicates);
        assertEquals(1, b.unreadable);
        assertEquals("tex1_16x16_00000000000000dd_3.png", b.unreadableSample);
        assertEquals(1, b.bad);
        assertEquals("cover.png", b.badSample);
        // "*" counts only the loose file at the top level.
        assertEquals(1, TexturePacks.info("*").valid);
        assertEquals(0, TexturePacks.info("*").seen);

        // ModA above ModB: the shared texture counts against ModB only while both are ticked.
        packs = Arrays.asList(packs.get(1), packs.get(2));
        packs.get(0).on = packs.get(1).on = true;
        // ModA sits above ModB, so only ModB loses the shared texture, and only while ModA is
        // ticked too.
        Map<String, Integer> o = TexturePacks.overridden(packs);
        assertEquals(0, (int) o.get("ModA"));
        assertEquals(1, (int) o.get("ModB"));
        packs.get(0).on = false;
        assertEquals(0, (int) TexturePacks.overridden(packs).get("ModB"));

        TexturePacks.recount();
        // After recount the earlier results are gone, and info gives null.
        assertNull(TexturePacks.info("ModA"));
    }

    @Test
    public void reportAndArchives() throws Exception {
        assertEquals(Arrays.asList("HD Pack.zip"), TexturePacks.archives());
        // With no texture_report.txt there's nothing in use yet.
        assertTrue(TexturePacks.used(dir).isEmpty());
        // Tab-separated lines: pack name, loaded count, failed count and an optional sample name.
        put("texture_report.txt", "ModA\t12\t0\nModB\t3\t2\ttex1_16x16_00000000000000dd_3.png\n"
                .getBytes("UTF-8"));
        Map<String, TexturePacks.Used> used = TexturePacks.used(dir);
        assertEquals(12, used.get("ModA").ok);
        assertEquals(2, used.get("ModB").failed);
        assertEquals("tex1_16x16_00000000000000dd_3.png", used.get("ModB").failedSample);
    }
}
