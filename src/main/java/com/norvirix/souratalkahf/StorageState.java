package com.norvirix.souratalkahf;

import android.os.Environment;

public final class StorageState {
    private StorageState() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        // Any other state, including a read-only mount, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
