/*
 * Builds media lists by walking external storage on a worker thread rather than querying the
 * system media index, and uses scan to keep that index current. load picks an extension set with
 * typesOf, collects matching files with the recursive walk, and sorts them by modification time.
 * It then fills one MediaModel per file, reading a duration through readDuration only for audio
 * and video. Time, size and duration are formatted as display strings. The finished list reaches
 * the Callback through a main-looper Handler, so the callback may touch views directly.
 */
package com.bellenor.zhuan.wenzi.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bellenor.zhuan.wenzi.entity.MediaModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds media files on external storage by extension, and tells the system about new or removed
 * files.
 */
public class MediaScanner {
    /**
     * Extensions are compared after lowercasing, so every entry in these sets must be lower case;
     * the sets are only read, so all loads share them.
     */
    private static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "webp", "bmp"));
    private static final Set<String> AUDIO_TYPES = new HashSet<>(Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "flac", "ogg"));
    private static final Set<String> VIDEO_TYPES = new HashSet<>(Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "webm"));

    /**
     * Called on the main thread with the full list; the list is empty, never null, when no file
     * matched.
     */
    public interface Callback {
        void onLoaded(ArrayList<MediaModel> list);
    }

    /**
     * Shorthand for load with the audio flag.
     */
    public static void loadAudios(Context ctx, Callback cb) {
        load(ctx, MediaPickRequest.FLAG_AUDIO, cb);
    }

    /**
     * Walks external storage on a worker thread for files of the type given by flag (0 image,
     * 1 audio, 2 video), skipping hidden folders, and hands the models newest first to cb on the
     * main thread.
     */
    public static void load(Context ctx, final int flag, final Callback cb) {
        // Bound to the main looper rather than the caller's thread, so the worker's post lands on
        // the UI thread whoever calls load.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<File> files = new ArrayList<>();
            // If the storage root is null or cannot be listed, walk adds nothing and the callback
            // receives an empty list.
            walk(Environment.getExternalStorageDirectory(), typesOf(flag), files);
            // Comparing b before a reverses the order, so files modified at 200 and 100 come out
            // as 200, 100.
            Collections.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

            // SimpleDateFormat is not thread-safe, so each load makes its own and only this worker
            // uses it.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            final ArrayList<MediaModel> list = new ArrayList<>();
            for (File file : files) {
                MediaModel model = new MediaModel();
                model.setFlag(flag);
                model.setPath(file.getAbsolutePath());
                model.setName(file.getName());
                model.setTime(timeFormat.format(new Date(file.lastModified())));
                model.setSize(formatSize(file.length()));
                // Images skip the metadata read, so their models get no duration values from this
                // method.
                if (flag != MediaPickRequest.FLAG_IMAGE) {
                    long ms = readDuration(file.getAbsolutePath());
                    // The raw milliseconds are kept next to the display string, for example 65000
                    // alongside "01:05".
                    model.setDurationV(ms);
                    model.setDuration(formatDuration(ms));
                }
                list.add(model);
            }
            // The list is handed over once, after every file has been read, so the callback never
            // sees a partial list.
            mainHandler.post(() -> cb.onLoaded(list));
        }, "MediaScanner").start();
    }

    /** Asks the system media scanner to index the file again, or drop it if it is gone. */
    public static void scan(Context ctx, String path) {
        if (path == null) {
            return;
        }
        // The null mime types let the system infer the type from the path, and with no completion
        // listener the call returns before scanning finishes.
        MediaScannerConnection.scanFile(ctx, new String[]{path}, null, null);
    }

    /**
     * Any flag other than image or video, including unknown values, yields the audio set.
     */
    private static Set<String> typesOf(int flag) {
        switch (flag) {
            case MediaPickRequest.FLAG_IMAGE:
                return IMAGE_TYPES;
            case MediaPickRequest.FLAG_VIDEO:
                return VIDEO_TYPES;
            default:
                return AUDIO_TYPES;
        }
    }

    /**
     * Depth-first recursion that appends to out; a null or unlistable directory ends that branch
     * without error.
     */
    private static void walk(File dir, Set<String> types, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                // A dot-prefixed folder is skipped together with everything beneath it.
                if (!name.startsWith(".")) {
                    walk(child, types, out);
                }
            } else {
                // dot > 0 rejects names with no dot and names that are only an extension, such as
                // ".mp3"; "Song.MP3" yields "mp3" and matches.
                int dot = name.lastIndexOf('.');
                if (dot > 0 && types.contains(name.substring(dot + 1).toLowerCase(Locale.US))) {
                    out.add(child);
                }
            }
        }
    }

    /** The duration in ms from the file's metadata, 0 when it cannot be read. */
    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A value that is not a number throws here and becomes 0 through the catch below.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // release sits in finally so the retriever is freed on success and on failure, and
                // its own exception is swallowed so it cannot replace the return value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** "mm:ss", minutes not wrapped at an hour. */
    private static String formatDuration(long ms) {
        // Fractions of a second are dropped: 65999 ms gives 65 s, shown as "01:05", and 3725000 ms
        // gives "62:05".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Uses binary units with one decimal: 1023 gives "1023B", 1536 gives "1.5KB", and 1048576
     * gives "1.0MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024));
        }
        return String.format(Locale.US, "%.1fGB", bytes / (1024f * 1024 * 1024));
    }
}
