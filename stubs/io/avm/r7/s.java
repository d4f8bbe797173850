// Stand-in for the outside update-check SDK that org.lorvolin.port135570.Entry calls. No registry
// serves it and no update service is reachable here: it logs that and returns.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("AV-PORT-135570", "no update service is present");
    }
}
