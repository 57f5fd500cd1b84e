// Stands in for XXPermissions (com.github.getActivity:XXPermissions, not served): checks permissions for
// real, asks the system for the missing ones and reports the answer.
package com.hjq.permissions;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XXPermissions {
    /** Request code of the all-files-access settings screen, started on the activity. */
    public static final int REQUEST_CODE = 1025;
    private static final String MANAGE = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
    private static int keys;
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        for (String p : names) if (!permissions.contains(p)) permissions.add(p);
        return this;
    }

    public static boolean isGranted(Context context, String... names) {
        for (String p : names) if (!check(context, p)) return false;
        return true;
    }

    private static boolean check(Context context, String p) {
        if (!MANAGE.equals(p)) return ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT < 30) return check(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException e) { // no external storage known (Robolectric before addExternalDir)
            return false;
        }
    }

    public void request(OnPermissionCallback callback) {
        Context c = context;
        while (!(c instanceof ComponentActivity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        new Request((c instanceof ComponentActivity) ? (ComponentActivity) c : null, callback).start();
    }

    /** One request: runtime permissions through the activity's result registry, then the settings screen. */
    private final class Request implements ActivityResultCallback<Map<String, Boolean>>, LifecycleEventObserver {
        private final ComponentActivity activity;
        private final OnPermissionCallback callback;
        private final Map<String, Boolean> answers = new HashMap<>();
        private ActivityResultLauncher<String[]> launcher;
        private boolean left;

        Request(ComponentActivity activity, OnPermissionCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        void start() {
            List<String> runtime = new ArrayList<>();
            for (String p : permissions) {
                if (check(context, p)) continue;
                if (!MANAGE.equals(p)) runtime.add(p);
                else if (Build.VERSION.SDK_INT < 30) runtime.addAll(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            }
            if (activity == null || runtime.isEmpty()) {
                afterRuntime();
                return;
            }
            launcher = activity.getActivityResultRegistry().register("XXPermissions#" + (keys++),
                    new ActivityResultContracts.RequestMultiplePermissions(), this);
            launcher.launch(runtime.toArray(new String[0]));
        }

        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            launcher.unregister();
            answers.putAll(result);
            afterRuntime();
        }

        private void afterRuntime() {
            if (activity == null || Build.VERSION.SDK_INT < 30 || !permissions.contains(MANAGE) || check(context, MANAGE)) {
                report();
                return;
            }
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            try {
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_CODE);
                } catch (ActivityNotFoundException e2) {
                    report();
                    return;
                }
            }
            // The answer is read when the activity comes back to the front after the settings screen.
            activity.getLifecycle().addObserver(this);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) left = true;
            else if (event == Lifecycle.Event.ON_DESTROY) activity.getLifecycle().removeObserver(this);
            else if (event == Lifecycle.Event.ON_RESUME && left) {
                activity.getLifecycle().removeObserver(this);
                report();
            }
        }

        private void report() {
            List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
            for (String p : permissions) (Boolean.TRUE.equals(answers.get(p)) || check(context, p) ? granted : denied).add(p);
            callback.onGranted(granted, denied.isEmpty());
            // The never flag is always false in this stub, while XXPermissions sets it to true
            // when a permission is permanently denied, so callers that branch on it never take
            // that branch here.
            if (!denied.isEmpty()) callback.onDenied(denied, false);
        }
    }
}
