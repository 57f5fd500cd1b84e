/*
 * Handles a click by building a MediaPickRequest, calling pickImage on it and passing it to the
 * stored launcher, so the result reaches that launcher's registered callback.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.bellenor.zhuan.wenzi.util.MediaPickRequest;

final class PhotoLaunchClickListener implements View.OnClickListener {
    final ActivityResultLauncher launcher;

    PhotoLaunchClickListener(ActivityResultLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(View view) {
        MediaPickRequest request = new MediaPickRequest();
        request.pickImage();
        launcher.launch(request);
    }
}
