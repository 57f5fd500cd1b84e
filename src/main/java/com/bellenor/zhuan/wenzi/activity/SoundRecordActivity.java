/*
 * Records microphone audio to a WAV file through the shared IdealRecorder and lets the user
 * confirm a finished take. One button toggles recording: starting deletes the previous file,
 * builds a new timestamped path, configures the recorder and installs a fresh StatusListener. That
 * listener's callbacks drive the screen state: the recording flag, a self-rescheduling timer on
 * the main-thread handler, the waveform, the button label and saveState. The top-bar confirm
 * button reads saveState and leaves with RESULT_OK only after a successful save. Permissions are
 * requested once in initViews, and permissionGranted gates every toggle.
 */
package com.bellenor.zhuan.wenzi.activity;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.bellenor.zhuan.wenzi.App;
import com.bellenor.zhuan.wenzi.R;
import com.bellenor.zhuan.wenzi.ViewIds;
import com.bellenor.zhuan.wenzi.base.BaseActivity;
import com.bellenor.zhuan.wenzi.entity.MessageEvent;
import com.bellenor.zhuan.wenzi.util.AudioSaver;
import com.bellenor.zhuan.wenzi.util.FileDeleter;
import com.bellenor.zhuan.wenzi.util.MediaScanner;
import com.bellenor.zhuan.wenzi.view.WaveView;

import org.greenrobot.eventbus.EventBus;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.HashMap;
import java.util.List;

import tech.oom.idealrecorder.IdealRecorder;
import tech.oom.idealrecorder.StatusListener;

public final class SoundRecordActivity extends BaseActivity {
    /**
     * Singleton from getInstance, so its path, config and listener are set again before every
     * start.
     */
    private IdealRecorder idealRecorder;
    private IdealRecorder.RecordConfig recordConfig;
    /** 0 - not started or finished, 1 - save failed, 2 - saved */
    private int saveState;
    /**
     * Path of the current or most recent take; the file behind it is removed before a new take
     * begins or when saving fails.
     */
    private String savePath;
    /**
     * Changed only by the StatusListener callbacks, not by toggleRecording, so it follows what the
     * recorder reports rather than what was requested.
     */
    private boolean recording;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Zero means the first tick of the take has not run yet; that tick stamps the start.
     */
    private long startTime;
    private final Runnable timerTask = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            // Same clock that postAtTime schedules against, so the computed next tick lines up.
            final long now = SystemClock.uptimeMillis();
            // next tick on the next whole second
            final long next = now + (1000 - now % 1000);

