/*
 * Reads release descriptions and installs a downloaded APK. latest and latestBeta take the
 * release-file address from a debug system property, falling back to the built-in one. fetch then
 * reads it through open and readAll into a Release, whose version fields are compared with the
 * installed build by isNewer and required; Release also round-trips through a Bundle.
 * downloadAndInstall streams the APK through copy into the cache's share folder and hands a
 * content URI to the system installer. The network methods block and throw IOException, and
 * Android refuses network calls on the main thread.
 */
package com.zalvenia.basara;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Release checks and installing a downloaded APK (LauncherActivity keeps both turned off). */
final class Updater {
    private static final String RELEASE = "https://downloads.example/basara/main/release.json";
    private static final String BETA_RELEASE = "https://downloads.example/basara-beta/main/release.json";

    private Updater() {}
    /**
     * Called by copy after every block; total is −1 when the size is unknown.
     */
    interface Progress { void progress(long done, long total); }

    /** A release file: {"version": "1.3", "apk_url": "https://…", "min_version": "1.1", "beta": 51}. */
    static final class Release {
        String version, apkUrl;
        int beta;
        /** Installed versions older than this may no longer be played; null when none is required. */
        String minVersion;

        /**
         * Example: min_version "1.1" with installed "1.0.9" compares [1,1] with [1,0,9]; at the
         * second part 1 > 0, so the update is required.
         */
        boolean required(String installedVersion) {
            return minVersion != null && isNewer(minVersion, installedVersion);
        }

        /**
         * A null bundle gives a null release; missing keys give null strings and a beta of 0.
         */
        static Release from(Bundle b) {
            if (b == null) return null;
            Release r = new Release();
            r.version = b.getString("version");
            r.apkUrl = b.getString("apk_url");
            r.minVersion = b.getString("min_version");
            r.beta = b.getInt("beta");
            return r;
        }

        Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("version", version);
            b.putString("apk_url", apkUrl);
            b.putString("min_version", minVersion);
            b.putInt("beta", beta);
            return b;
        }
    }

    static String displayVersion(Context ctx) { return installedVersion(ctx); }

    static String installedVersion(Context ctx) {
        PackageInfo p = packageInfo(ctx);
        // An empty string stands for "unknown" when the package info can't be read.
        return p == null ? "" : p.versionName;
    }

    /** This build's Beta code: the manifest's versionCode. */
    static int installedBeta(Context ctx) {
        PackageInfo p = packageInfo(ctx);
        // The long version code is cast to int, so only its low 32 bits are kept.
        return p == null ? 0 : (int) p.getLongVersionCode();
    }

    private static PackageInfo packageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** a is a later dotted version than b; missing parts count 0, text after the number ("1.2 Beta") is ignored. */
    static boolean isNewer(String a, String b) {
        // Parts are compared as numbers and the first difference decides, so "1.10" is newer than
        // "1.9". Equal versions, such as "1.2" and "1.2.0", return false.
        long[] x = parts(a), y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? x[i] : 0, q = i < y.length ? y[i] : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static long[] parts(String v) {
        // Cuts everything from the first character that is not a digit or a dot, so "1.2 Beta"
        // becomes [1,2]. Empty parts, as in "1..2" or an empty string, count as 0.
        String[] s = v.trim().replaceFirst("[^0-9.].*", "").split("\\.");
        long[] n = new long[s.length];
        for (int i = 0; i < s.length; i++) n[i] = s[i].isEmpty() ? 0 : Long.parseLong(s[i]);
        return n;
    }

    /** The Android system property key (android.os.SystemProperties is hidden), or fallback when unset. */
    static String debugProperty(String key, String fallback) {
        try {
            // Reaches the hidden class by reflection; any reflective failure, or an empty or null
            // value, gives the fallback.
            String v = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return v == null || v.isEmpty() ? fallback : v;
        } catch (ReflectiveOperationException e) {
            return fallback;
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 20 s of silence allowed between reads.
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        c.setRequestProperty("User-Agent", "Basara-Android");
        return c;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // −1 and no Progress: the whole body is buffered with no reports.
        copy(in, out, -1, null);
        return out.toString("UTF-8");
    }

    /** Copies in to out and closes in, reporting (done, total) after each block when progress is set. */
    private static void copy(InputStream in, OutputStream out, long total, Progress progress) throws IOException {
        try (InputStream s = in) {
            byte[] buf = new byte[65536];
            long done = 0;
            // Reads in 64 KiB blocks until read returns end of stream.
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null) progress.progress(done, total);
            }
        }
    }

    static Release latest() throws IOException {
        // The system property debug.basara.release_url replaces the built-in address when set.
        return fetch(debugProperty("debug.basara.release_url", RELEASE));
    }

    static Release latestBeta() throws IOException {
        return fetch(debugProperty("debug.basara.beta_release_url", BETA_RELEASE));
    }

    /** The release file at url; null when there is none (404). */
    private static Release fetch(String url) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            // 404 means no release is published. Any other status besides 200 becomes an
            // IOException with a translated message.
            if (code == 404) return null;
            if (code != 200) throw new IOException(Tr.t("The update server answered ") + code);
            JSONObject j = new JSONObject(readAll(c.getInputStream()));
            Release r = new Release();
            r.version = j.optString("version");
            // The null fallbacks keep a missing apk_url or min_version as null, while a missing
            // version becomes "" and a missing beta becomes 0.
            r.apkUrl = j.optString("apk_url", null);
            r.minVersion = j.optString("min_version", null);
            r.beta = j.optInt("beta");
            return r;
        } catch (JSONException e) {
            throw new IOException(Tr.t("Unreadable release file: ") + e.getMessage());
        } finally {
            // Runs on every exit, including the 404 return and a parse failure.
            c.disconnect();
        }
    }

    /**
     * Whether the user has allowed this app to install packages (API 26 and later).
     */
    static boolean canInstall(Context ctx) { return ctx.getPackageManager().canRequestPackageInstalls(); }

    /** Downloads the APK to cacheDir/share/update.apk, then opens it in the system installer
     *  through LogShare.Provider, which serves that folder. */
    static void downloadAndInstall(Context ctx, Release release, Progress progress) throws IOException {
        File apk = new File(ctx.getCacheDir(), "share/update.apk");
        // Creates cacheDir/share if needed so the output file can be opened.
        apk.getParentFile().mkdirs();
        HttpURLConnection c = open(release.apkUrl);
        // The file is opened, emptying any earlier update.apk, before the response code is
        // checked.
        try (OutputStream out = new FileOutputStream(apk)) {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException(Tr.t("The download server answered ") + code);
            // getContentLengthLong is −1 when the server sends no length, and that value reaches
            // Progress as the total.
            copy(c.getInputStream(), out, c.getContentLengthLong(), progress);
        } finally {
            c.disconnect();
        }
        // The URI's authority is the provider serving cacheDir/share. The read grant lets the
        // installer open the file, and NEW_TASK allows starting from a non-Activity context.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.zalvenia.basara.logs/update.apk"),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
