/*
 * createIntent writes the request's kind, limit and type into extras that MediaPickerActivity
 * reads under these same keys. parseResult turns the activity's reply into a MediaPickResult. Both
 * sides depend on these key strings staying equal.
 */
package com.bellenor.zhuan.wenzi.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.bellenor.zhuan.wenzi.activity.MediaPickerActivity;
import com.bellenor.zhuan.wenzi.entity.MediaModel;

import java.util.ArrayList;

/**
 * Opens MediaPickerActivity for a request and reads its answer back into a MediaPickResult.
 */
public class MediaPickContract extends ActivityResultContract<MediaPickRequest, MediaPickResult> {
    public static final String EXTRA_FLAG = "flag";
    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_LIST = "list";

    @Override
    public Intent createIntent(Context context, MediaPickRequest input) {
        // A null input falls back to a default request: images, at most one item, type 0.
        MediaPickRequest request = input == null ? new MediaPickRequest() : input;
        Intent intent = new Intent(context, MediaPickerActivity.class);
        intent.putExtra(EXTRA_FLAG, request.getMediaFlag());
        intent.putExtra(EXTRA_MAX_COUNT, request.getMaxCount());
        intent.putExtra(EXTRA_TYPE, request.getType());
        return intent;
    }

    /**
     * Successful only for RESULT_OK with at least one MediaModel, so callers may read item 0.
     */
    @Override
    public MediaPickResult parseResult(int resultCode, Intent intent) {
        // Leaving the picker with back gives RESULT_CANCELED and so a failed result.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return MediaPickResult.failed();
        }
        ArrayList<MediaModel> list = intent.getParcelableArrayListExtra(EXTRA_LIST);
        if (list == null || list.isEmpty()) {
            return MediaPickResult.failed();
        }
        // The type echoed back by the picker is returned, or 0 if the extra is missing.
        return new MediaPickResult(true, intent.getIntExtra(EXTRA_TYPE, 0), list);
    }
}
