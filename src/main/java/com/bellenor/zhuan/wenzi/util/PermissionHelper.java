/*
 * Wraps the XXPermissions request so callers react only when every requested permission is
 * granted.
 */
package com.bellenor.zhuan.wenzi.util;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();
    }

    /** Asks for the permissions; cb runs only when all of them are granted. */
    public static void requestPermissions(Activity activity, final PermissionCallback cb, String... permissions) {
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException here.
        XXPermissions.with((FragmentActivity) activity).permission(permissions).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> granted, boolean all) {
                // A partial grant does not run cb, and neither does any refusal, since only
                // onGranted is overridden.
                if (all) {
                    cb.onGranted();
                }
            }
        });
    }
}
