package com.zalvenia.basara;

import android.content.Context;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;
import org.json.JSONObject;

/** The menus' language: the English written in the code, or Bahasa Indonesia from assets/id.json. */
final class Tr {
    private static JSONObject indonesian;
    private static boolean on;

    private Tr() {}

    /** Language setting: 0 Auto (Indonesian when the phone's region is Indonesia), 1 English, 2 Indonesian. */
    static void init(Context context) {
        int language = new AppSettings(context).language();
        on = language == 2 || language == 0 && "ID".equals(Locale.getDefault().getCountry());
        if (on && indonesian == null) {
            try (InputStream in = context.getAssets().open("id.json")) {
                indonesian = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                on = false; // no table: English
            }
        }
    }

    /** The Indonesian for this English text when Indonesian is on and known, else the text itself. */
    static String t(String english) {
        return on ? indonesian.optString(english, english) : english;
    }
}
