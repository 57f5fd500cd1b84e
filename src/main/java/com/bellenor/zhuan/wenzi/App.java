package com.bellenor.zhuan.wenzi;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application. Keeps the instance for static access and the app's own folder on external
 * storage, under which recordings, saved files and background music live.
 */
public class App extends Application {
    private static App instance;

    /** The app's own folder on external storage, without a trailing slash. */
    public String audioPath;

    public static App getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so App.getContext() works. It returns null until onCreate has
        // run.
        instance = this;
        audioPath = Environment.getExternalStorageDirectory() + "/ZhuanWenzi";
    }

    public String getRecordDir() {
        return subDir("record");
    }

    public String getSaveDir() {
        return subDir("save");
    }

    public String getMusicDir() {
        return subDir("music");
    }

    /** Creates the folder under audioPath if it is missing and returns its absolute path. */
    private String subDir(String name) {
        // The result of mkdirs is not checked, and the path is returned either way.
        File dir = new File(audioPath, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
