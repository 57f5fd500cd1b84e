package com.bellenor.zhuan.wenzi.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bellenor.zhuan.wenzi.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves output files and names them.
 */
public class AudioSaver {

    /** Registers a saved audio file with the system so other apps see it. */
    public static void save(Context ctx, String path) {
        MediaScanner.scan(ctx, path);
    }

    /**
     * Writes the bitmap as a JPEG into the save folder and registers it.
     *
     * @return the file's path, or null when it could not be written
     */
    public static String saveBitmap(Context ctx, Bitmap bitmap) {
        // Two saves within the same millisecond get the same name.
        String path = App.getContext().getSaveDir() + "/photo_" + getTimestamp() + ".jpg";
        boolean written;
        try (OutputStream out = new FileOutputStream(path)) {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            written = false;
        }
        // A failed compress also deletes the file, so no half-written JPEG stays behind.
        if (!written) {
            FileDeleter.delete(path);
            return null;
        }
        MediaScanner.scan(ctx, path);
        return path;
    }

    /** Now as yyyyMMddHHmmssSSS, for unique file names. */
    public static String getTimestamp() {
        // Always 17 digits. Locale.US keeps them ASCII digits under any device locale.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** A file name without extension for a cut audio. */
    public static String newFileName() {
        // For example, "audio_cut_" followed by the 17-digit timestamp.
        return "audio_cut_" + getTimestamp();
    }
}
