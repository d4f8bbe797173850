package com.zalvenia.basara;

import java.io.IOException;

// JNI bindings to the native disc image reader.
final class DiscImport {

    static final String CANCELLED = "";

    static {
        // Loaded when the class is first initialized. If the library is missing, that first use
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("basara_disc");
    }

    interface Listener {
        boolean onProgress(long filesDone, long filesTotal);
    }

    private DiscImport() {}

    static native byte[] readHeader(int fd) throws IOException;

    // Byte sizes of the given relative paths.
    static native long[] fileSizes(int fd, String[] relativePaths) throws IOException;

    static native String extract(int fd, String outDir,
            long mtimeCeilingSeconds, Listener listener);
}
