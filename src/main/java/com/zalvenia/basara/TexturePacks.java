package com.zalvenia.basara;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/** The texture mods in the Textures folder: one per folder, "*" for the images lying loose in it. */
final class TexturePacks {
    private TexturePacks() {}

    /** The names the game's dumped textures have, e.g. tex1_64x64_1a2b3c4d5e6f7a8b_5.png. */
    private static final Pattern NAME = Pattern.compile(
            "tex1_\\d+x\\d+(_m)?_[0-9a-f]{16}(_[0-9a-f]{16}|_\\$)?_\\d+(_mip\\d+)?\\.(png|dds)",
            Pattern.CASE_INSENSITIVE);
    private static final Map<String, Info> INFOS = new ConcurrentHashMap<>();
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    static final class Pack {
        final String name;
        boolean on;
        Pack(String name, boolean on) { this.name = name; this.on = on; }
    }
    static final class Info {
        int valid, duplicates, dds, renamed, unreadable, bad, seen;
        long bytes;
        String unreadableSample, badSample;
        /** The texture keys (lower-case names without extension), for overridden(). */
        private final Set<String> keys = new HashSet<>();
    }
    static final class Used { int ok, failed; String failedSample; }

    /** The packs in the stored order with their ticks; the setting holds one line per pack, "+Name"
     *  (ticked) or "-Name". New folders come in unticked at the end, vanished ones drop out. */
    static List<Pack> load(AppSettings settings, File dir) {
        List<Pack> packs = new ArrayList<>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return packs;
        Arrays.sort(files);
        List<String> present = new ArrayList<>();
        boolean loose = false;
        for (File f : files) {
            if (f.isDirectory()) {
                if (!f.getName().equals("dump") && !f.getName().startsWith(".")) present.add(f.getName());
            } else if (isImage(f.getName())) loose = true;
        }
        if (loose) present.add(0, "*");
        for (String line : settings.texturePacks().split("\n")) {
            if (line.length() > 1 && present.remove(line.substring(1)))
                packs.add(new Pack(line.substring(1), line.charAt(0) == '+'));
        }
        for (String name : present) packs.add(new Pack(name, false));
        return packs;
    }

    static void save(AppSettings settings, List<Pack> packs) {
        StringBuilder b = new StringBuilder();
        for (Pack p : packs) b.append(p.on ? '+' : '-').append(p.name).append('\n');
        settings.setTexturePacks(b.toString());
    }

    /** Measures the packs not measured yet on one worker thread, then runs onDone on the UI thread. */
    static void countMissing(Activity activity, File dir, List<Pack> packs, Runnable onDone) {
        List<String> missing = new ArrayList<>();
        for (Pack p : packs) if (!INFOS.containsKey(p.name)) missing.add(p.name);
        if (missing.isEmpty() || !BUSY.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                Set<String> dump = new HashSet<>();
                List<File> dumped = new ArrayList<>();
                files(new File(dir, "dump"), true, dumped);
                for (File f : dumped) if (NAME.matcher(f.getName()).matches()) dump.add(key(f));
                for (String name : missing) measure(name, name.equals("*") ? dir : new File(dir, name), dump);
            } finally {
                BUSY.set(false);
            }
            activity.runOnUiThread(onDone);
        }, "texture-count").start();
    }

    private static void measure(String name, File root, Set<String> dump) {
        Info info = new Info();
        List<File> files = new ArrayList<>();
        files(root, !name.equals("*"), files);
        for (File f : files) {
            if (!isImage(f.getName())) continue;
            if (!NAME.matcher(f.getName()).matches()) {
                info.bad++;
                if (info.badSample == null) info.badSample = f.getName();
                continue;
            }
            String magic = magic(f);
            boolean dds = f.getName().toLowerCase(Locale.ROOT).endsWith(".dds");
            if (!magic.equals("\u0089PNG") && !magic.equals("DDS ")) {
                info.unreadable++;
                if (info.unreadableSample == null) info.unreadableSample = f.getName();
                continue;
            }
            info.valid++;
            info.bytes += f.length();
            if (dds) info.dds++;
            if (dds && magic.equals("\u0089PNG")) info.renamed++;
            if (!info.keys.add(key(f))) info.duplicates++;
        }
        if (dump.isEmpty()) info.seen = -1;
        else for (String k : info.keys) if (dump.contains(k)) info.seen++;
        INFOS.put(name, info);
    }

    /** The files in dir, with its subfolders' when deep. */
    private static void files(File dir, boolean deep, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (!f.isDirectory()) out.add(f);
            else if (deep) files(f, true, out);
        }
    }

    private static boolean isImage(String name) {
        return name.toLowerCase(Locale.ROOT).matches(".*\\.(png|dds|jpg|jpeg)");
    }

    private static String key(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.substring(0, n.lastIndexOf('.'));
    }

    /** The first four bytes as ISO-8859-1 text. */
    private static String magic(File f) {
        byte[] b = new byte[4];
        int n = 0;
        try (InputStream in = new FileInputStream(f)) {
            n = Math.max(0, in.read(b));
        } catch (IOException e) {
            // Unreadable counts as neither PNG nor DDS.
        }
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    static Info info(String name) { return INFOS.get(name); }

    static void recount() {
        INFOS.clear();
    }

    /** For each ticked pack: how many of its textures a ticked pack above it also has. */
    static Map<String, Integer> overridden(List<Pack> packs) {
        Map<String, Integer> out = new HashMap<>();
        Set<String> above = new HashSet<>();
        for (Pack p : packs) {
            if (!p.on) continue;
            Info info = INFOS.get(p.name);
            int n = 0;
            if (info != null) {
                for (String k : info.keys) if (above.contains(k)) n++;
                above.addAll(info.keys);
            }
            out.put(p.name, n);
        }
        return out;
    }

    /** The game's report of its last run, dir/texture_report.txt: one line per pack,
     *  "pack<TAB>ok<TAB>failed<TAB>failedSample" (pack is the folder name, "*" for loose files;
     *  failedSample may be missing). */
    static Map<String, Used> used(File dir) {
        Map<String, Used> out = new HashMap<>();
        if (dir == null) return out;
        try {
            for (String line : Files.readAllLines(new File(dir, "texture_report.txt").toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length < 3) continue;
                Used u = new Used();
                u.ok = Integer.parseInt(f[1].trim());
                u.failed = Integer.parseInt(f[2].trim());
                u.failedSample = f.length > 3 ? f[3] : null;
                out.put(f[0], u);
            }
        } catch (IOException e) {
            // No report: the game has not run with mods yet.
        }
        return out;
    }

    /** Archives lying packed in the Textures folder. */
    static List<String> archives() {
        List<String> out = new ArrayList<>();
        File dir = AppFiles.textureDir();
        String[] names = dir == null ? null : dir.list();
        if (names == null) return out;
        Arrays.sort(names);
        for (String n : names)
            if (n.toLowerCase(Locale.ROOT).matches(".*\\.(zip|rar|7z)")) out.add(n);
        return out;
    }

    /** BASARA_TEXTURE_PACKS: the ticked packs' absolute folders, top (winning) first, joined with ':';
     *  "*" (the loose files) is the Textures folder itself. Empty when none is ticked. */
    static String envValue(List<Pack> packs, File dir) {
        StringBuilder b = new StringBuilder();
        for (Pack p : packs) {
            if (!p.on) continue;
            if (b.length() > 0) b.append(':');
            b.append((p.name.equals("*") ? dir : new File(dir, p.name)).getAbsolutePath());
        }
        return b.toString();
    }
}
