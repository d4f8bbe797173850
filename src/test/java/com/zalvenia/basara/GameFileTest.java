/*
 * Drives the launcher's disc flow from start to finish under Robolectric, using generated disc
 * images written into the Downloads folder. It covers extracting into the game folder, reading
 * straight from the file, refusing another game's ID, listing changed archives, cancelling, and
 * the system picker path. setUp loads the reference archive list, which both the image builder and
 * the assertions use, so every image carries the same paths and sizes unless a test edits a copy.
 * Lower-level checks call DiscImport and AppFiles directly for cancel, space and absent-path
 * results, and for run-log pruning.
 */
package com.zalvenia.basara;

import static com.zalvenia.basara.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFileTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Maps each archive path to its expected byte size, read from disc_archives.txt in file order;
     * several tests use the first and last keys as fixed picks.
     */
    private final Map<String, Long> ref = new LinkedHashMap<>();
    private File downloads;

    @Before
    public void setUp() throws Exception {
        // Gives the emulated device external storage, so FileBrowser.downloads() resolves to a
        // real folder the images can be written into.
        ShadowEnvironment.addExternalDir("storage");
        downloads = FileBrowser.downloads();
        downloads.mkdirs();
        // Each line that is neither a comment nor blank reads "path size", split on a space; the
        // trim drops anything left after the number, such as a carriage return.
        for (String line : new String(ctx.getAssets().open("disc_archives.txt").readAllBytes()).split("\n"))
            if (!line.startsWith("#") && !line.isBlank()) ref.put(line.split(" ")[0], Long.parseLong(line.split(" ")[1].trim()));
    }

    /** Extract, another game's ID, then Read from File, all from the launcher's file browser. */
    @Test
    public void extractOtherGameAndReadFromFile() throws Exception {
        File good = image("basara.iso", "RBSJ08", ref);
        image("other.iso", "RSBJ01", ref);
        // A non-image file in Downloads, which pickAndChoose asserts the browser leaves out.
        Files.write(new File(downloads, "notes.txt").toPath(), new byte[1]);

        LauncherActivity a = pickAndChoose("basara.iso", "Extract");
        awaitGameStart(a);
        File game = AppFiles.gameDir(ctx);
        // Extraction writes the image's first 0x440 bytes as sys/boot.bin, the same span image()
        // fills with the header.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(good.toPath()), 0x440),
                Files.readAllBytes(new File(game, "sys/boot.bin").toPath()));
        for (Map.Entry<String, Long> e : ref.entrySet())
            assertEquals(e.getKey(), (long) e.getValue(), new File(game, e.getKey()).length());
        // The builder fills each file with its name's first letter, so the last byte of the first
        // archive shows its data came from the right offset.
        String first = ref.keySet().iterator().next();
        byte[] data = Files.readAllBytes(new File(game, first).toPath());
        assertEquals(new File(first).getName().charAt(0), data[data.length - 1]);
        assertTrue(AppFiles.gameReady(ctx));
        assertNull(AppFiles.discDifferences(ctx));

        // An image with a different ID is rejected with the ID and title in the message; no game
        // starts, the earlier extraction stays ready, and no file source is recorded.
        a = pickAndChoose("other.iso", "Extract");
        await(() -> text().contains("Couldn't load the game"));
        assertTrue(text(), text().contains("RSBJ01 (Some Other Game)"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(AppFiles.gameReady(ctx));
        assertNull(AppFiles.gameSource(ctx));

        // Switching to Read from File records the image's URI as the source and removes the
        // extracted folder, while the game still counts as ready.
        a = pickAndChoose("basara.iso", "Read from File");
        awaitGameStart(a);
        assertEquals(Uri.fromFile(good), AppFiles.gameSource(ctx));
        assertFalse(game.exists());
        assertTrue(AppFiles.gameReady(ctx));
        assertNull(AppFiles.discDifferences(ctx));
    }

    /** Archive sizes unlike the reference, one missing: both ways load the file, and the
     *  changed-disc warning lists them before the start. */
    @Test
    public void changedArchivesAreListed() throws Exception {
        // A copy with the last archive 4 bytes larger and the first one removed; the reference map
        // stays unchanged so the expected text can quote the original sizes.
        Map<String, Long> changed = new LinkedHashMap<>(ref);
        String last = new ArrayList<>(ref.keySet()).get(ref.size() - 1);
        changed.put(last, ref.get(last) + 4);
        changed.remove(ref.keySet().iterator().next());
        image("changed.iso", "RBSJ08", changed);
        // The missing first archive is listed before the changed last one; with a last size of
        // 1000 the second line reads "<path>: 1004 bytes, the original has 1000".
        String expected = ref.keySet().iterator().next() + ": missing\n" + last + ": " + (ref.get(last) + 4)
                + " bytes, the original has " + ref.get(last);
        // Both import ways must stop at the same warning and start the game only after Play
        // Anyway.
        for (String how : new String[] { "Extract", "Read from File" }) {
            LauncherActivity a = pickAndChoose("changed.iso", how);
            await(() -> text().contains("This isn't the original disc"));
            assertEquals(expected, AppFiles.discDifferences(ctx));
            assertTrue(text().contains(expected));
            click("Play Anyway");
            awaitGameStart(a);
        }
    }

    /** Cancel while extracting: the earlier game stays in place, nothing starts, and Play starts it. */
    @Test
    public void cancelledExtractKeepsTheEarlierGame() throws Exception {
        // Sets up an already extracted game whose boot.bin must survive the cancelled import byte
        // for byte.
        Screens.readyGame(ctx);
        File boot = new File(AppFiles.gameDir(ctx), "sys/boot.bin");
        byte[] before = Files.readAllBytes(boot.toPath());
        Map<String, Long> big = new LinkedHashMap<>(ref);
        // An extra archive of 64 MiB (64 << 20 bytes) keeps extraction running long enough for
        // Cancel to land while it works.
        big.put("files/data/a.big", 64L << 20);
        image("big.iso", "RBSJ08", big);
        Intent disc = new Intent(ctx, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_ACTION, LauncherActivity.ACTION_DISC);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, disc).setup().get();
        idle();
        click("big.iso");
        // No looper run between the taps: the progress posts would keep it busy until the end.
        press("Extract");
        // The progress dialog opened by Extract; after Cancel it must close and stay the latest
        // dialog, so no error dialog follows it.
        Dialog loading = ShadowDialog.getLatestDialog();
        press("Cancel");
        await(() -> !loading.isShowing());
        assertArrayEquals(before, Files.readAllBytes(boot.toPath()));
        // The temporary import marker in the data folder is gone after the cancel.
        assertFalse(new File(AppFiles.dataDir(ctx), "game.importing").exists());
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        Screens.click(a.getWindow().getDecorView(), "Play");
        awaitGameStart(a);
    }

    /** Without file access the system picker hands over the file; Read from File keeps its place,
     *  and the access gate still comes before the game. */
    @Test
    public void systemPickerWithoutFileAccess() throws Exception {
        File good = image("basara.iso", "RBSJ08", ref);
        // Denying the all-files-access app op makes the browser offer the system picker, and keeps
        // the access gate in front of the game.
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                android.os.Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent disc = new Intent(ctx, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_ACTION, LauncherActivity.ACTION_DISC);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, disc).setup().get();
        idle();
        click("Use System Picker");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Feeds the picked file's URI back as if the document picker had returned it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(good)));
        click("Read from File");
        await(() -> text().contains("Allow file access first"));
        assertEquals(Uri.fromFile(good), AppFiles.gameSource(ctx));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** The reader's own stops: Cancel from the listener, too little space, absent paths. */
    @Test
    public void extractStopsAndAbsentPaths() throws Exception {
        File img = image("basara.iso", "RBSJ08", ref);
        File out = new File(ctx.getCacheDir(), "out");
        out.mkdirs();
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(img, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // A progress listener that returns false stops extraction with the CANCELLED result.
            assertEquals(DiscImport.CANCELLED, DiscImport.extract(pfd.getFd(), out.getPath(), Long.MAX_VALUE, (d, t) -> false));
            // A limit of 10 bytes is below the image's total, so extraction ends with a message
            // starting "Not enough space".
            assertTrue(DiscImport.extract(pfd.getFd(), out.getPath(), 10, (d, t) -> true).startsWith("Not enough space"));
            // fileSizes answers each path in the order asked: -1 for a path absent from the FST,
            // the real size otherwise.
            assertArrayEquals(new long[] { -1, ref.values().iterator().next() },
                    DiscImport.fileSizes(pfd.getFd(), new String[] { "files/none.arc", ref.keySet().iterator().next() }));
        }
        // A header of 0x440 zero bytes is reported as not a disc image.
        assertTrue(AppFiles.headerProblem(new byte[0x440]).contains("isn't a disc image"));
    }

    @Test
    public void runLogsKeepTheTwentyNewest() throws Exception {
        File logs = AppFiles.homeSub("Logs");
        // Twenty-five old run folders, seconds 10 to 34, named so they sort by time.
        for (int i = 10; i < 35; i++) new File(logs, "2001-01-01_00-00-" + i).mkdirs();
        // Creating a run prunes the folder to twenty: the new run plus the 19 newest old ones (16
        // to 34), so 10 to 15 are deleted and 16 sorts first.
        File run = AppFiles.newRunLogDir();
        assertTrue(new File(run, "log").isDirectory() && new File(run, "crash").isDirectory());
        String[] kept = logs.list();
        Arrays.sort(kept);
        assertEquals(20, kept.length);
        assertEquals("2001-01-01_00-00-16", kept[0]);
    }

    // --- helpers -------------------------------------------------------------------

    /** Opens the launcher's file browser (the "choose another file" request), taps the file, then how. */
    private LauncherActivity pickAndChoose(String file, String how) {
        // Starts the launcher on its disc action, which opens the file browser over Downloads.
        Intent i = new Intent(ctx, LauncherActivity.class).putExtra(LauncherActivity.EXTRA_ACTION, LauncherActivity.ACTION_DISC);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class, i).setup().get();
        idle();
        assertFalse(text().contains("notes.txt"));
        click(file);
        click(how);
        return a;
    }

    private void awaitGameStart(LauncherActivity a) throws Exception {
        // Peeks first so the wait doesn't consume the intent, then takes it so later checks in the
        // same test see only newer starts.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * text, click and press act on whatever top() returns at the moment of the call.
     */
    private static String text() { return Screens.text(top()); }

    private static void click(String label) { Screens.click(top(), label); }

    private static void press(String label) { Screens.press(top(), label); }

    /** A stand-in disc image: header, FST (offsets and sizes >>2) and names, then each file filled with its name's first letter. */
    private File image(String name, String id, Map<String, Long> files) throws Exception {
        // Nested TreeMaps mirror the folder tree with paths relative to files/; TreeMap keeps
        // names sorted, which fixes the entry order.
        TreeMap<String, Object> root = new TreeMap<>();
        for (Map.Entry<String, Long> e : files.entrySet()) add(root, e.getKey().substring("files/".length()), e.getValue());
        // An extra 100-byte file at the root, beside the reference archives.
        add(root, "opening.bnr", 100);
        List<long[]> entries = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        // Entry 0 is the root folder with an empty name, hence the single 0 byte in the name
        // table; its last field is filled once the count is known.
        entries.add(new long[] { 1, 0, 0, 0 });
        names.write(0);
        // File data starts at 0x8000, and end tracks the next free offset; it is an array so that
        // emit can advance it.
        long[] end = { 0x8000 };
        emit(root, 0, entries, names, end, fileNames);
        // A folder's last field is the index just past its subtree, which for the root is the
        // entry count.
        entries.get(0)[3] = entries.size();
        ByteBuffer b = ByteBuffer.allocate((int) end[0]);
        // The ID goes at offset 0, a fixed word at 0x18, and from 0x20 a title chosen by the ID
        // prefix.
        b.put(id.getBytes()).putInt(0x18, 0x5D1C9EA3).position(0x20);
        b.put((id.startsWith("RBSJ") ? "SENGOKU BASARA2 HEROES" : "Some Other Game").getBytes());
        // 0x424 holds the FST offset and 0x428 its length, both shifted right by 2; the length is
        // rounded up, so 10 entries and 61 name bytes give (120 + 61 + 3) >> 2 = 46.
        b.putInt(0x424, 0x440 >> 2).putInt(0x428, (entries.size() * 12 + names.size() + 3) >> 2).position(0x440);
        // Each entry takes 12 bytes: the type in the top byte with the name offset below it, then
        // two words whose meaning depends on the type.
        for (long[] e : entries) b.putInt((int) (e[0] << 24 | e[1])).putInt((int) e[2]).putInt((int) e[3]);
        b.put(names.toByteArray());
        int f = 0;
        // fileNames was filled in the same walk as the file entries, so the f-th file entry gets
        // the f-th name's first letter over exactly its size in bytes.
        for (long[] e : entries)
            if (e[0] == 0) Arrays.fill(b.array(), (int) e[2] << 2, (int) ((e[2] << 2) + e[3]), (byte) fileNames.get(f++).charAt(0));
        File out = new File(downloads, name);
        Files.write(out.toPath(), b.array());
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void add(TreeMap<String, Object> dir, String path, long size) {
        // Splits off the first segment; "data/a.big", for example, puts "a.big" with its size into
        // a "data" subfolder created on first use.
        String[] p = path.split("/", 2);
        if (p.length == 1) dir.put(p[0], size);
        else add((TreeMap<String, Object>) dir.computeIfAbsent(p[0], k -> new TreeMap<String, Object>()), p[1], size);
    }

    @SuppressWarnings("unchecked")
    private static void emit(TreeMap<String, Object> dir, int parent, List<long[]> entries, ByteArrayOutputStream names,
            long[] end, List<String> fileNames) {
        // A depth-first walk: each folder's entry is added before its contents, the order the
        // index fields rely on.
        for (Map.Entry<String, Object> e : dir.entrySet()) {
            long[] entry = { 0, names.size(), 0, 0 };
            names.writeBytes(e.getKey().getBytes());
            names.write(0);
            entries.add(entry);
            if (e.getValue() instanceof TreeMap) {
                entry[0] = 1;
                // A folder stores its parent's index and, once its children are emitted, the index
                // just past them.
                entry[2] = parent;
                emit((TreeMap<String, Object>) e.getValue(), entries.size() - 1, entries, names, end, fileNames);
                entry[3] = entries.size();
            } else {
                // A file stores its data offset >> 2 and its size; the next offset moves by the
                // size rounded up to 4, so 5 bytes advance it by 8.
                entry[2] = end[0] >> 2;
                entry[3] = (Long) e.getValue();
                end[0] += (entry[3] + 3) & ~3;
                fileNames.add(e.getKey());
            }
        }
    }
}
