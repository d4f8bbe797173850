package com.zalvenia.basara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Export, import and automatic copies of the game's save. The game keeps it in
 * NAND/title/00010000/5242534a/data below the app's own files; this class carries it to and
 * from zip files, bare saves and Wii data.bin files.
 */
final class SaveData {
    private SaveData() {
    }

    private static final String TAG = "Basara";

    /** Where this game's save is kept, relative to the app's data folder. */
    private static final String TITLE = "NAND/title/00010000/5242534a/data";

    /** The save the game reads and writes. */
    private static final String SAVE = "basara2w.dat";

    /** The save's banner, carried along with it. */
    private static final String BANNER = "banner.bin";

    /** This game's title id: "RBSJ" in ASCII below 00010000. */
    private static final long TITLE_ID = 0x00010000_5242534AL;

    /** The size of every save of this game. */
    private static final int SAVE_SIZE = 173_568;

    /** Largest file read as a save. */
    private static final long MAX_FILE = 8L << 20;

    /** Name of the one automatic copy in Saves/Auto, replaced each time. */
    private static final String AUTO_COPY = "latest.zip";

    /** How many before-import backups are kept. */
    private static final int KEEP_BACKUPS = 5;

    /** AES key of Wii SD saves. */
    private static final byte[] SD_KEY = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /** IV of the encrypted header at the start of a data.bin. */
    private static final byte[] SD_IV = {
        0x21, 0x67, 0x12, (byte) 0xE6, (byte) 0xAA, 0x1F, 0x68, (byte) 0x9F,
        (byte) 0x95, (byte) 0xC5, (byte) 0xA2, 0x23, 0x24, (byte) 0xDC, 0x6A, (byte) 0x98};

    /** Size of the encrypted header at the start of a data.bin; the backup header follows it. */
    private static final int DATABIN_HEADER = 0xF0C0;

    /** Request codes of the export and import dialogs. */
    static final int REQUEST_EXPORT = 0x15;

    static final int REQUEST_IMPORT = 0x16;

    /** The save folder holding the most recently written save, standalone or in a profile. */
    static File saveDir(Context context) {
        // Picks the folder whose save is newest. A missing save counts as 0, so any profile save
        // beats a missing standalone one, and ties keep the standalone folder. With no save
        // anywhere, the standalone folder is returned, and an import writes there.
        File dataDir = AppFiles.dataDir(context);
        File standaloneDir = new File(dataDir, TITLE);
        File standaloneSave = new File(standaloneDir, SAVE);
        long lastModified = standaloneSave.lastModified();
        File newest = standaloneDir;

        File profilesDir = new File(dataDir, "Saves");
        File[] profiles = profilesDir.listFiles(path -> path.isDirectory());
        if (profiles != null) {
            for (File profile : profiles) {
                File profileDir = new File(profile, TITLE);
                File profileSave = new File(profileDir, SAVE);
                long profileModified = profileSave.lastModified();
                if (profileModified > lastModified) {
                    lastModified = profileModified;
                    newest = profileDir;
                }
            }
        }
        return newest;
    }

    /** Whether there is a save on this phone. */
    static boolean hasSave(Context context) {
        return new File(saveDir(context), SAVE).isFile();
    }

    /** When the save last changed, 0 if there is none. */
    static long lastSaved(Context context) {
        return new File(saveDir(context), SAVE).lastModified();
    }

    /** Where the before-import backups are put: Saves/Auto, or a folder in the app's data. */
    static File backupDir(Context context) {
        File saves = AppFiles.homeSub("Saves");
        File dir = saves != null ? new File(saves, "Auto") : null;
        // Falls back to the app's data when there is no Saves folder.
        return dir != null ? dir : new File(AppFiles.dataDir(context), "SaveBackups");
    }

    static File savesDir() {
        return AppFiles.homeSub("Saves");
    }

