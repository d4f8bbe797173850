// Stand-in for the game engine's Java glue (SDL's SDLActivity), which no package registry serves.
// It does only what GameActivity relies on: it loads the libraries that getLibraries() names,
// notes a failed load in mBrokenLibraries, shows a plain surface for the engine's picture, and
// asks for the window's orientation once, as the engine does when it opens its window. It runs no
// engine thread, audio, input or window code of SDL's own.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The surface the engine draws into. */
    public static SurfaceView mSurface;

    /** True when a library could not be loaded; the game then makes no native call. */
    public static boolean mBrokenLibraries;

    /** The native libraries to load, in order, without "lib" and ".so". */
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    /** The engine's request for its window's size and orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e(TAG, "could not load lib" + lib + ".so", e);
                mBrokenLibraries = true;
            }
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
        setOrientationBis(0, 0, false, "");
    }
}
