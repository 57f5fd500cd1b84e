/*
 * A tab of four tool entries: two open screens directly, and two first launch a media picker whose
 * result goes to an editing screen. A click only records the view and asks the base class for a
 * lazy load. onLazyLoad then posts the actual action to the top bar's message queue and resets the
 * record. Each picker request carries a type number that comes back on the result, and
 * handleResult uses it to choose between the audio-cutting and video-to-audio screens.
 */
package com.bellenor.zhuan.wenzi.fragment;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.activity.CutterAudioActivity;
import com.bellenor.zhuan.wenzi.activity.LocalAudioActivity;
import com.bellenor.zhuan.wenzi.activity.RecognitionPhotographActivity;
import com.bellenor.zhuan.wenzi.activity.VideoToAudioActivity;
import com.bellenor.zhuan.wenzi.base.BaseFragment;
import com.bellenor.zhuan.wenzi.util.MediaPickContract;
import com.bellenor.zhuan.wenzi.util.MediaPickRequest;
import com.bellenor.zhuan.wenzi.util.MediaPickResult;

public class Tab2Fragment extends BaseFragment {

    private ActivityResultLauncher<MediaPickRequest> photoLauncher;

    // Type 1: picked audio for cutting, type 2: picked video for audio extraction
    private void handleResult(MediaPickResult result) {
        // A cancelled or failed pick does nothing.
        if (!result.isSuccess()) {
            return;
        }

        switch (result.getType()) {
            case 2:
                Intent intent = new Intent(context, VideoToAudioActivity.class);
                // Only the first picked item is used, and the video screen gets its path as a
                // string extra.
                intent.putExtra("videoPath", result.getList().get(0).getPath());
                startActivity(intent);
                break;
            case 1:
                Intent intent2 = new Intent(context, CutterAudioActivity.class);
                // The audio screen gets the whole item, cast to Parcelable so it can travel in the
                // intent.
                intent2.putExtra("model", (Parcelable) result.getList().get(0));
                startActivity(intent2);
                break;
        }
    }

    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tab2;
    }

    @Override
    protected void initViews() {
        super.initViews();
        topbar.setTitle("");
        // The Activity Result API requires registration before the fragment is started. The
        // callback runs for every picker result, including failed ones, which handleResult filters
        // out.
        photoLauncher = registerForActivityResult(new MediaPickContract(), result -> {
            handleResult(result);
        });
    }

    private View clickedView;

    // Remember the clicked view; the matching action runs in onLazyLoad
    @OnClick
    public void onClick(View v) {
        clickedView = v;
        triggerLazyLoad();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        // Posting defers the action until the top bar's queue runs it, after the current click and
        // lazy-load handling have returned.
        topbar.post(new Runnable() {
            @Override
            public void run() {
                // Null when onLazyLoad runs without a preceding click, in which case nothing is
                // launched.
                if (clickedView != null) {
                    switch (clickedView.getId()) {
                        case R.id.shipin: {
                            MediaPickRequest request = new MediaPickRequest();
                            request.pickVideo();
                            // Type 2 makes handleResult open the video-to-audio screen, and type 1
                            // below opens the audio cutter.
                            request.setType(2);
                            photoLauncher.launch(request);
                            break;
                        }
                        case R.id.yunyin:
                            startActivity(new Intent(context, LocalAudioActivity.class));
                            break;
                        case R.id.caijian: {
                            MediaPickRequest request = new MediaPickRequest();
                            request.pickAudio();
                            request.setType(1);
                            photoLauncher.launch(request);
                            break;
                        }
                        case R.id.pazhao:
                            startActivity(new Intent(context, RecognitionPhotographActivity.class));
                            break;
                    }
                }
                // Cleared in every case, so a later lazy load without a click does not repeat the
                // last action.
                clickedView = null;
            }
        });
    }
}
