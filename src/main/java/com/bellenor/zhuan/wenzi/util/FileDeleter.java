package com.bellenor.zhuan.wenzi.util;

import java.io.File;

public class FileDeleter {

    /** Deletes the file if it exists; true when it was deleted. A null path does nothing. */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // False when the file is missing or cannot be deleted.
        return file.exists() && file.delete();
    }
}
