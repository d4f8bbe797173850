/*
 * Calls s.g with the given Activity and stops any RuntimeException it throws from reaching the
 * caller.
 */
package org.lorvolin.port135570;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException ex) {
            // The exception is logged as a warning with its stack trace, and show then returns
            // normally.
            Log.w("AV-PORT-135570", "Update check unavailable", ex);
        }
    }
}