    /** Where the browser opens on an import: in Saves if there are saves to offer,
     *  otherwise in Downloads. */
    static File importStart() {
        File dir = savesDir();
        // listFiles gives null for a missing folder, and then the browser starts in Downloads.
        File[] saves = dir == null ? null : dir.listFiles(file -> file.isFile() && isSaveFile(file));
        return saves != null && saves.length > 0 ? dir : FileBrowser.downloads();
    }

    /** Whether a file can be a save of this game by its name. */
    static boolean isSaveFile(File file) {
        // Lower-cased with Locale.ROOT so the match ignores case in every locale; SAVE is all
        // lower case, so it still matches.
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".zip") || name.endsWith(".bin")
                || name.equals(SAVE);
    }

    /** Starts the dialog that picks where the backup is written. */
    static void startExport(Activity activity) {
        Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        save.addCategory(Intent.CATEGORY_OPENABLE);
        save.setType("application/zip");
        save.putExtra(Intent.EXTRA_TITLE, "basara2heroes-save-" + stamp() + ".zip");
        activity.startActivityForResult(save, REQUEST_EXPORT);
    }

    /** Starts the dialog that picks the file to import. */
    static void startImport(Activity activity) {
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        open.setType("*/*");
        open.putExtra("android.content.extra.SHOW_ADVANCED", true);
        activity.startActivityForResult(open, REQUEST_IMPORT);
    }

    /**
     * Routes the result of the two dialogs. Returns false when the request is not one of
     * this class. `onStart` runs before an import begins, `onEnd` once the task finished;
     * neither runs when the dialog was cancelled.
     */
    static boolean onResult(Activity activity, int request, int result, Intent data,
                            Runnable onStart, Runnable onEnd) {
        // Both requests return true even when cancelled, so the caller treats them as handled.
        if (request != REQUEST_EXPORT && request != REQUEST_IMPORT) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            /* Cancelled: nothing starts, so nothing ends either. */
            return true;
        }
        run(activity, request == REQUEST_EXPORT, data.getData(), null, onStart, onEnd);
        return true;
    }

    /** Writes a backup into the given folder, with no dialog. */
    static void exportToFolder(Activity activity, File dir, Runnable onEnd) {
        File file = new File(dir, "basara2heroes-save-" + stamp() + ".zip");
        run(activity, true, Uri.fromFile(file), file.getPath(), null, onEnd);
    }

    /** Imports the given file, with no dialog. */
    static void importFile(Activity activity, File file, Runnable onStart, Runnable onEnd) {
        run(activity, false, Uri.fromFile(file), null, onStart, onEnd);
    }

    /** The newest backup kept before an import, or null. */
    static File latestBackup(Context context) {
        File[] found = backupDir(context).listFiles((dir, name) -> name.startsWith("before-import-"));
        if (found == null || found.length == 0) return null;
        // Newest first by modification time.
        Arrays.sort(found, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return found[0];
    }

    /** Puts back the save as it was before the last import, through the same import path. */
    static void undoLastImport(Activity activity, Runnable onStart, Runnable onEnd) {
        File backup = latestBackup(activity);
        if (backup == null) return;
        // The copy gets the fixed name that run() uses to report a restore, and it sits in the
        // cache, outside the folder that backUpBeforeImport prunes. Because the import backs up
        // the current save again, a second undo brings back the save the first undo replaced.
        File undone = new File(activity.getCacheDir(), "undo-import.zip");
        try (InputStream in = new FileInputStream(backup); OutputStream out = new FileOutputStream(undone)) {
            copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "undo import failed", e);
            return;
        }
        backup.delete();  /* consumed: the import backs up the current save again before replacing it */
        run(activity, false, Uri.fromFile(undone), null, onStart, onEnd);
    }

    private static void run(Activity activity, boolean export, Uri uri, String target,
                            Runnable onStart, Runnable onEnd) {
        // onStart runs on the calling thread before the worker starts, and only for imports; an
        // export only gets onEnd.
        if (!export && onStart != null) onStart.run();
        new Thread(() -> {
            String error = null;
            try {
                if (export) {
                    export(activity, uri);
                } else {
                    /* a short pause before the save is replaced */
                    Thread.sleep(600);
                    importFrom(activity, uri);
                }
            } catch (Exception e) {
                Log.e(TAG, "save " + (export ? "backup" : "import") + " failed", e);
                // An exception with no message still gives the sheet its class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String result = error;
            /* An undo goes through the import path; its fixed file name tells it apart. */
            boolean undo = !export && "undo-import.zip".equals(uri.getLastPathSegment());
            activity.runOnUiThread(() -> {
                String detail = result;
                String title;
                if (result == null) {
                    title = export ? Tr.t("Save backed up")
                            : undo ? Tr.t("Save restored") : Tr.t("Save imported");
                    if (export) {
                        detail = target != null
                                ? Tr.t("Saved as ") + target + ". " + Tr.t("Keep the .zip somewhere safe. Import it here to bring the save back.")
                                : Tr.t("Keep the .zip somewhere safe. Import it here to bring the save back.");
                    } else {
                        detail = undo ? Tr.t("The save from before the last import is back. Start the game to play from it.")
                                : Tr.t("Start the game to play from the imported save. The save it replaced can be put back with Undo Last Import.");
                    }
                } else {
                    title = Tr.t(export ? "Backup failed" : "Import failed");
                }
                // onEnd runs on the UI thread before the sheet shows, whether the task succeeded
                // or failed.
                if (onEnd != null) onEnd.run();
                new Sheet(activity, title, detail)
                        .action(Tr.t("OK"), null, true, false, null)
                        .show();
            });
        }, "save-data").start();
    }

    /** Writes the save as a zip to where the dialog pointed. */
    private static void export(Context context, Uri uri) throws IOException {
        File dir = saveDir(context);
        // This is checked before the output is opened, so nothing is written when there is no
        // save.
        if (!new File(dir, SAVE).isFile()) {
            throw new IOException(Tr.t("There is no save yet."));
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("cannot write " + uri);
            zipSave(dir, out);
        }
    }

    /** The automatic copy in Saves/Auto, or null when there is no Saves folder. */
    static File autoCopy() {
        File saves = AppFiles.homeSub("Saves");
        File auto = saves == null ? null : new File(saves, "Auto");
        return auto != null ? new File(auto, AUTO_COPY) : null;
    }

    /**
     * Copies the save to the automatic copy if there is a save of the right size and the copy
     * is older than it. The copy is written to a temporary file first and then renamed over
     * the old one.
     */
    static void autoBackup(Context context) {
        try {
            File target = autoCopy();
            if (target == null) return;
            File dir = saveDir(context);
            File save = new File(dir, SAVE);
            if (!save.isFile() || save.length() != SAVE_SIZE) return;  /* only a save of the right size is copied */
            // A copy of the same age as the save or newer is left alone.
            if (target.isFile() && target.lastModified() >= save.lastModified()) return;

            File folder = target.getParentFile();
            if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) return;
            // The temporary file sits next to the target, so the rename stays within one folder.
            File temp = new File(folder, AUTO_COPY + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                zipSave(dir, out);
            }
            if (!temp.renameTo(target)) {  /* an interrupted copy never replaces the old one */
                target.delete();
                if (!temp.renameTo(target)) throw new IOException("cannot replace " + target);
            }
        } catch (Exception e) {
            Log.w(TAG, "automatic save copy failed", e);
        }
    }

    /**
     * Restores the save from the automatic copy when there is no save. Returns whether it did.
     */
    static boolean autoRestore(Context context) {
        try {
            // Only runs when there is no save, so it never overwrites one.
            if (hasSave(context)) return false;
            File copy = autoCopy();
            if (copy == null || !copy.isFile()) return false;
            importFrom(context, Uri.fromFile(copy));
            Log.i(TAG, "save restored from " + copy);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "automatic save restore failed", e);
            return false;
        }
    }

    /**
     * Entries get the flat names that importFrom looks for; a missing banner is skipped.
     */
    private static void zipSave(File dir, OutputStream out) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : new String[]{SAVE, BANNER}) {
                File file = new File(dir, name);
                if (!file.isFile()) continue;
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Reads the save out of a zip, a bare save or a Wii data.bin, checks it and puts it in place. */
    private static void importFrom(Context context, Uri uri) throws IOException {
        byte[] save = null, banner = null;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("cannot read " + uri);
            /* A zip is recognised by its signature; anything else is read whole. */
            byte[] magic = new byte[4];
            BufferedInputStream buffered = new BufferedInputStream(input);
            // The stream is marked before the four bytes are read and then reset, so the zip
            // reader or readAll sees it from its first byte. A file shorter than 4 bytes is read
            // whole and then fails the size checks.
            buffered.mark(8);
            int probed = buffered.read(magic);
            buffered.reset();
            if (probed == 4 && magic[0] == 'P' && magic[1] == 'K'
                    && magic[2] == 3 && magic[3] == 4) {
                try (ZipInputStream zip = new ZipInputStream(buffered)) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        // A later basara2w.dat entry replaces an earlier one, and also a data.bin
                        // taken before it.
                        String name = new File(entry.getName()).getName();  /* folders in the entry name are ignored */
                        if (entry.isDirectory()) continue;
                        if (name.equals(SAVE)) save = readAll(zip);
                        else if (name.equals(BANNER)) banner = readAll(zip);
                        /* A data.bin is taken only when no save was found yet. */
                        else if (name.equalsIgnoreCase("data.bin")
                                && save == null) save = readAll(zip);
                    }
                }
            } else {
                save = readAll(buffered);
            }
        }

        /* A Wii data.bin: take the save, and the banner if it has one, out of it. */
        if (save != null && isWiiDataBin(save)) {
            byte[][] parts = fromWiiDataBin(save);
            save = parts[0];
            if (parts[1] != null) banner = parts[1];
        }

        // All checks run before any backup or write, so a rejected file leaves the save and the
        // backups as they were.
        if (save == null) throw new IOException(Tr.t("No basara2w.dat in this file: pick a backup made here."));
        if (save.length < 0x400) throw new IOException(Tr.t("This is not a Sengoku Basara 2 Heroes save."));
        if (save.length != SAVE_SIZE) {
            throw new IOException(String.format(Locale.ROOT,
                    Tr.t("This save is %d bytes, the game's is %d: not a save of this game."), save.length, SAVE_SIZE));
        }

        File dir = saveDir(context);
        // A backup is made only when a save is about to be replaced; through autoRestore there is
        // never one, so none is made.
        if (new File(dir, SAVE).isFile()) backUpBeforeImport(context, dir);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        write(new File(dir, SAVE), save);
        if (banner != null) write(new File(dir, BANNER), banner);
    }

    /** Whether the bytes are a Wii data.bin, by the magic of the backup header. */
    private static boolean isWiiDataBin(byte[] file) {
        // The length test leaves room for the backup header fields and the first 128-byte record
        // read later: for 0xF0C0 a file must be longer than 61_888 bytes.
        return file.length > DATABIN_HEADER + 256
                && be32(file, DATABIN_HEADER + 4) == 0x426B0001;
    }

    /** Takes basara2w.dat and the banner out of a data.bin: the encrypted header is checked
     *  against this game's title id, then the file records after the backup header are walked
     *  until the save is found. */
    private static byte[][] fromWiiDataBin(byte[] db) throws IOException {
        // 0xF0C0 is 61_632 bytes, exactly 3852 AES blocks of 16, so the header decrypts with no
        // padding.
        byte[] header = aes(db, 0, DATABIN_HEADER, SD_IV);
        // The low word is masked so that a value with its top bit set cannot sign-extend over the
        // high word before the two are joined.
        if (((long) be32(header, 0) << 32 | be32(header, 4) & 0xFFFFFFFFL) != TITLE_ID) {
            throw new IOException(Tr.t("This is not a Sengoku Basara 2 Heroes save."));
        }
        /* The banner's size is at offset 8 of the header, the banner itself from offset 32. */
        byte[] banner = null;
        int imageSize = be32(header, 8);
        // The bound keeps the copy, which starts at offset 32, inside the decrypted header; a size
        // of 0 or less means no banner.
        if (imageSize > 0 && imageSize <= DATABIN_HEADER - 32)
            banner = Arrays.copyOfRange(header, 32, 32 + imageSize);

        int records = be32(db, DATABIN_HEADER + 12);
        int at = DATABIN_HEADER + 128;
        // The walk ends at the record count, at a record that would run past the end of the bytes,
        // or at the first record without the magic.
        for (int i = 0; i < records && at + 128 <= db.length; i++) {
            if (be32(db, at) != 0x03ADF17E) break;  /* file record magic */
            int size = be32(db, at + 4);
            byte type = db[at + 10];  /* 1: a file; other records carry no data */
            // The name runs from offset 11 to a NUL byte, and stops at offset 80 at most, where
            // the IV begins.
            int nameEnd = at + 11;
            while (nameEnd < at + 80 && db[nameEnd] != 0) nameEnd++;
            String name = new String(db, at + 11, nameEnd - (at + 11), StandardCharsets.US_ASCII);
            byte[] iv = Arrays.copyOfRange(db, at + 80, at + 96);  /* each file's own IV */
            at += 0x80;
            // A record not marked as a file advances only by its 128-byte header.
            if (type != 1) continue;
            /* The data is padded to 64 bytes. */
            int blob = size + 63 & ~63;
            // A negative size or data running past the end stops the walk, which then ends in the
            // "no basara2w.dat" error.
            if (size < 0 || at + blob > db.length) break;
            if (SAVE.equals(name)) {
                // The padded length is always a multiple of 16, as AES-CBC with no padding
                // requires; Arrays.copyOf then cuts the plaintext back to the recorded size.
                return new byte[][]{Arrays.copyOf(aes(db, at, blob, iv), size), banner};
            }
            at += blob;
        }
        throw new IOException(Tr.t("No basara2w.dat in this file: pick a backup made here."));
    }

    /** AES-CBC/NoPadding decryption with the SD key and the given IV. */
    private static byte[] aes(byte[] db, int from, int len, byte[] iv) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SD_KEY, "AES"), new IvParameterSpec(iv));
            return c.doFinal(db, from, len);
        } catch (GeneralSecurityException e) {
            throw new IOException("data.bin: " + e.getMessage());
        }
    }

    private static int be32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    /** Zips the save that the import is about to replace, and keeps only the newest few of
     *  these backups. */
    private static void backUpBeforeImport(Context context, File dir) throws IOException {
        File backup = backupDir(context);
        if (!backup.isDirectory() && !backup.mkdirs()) throw new IOException("cannot create " + backup);
        // A name of its own, so that a second import within the minute keeps the first backup.
        try (OutputStream out = new FileOutputStream(
                File.createTempFile("before-import-" + stamp() + "-", ".zip", backup))) {
            zipSave(dir, out);
        }
        File[] all = backup.listFiles((d, n) -> n.startsWith("before-import-"));
        if (all == null || all.length <= KEEP_BACKUPS) return;
        // Sorted oldest first: with 7 backups the first 2 are deleted, leaving the 5 newest.
        Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < all.length - KEEP_BACKUPS; i++) all[i].delete();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File temp = new File(file.getPath() + ".import.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.getFD().sync();  /* on disk before it replaces the file */
        }
        // On failure the existing file is left untouched and the temporary one is removed.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot replace " + file);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 << 10];
        long total = 0;
        for (int n; (n = in.read(buffer)) > 0; ) {
            // The read stops as soon as the running total passes 8 MiB (8_388_608 bytes).
            if ((total += n) > MAX_FILE) throw new IOException(Tr.t("This file is too large to be a save."));
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 << 10];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    private static String stamp() {
        // Locale.ROOT keeps the digits ASCII; names are stamped to the minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT);
        return format.format(new Date());
    }
}
