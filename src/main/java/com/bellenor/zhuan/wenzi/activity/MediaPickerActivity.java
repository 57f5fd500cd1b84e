/*
 * Reads the media kind, the selection limit and a pass-through type from extras, using the
 * MediaPickContract keys. After the storage permission is granted, MediaScanner.load fills the
 * grid adapter in its callback. Confirming returns RESULT_OK with the type echoed back and a copy
 * of the adapter's selection. An empty selection only shows a tip and keeps the screen open, and
 * the back button closes it with no result.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.adapter.MediaPickerAdapter;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.entity.MediaModel;
import com.bellenor.zhuan.wenzi.util.MediaPickContract;
import com.bellenor.zhuan.wenzi.util.MediaPickRequest;
import com.bellenor.zhuan.wenzi.util.MediaScanner;
import com.bellenor.zhuan.wenzi.util.PermissionHelper;

import java.util.ArrayList;

/**
 * Grid of the images, audios or videos on external storage (extra "flag": 0, 1, 2), of which up to
 * "maxCount" may be chosen; returns RESULT_OK with "type" and the chosen models under "list".
 */
public class MediaPickerActivity extends BaseActivity {
    private QMUITopBarLayout topBar;
    private TextView emptyView;
    private MediaPickerAdapter adapter;
    private int flag;
    private int maxCount;
    private int type;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media_picker;
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        flag = intent.getIntExtra(MediaPickContract.EXTRA_FLAG, MediaPickRequest.FLAG_IMAGE);
        // Clamped to at least 1, so a missing, 0 or -3 value all become 1.
        maxCount = Math.max(1, intent.getIntExtra(MediaPickContract.EXTRA_MAX_COUNT, 1));
        // Not used on this screen beyond being handed back unchanged in confirmSelection.
        type = intent.getIntExtra(MediaPickContract.EXTRA_TYPE, 0);

        topBar = findViewById(R.id.top_bar);
        // Any flag other than audio or video gets the image title.
        topBar.setTitle(flag == MediaPickRequest.FLAG_AUDIO ? "选择音频" : flag == MediaPickRequest.FLAG_VIDEO ? "选择视频" : "选择图片");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        topBar.addRightImageButton(R.mipmap.ic_top_bar_sure, R.id.top_bar_right_image).setOnClickListener(v -> confirmSelection());
        emptyView = findViewById(R.id.tv_picker_empty);

        adapter = new MediaPickerAdapter(new ArrayList<>(), maxCount);
        // The tip quotes maxCount, the same limit the adapter was built with.
        adapter.setListener(() -> showInfoTip(topBar, "最多选择" + maxCount + "个"));
        RecyclerView recyclerView = findViewById(R.id.recycler_media);
        // Four columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(adapter);

        // The list is only filled once storage access is granted; otherwise it stays empty.
        PermissionHelper.requestPermissions(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                loadMedia();
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private void loadMedia() {
        showLoading("加载中...");
        MediaScanner.load(this, flag, list -> {
            dismissLoadingDialog();
            adapter.setList(list);
            // The empty hint is visible only when the scan returned no items.
            emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void confirmSelection() {
        ArrayList<MediaModel> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            showInfoTip(topBar, "请选择文件！");
            return;
        }
        Intent data = new Intent();
        data.putExtra(MediaPickContract.EXTRA_TYPE, type);
        // Copies the selection into a new list, so the result does not share the adapter's list.
        data.putParcelableArrayListExtra(MediaPickContract.EXTRA_LIST, new ArrayList<>(selected));
        // MediaPickContract.parseResult treats only RESULT_OK with a non-empty list as success,
        // and the empty check above guarantees that.
        setResult(RESULT_OK, data);
        finish();
    }
}
