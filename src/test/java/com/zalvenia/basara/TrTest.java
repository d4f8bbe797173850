/*
 * Covers Tr's text lookup in two ways. One test switches the stored language and calls Tr.init to
 * reload it. The other scans the app's source to check that every literal passed to Tr.t has a key
 * in assets/id.json. The language test changes process-wide state, the default Locale and the
 * stored setting, so its finally block puts both back and calls init again.
 */
package com.zalvenia.basara;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The Language row's path (setLanguage, then Tr.init), and Auto following the phone's region. */
    @Test
    public void languageSettingSwitchesTheText() {
        AppSettings settings = new AppSettings(context);
        Locale before = Locale.getDefault();
        try {
            // Going by the texts asserted, index 2 gives Indonesian and 1 English; Tr.init must
            // follow each change, since Tr.t only reflects what init loaded.
            settings.setLanguage(2);
            Tr.init(context);
            assertEquals("Bahasa", Tr.t("Language"));
            assertEquals("Pengaturan", Tr.t("Settings"));
            // An unknown key comes back unchanged, and null stays null.
            assertEquals("not in the table", Tr.t("not in the table"));
            assertNull(Tr.t(null));
            settings.setLanguage(1);
            Tr.init(context);
            assertEquals("Language", Tr.t("Language"));

            // 0 is Auto: in-ID gives Indonesian but in-MY gives English, so the region decides,
            // not the language code alone.
            settings.setLanguage(0);
            Locale.setDefault(new Locale("in", "ID"));
            Tr.init(context);
            assertEquals("Bahasa", Tr.t("Language"));
            Locale.setDefault(new Locale("in", "MY"));
            Tr.init(context);
            assertEquals("Language", Tr.t("Language"));
        } finally {
            Locale.setDefault(before);
            settings.setLanguage(1);
            Tr.init(context);
        }
    }

    /** Every single-literal Tr.t("...") in the app's code has its Indonesian in assets/id.json. */
    @Test
    public void everyLiteralHasIndonesian() throws Exception {
        JSONObject table = new JSONObject(
                new Scanner(context.getAssets().open("id.json"), "UTF-8").useDelimiter("\\A").next());
        // Matches Tr.t with exactly one string literal, escapes included; calls with concatenation
        // or a variable are not matched.
        Pattern call = Pattern.compile("Tr\\.t\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)");
        List<String> missing = new ArrayList<>();
        int found = 0;
        // Resolved against the working directory, so the test must run from the module folder.
        for (File f : new File("src/main/java/com/zalvenia/basara").listFiles()) {
            Matcher m = call.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (; m.find(); found++)
                if (!table.has(unescape(m.group(1)))) missing.add(f.getName() + ": " + m.group(1));
        }
        // Guards against a path or pattern that matches nothing, which would make the missing list
        // pass while empty.
        assertTrue(found > 300);
        assertEquals(new ArrayList<String>(), missing);
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(c != '\\' ? c : s.charAt(i) == 'n' ? '\n' : s.charAt(i));
            }
        }
        return b.toString();
    }
}
