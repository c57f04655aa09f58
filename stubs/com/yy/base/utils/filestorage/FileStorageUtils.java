// Replacement: app storage directories, small working version written for this module.
package com.yy.base.utils.filestorage;

import android.content.Context;

import com.yy.base.env.RuntimeContext;

import java.io.File;

public final class FileStorageUtils {
    private static final FileStorageUtils INSTANCE = new FileStorageUtils();

    private FileStorageUtils() {
    }

    public static FileStorageUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The directory `name` under the app's files directory (the temp directory before a context is
     * set), created if missing. The flags and mode of the app's storage choices are not used here.
     */
    public File getDir(String name, boolean external, boolean create, boolean cache, int mode) {
        Context c = RuntimeContext.sApplicationContext;
        File base = c != null ? c.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }
}