            if (recording) {
                // Reschedules only while recording; once the flag is false the next tick takes the
                // else branch, resets startTime and stops the chain.
                handler.postAtTime(this, next);

                if (startTime == 0) {
                    startTime = now;
                }

                // For example 3725000 ms elapsed gives 3725 s, 62 min, 1 h, shown as 01:02:05.
                long seconds = (now - startTime) / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long displaySeconds = seconds % 60;
                long displayMinutes = minutes % 60;

                TextView tv_sound_record_duration = (TextView) findCachedViewById(ViewIds.tv_sound_record_duration);
                tv_sound_record_duration.setText(String.format("%02d:%02d:%02d", hours, displayMinutes, displaySeconds));
            } else {
                startTime = 0;
            }
        }
    };
    /**
     * Starts true, so a tap before the permission callback arrives still reaches the recorder;
     * only onGranted can set it false.
     */
    private boolean permissionGranted = true;

    /**
     * Maps view id to view; an id that finds nothing stores null and is looked up again on the
     * next call.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sound_record;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findCachedViewById(ViewIds.top_bar)).setTitle("录音");

        ((QMUITopBarLayout) findCachedViewById(ViewIds.top_bar)).addLeftBackImageButton().setOnClickListener(view -> {finish();});
        ((QMUITopBarLayout) findCachedViewById(ViewIds.top_bar)).addRightImageButton(R.mipmap.ic_top_bar_sure, R.id.top_bar_right_image).setOnClickListener(view -> {
            // The outcome of the last take picks the action: a failed save and a missing or
            // unfinished take both only show a dialog.
            if (saveState == 1) {
                final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
                builder.setMessage("录音保存失败，无法进行确认操作！");
                builder.addAction("确定", (dialog, index) -> {dialog.dismiss();});
                builder.show();
            } else if (saveState == 2) {
                // Only state 2, a saved file, notifies other screens and returns RESULT_OK to the
                // caller.
                EventBus.getDefault().post(MessageEvent.soundRecordTurnEvent());
                setResult(RESULT_OK);
                finish();
            } else {
                final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
                builder.setMessage("录音未开始或结束！");
                builder.addAction("确定", (dialog, index) -> {dialog.dismiss();});
                builder.show();
            }
        });

        idealRecorder = IdealRecorder.getInstance();
        // Mic input at 22050 Hz, mono, 16-bit PCM, reused for every take.
        recordConfig = new IdealRecorder.RecordConfig(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        requestPermissions();

        ((QMUIAlphaImageButton) findCachedViewById(ViewIds.bt_sound_record_start)).setOnClickListener(view -> {toggleRecording();});
    }

    private void requestPermissions() {
        XXPermissions request = XXPermissions.with(this);
        request.permission("android.permission.RECORD_AUDIO", "android.permission.MANAGE_EXTERNAL_STORAGE");
        request.request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> list, boolean b) {
                // Denial only runs the library's default handling; permissionGranted stays as it
                // was.
                OnPermissionCallback.super.onDenied(list, b);
            }

            @Override
            public void onGranted(List<String> list, boolean b) {
                // b is false when only part of the requested permissions was granted, and that
                // also disables recording.
                if (b) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                    Toast.makeText(SoundRecordActivity.this, "获取权限失败，录音无法使用！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A new listener is built for each take and handed to the recorder in toggleRecording.
     */
    private StatusListener createRecordCallback() {
        return new StatusListener() {
            @Override
            public void onStartRecording() {
                recording = true;

                // Starts the per-second duration display. The task keeps itself going while
                // recording is true; a tick still pending from the last take is dropped first.
                handler.removeCallbacks(timerTask);
                startTime = 0;
                handler.post(timerTask);

                ((QMUIAlphaImageButton) findCachedViewById(ViewIds.bt_sound_record_start)).setImageResource(R.mipmap.ic_sound_record_pause);
                TextView tv_sound_record = (TextView) findCachedViewById(ViewIds.tv_sound_record);
                tv_sound_record.setText("停止录音");
            }

            @Override
            public void onStopRecording() {
                recording = false;

                ((QMUIAlphaImageButton) findCachedViewById(ViewIds.bt_sound_record_start)).setImageResource(R.mipmap.ic_sound_record_start);
                TextView tv_sound_record = (TextView) findCachedViewById(ViewIds.tv_sound_record);
                tv_sound_record.setText("重新录音");
            }

            @Override
            public void onRecordData(short[] data, int length) {
                // Feeds the wave view every 60th sample: with length 1024 that is indices 0, 60,
                // …, 1020, eighteen points.
                for (int i = 0; i < length; i += 60) {
                    WaveView wave_view_read_time = (WaveView) findCachedViewById(ViewIds.wave_view_read_time);
                    wave_view_read_time.addData(data[i]);
                }
            }

            @Override
            public void onFileSaveSuccess(String filePath) {
                // Saves savePath, which toggleRecording set before start, rather than the
                // callback's filePath.
                saveState = 2;
                AudioSaver.save(SoundRecordActivity.this, savePath);
                Toast.makeText(SoundRecordActivity.this, "录音已保存！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFileSaveFailed(String errMsg) {
                // The partial file is scanned and then deleted, so a failed take leaves nothing at
                // savePath.
                saveState = 1;
                MediaScanner.scan(SoundRecordActivity.this, savePath);
                FileDeleter.delete(savePath);
                Toast.makeText(SoundRecordActivity.this, "录音保存失败！", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void toggleRecording() {
        // Blocks both start and stop when permission was refused.
        if (!permissionGranted) {
            final QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
            builder.setMessage("您未授予相关权限，录音无法使用！");
            builder.addAction("确定", (dialog, index) -> {
                dialog.dismiss();
            });
            builder.show();
            return;
        }

        if (recording) {
            // The flag and button flip later, in onStopRecording.
            idealRecorder.stop();
        } else {
            // Only the latest take is kept on disk: the previous file is deleted before the new
            // path replaces it.
            if (savePath != null && savePath.length() != 0) {
                MediaScanner.scan(this, savePath);
                FileDeleter.delete(savePath);
            }
            // Confirm stays blocked until this new take is saved.
            saveState = 0;

            App context = App.getContext();
            savePath = context.getRecordDir() + "/record_" + AudioSaver.getTimestamp() + ".wav";

            idealRecorder.setRecordFilePath(savePath);
            idealRecorder.setRecordConfig(recordConfig);
            // Integer.MAX_VALUE leaves the take running until stop is called.
            idealRecorder.setMaxRecordTime(Integer.MAX_VALUE);
            idealRecorder.setVolumeInterval(200L);
            idealRecorder.setStatusListener(createRecordCallback());
            idealRecorder.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends a running take and its timer.
        if (recording) {
            idealRecorder.stop();
        }
        // Also drops a tick still pending when not recording, so the handler keeps no reference to
        // this finished screen.
        handler.removeCallbacks(timerTask);
        super.onDestroy();
    }

    /**
     * Each id is looked up with findViewById at most once while a view is found.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
