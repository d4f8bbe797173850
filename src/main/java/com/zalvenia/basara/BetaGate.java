package com.zalvenia.basara;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Remote switch that can end the Beta. */
final class BetaGate {
    private static final String BETA_STATUS =
        "https://downloads.example/"
            + "basara-beta/main/beta-channel.json";

    /** The version string of this build. */
    static final String RELEASE_VERSION = "1.0";

    private BetaGate() {}

    /** Non-null when the Beta has ended, with the message to show.
     *  Throws on network errors. */
    static String check() throws IOException {
        // A release that is not newer than this build ends the Beta.
        Updater.Release main = Updater.latest();
        // When latest() returns null, the check falls through to the beta-channel file.
        if (main != null
            && !Updater.isNewer(RELEASE_VERSION, main.version))
            return "Basara " + main.version + " is out.";
        HttpURLConnection c = Updater.open(Updater.debugProperty(
            "debug.basara.beta_url", BETA_STATUS));
        try {
            int code = c.getResponseCode();
            // No channel file means the Beta stays open; any other non-200 status throws.
            if (code == 404) return null;
            if (code != 200) throw new IOException("GitHub answered " + code);
            JSONObject j = new JSONObject(Updater.readAll(c.getInputStream()));
            // A file without "enabled" counts as enabled.
            if (!j.optBoolean("enabled", true))
                return j.optString("message",
                    "The Beta has been switched off.");
            // 50 is this Beta's code.
            if (50 >= j.optInt("min_beta", 0))
                return null;
            return j.optString("min_beta_message",
                "This Beta is too old. Ask the developer for the new one.");
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException("unreadable beta-channel.json: "
                + e.getMessage());
        } finally {
            // The connection is closed on every path, including the early returns.
            c.disconnect();
        }
    }
}
