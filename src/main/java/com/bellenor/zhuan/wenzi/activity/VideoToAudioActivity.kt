/*
 * Plays a video whose path arrives in the "videoPath" intent extra, then extracts its audio to MP3
 * or WAV with an ffmpeg command. initViews checks the path before wiring the top bar, labels and
 * player. onPause and onResume share savedPosition so that playback returns to the same spot.
 * convertToAudio writes into the app save directory and hands a ConvertListener to the executor.
 * The listener closes the loading dialog, then either deletes the output file or saves it.
 */
package com.bellenor.zhuan.wenzi.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.bellenor.zhuan.wenzi.App
import com.bellenor.zhuan.wenzi.R
import com.bellenor.zhuan.wenzi.ViewIds
import com.bellenor.zhuan.wenzi.base.BaseActivity
import com.bellenor.zhuan.wenzi.util.AudioSaver
import com.bellenor.zhuan.wenzi.util.FileDeleter
import com.bellenor.zhuan.wenzi.util.MediaScanner
import ffmpeg.ConvertCallback
import ffmpeg.FfmpegExecutor
import java.util.Locale

/**
 * 视频转音频
 */
class VideoToAudioActivity : BaseActivity() {

    @SuppressLint("ClickableViewAccessibility")
    override fun initViews() {
        //设置导航栏
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("视频转音频")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        //获取Intent参数
        val videoPath = intent.getStringExtra("videoPath")
        // A null or empty extra closes the screen; the return stops initVideoViews from running
        // with an unusable path.
        if (videoPath == null || videoPath.isEmpty()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        initVideoViews(videoPath)
        showBannerAd(findViewById<FrameLayout>(ViewIds.frameContainer))
    }

    /**
     * Playback position in milliseconds, restored by onResume; it is never left at 0, since a zero
     * reading and a finished playback both become 100.
     */
    private var savedPosition = 100
    override fun onPause() {
        // Read before pausing; for example, pausing at 5300 stores 5300, while a reading of 0
        // stores 100.
        savedPosition = findViewById<VideoView>(ViewIds.videoView).currentPosition
        if (savedPosition == 0) {
            savedPosition = 100
        }
        println("msec=$savedPosition")
        // The play button appears only if the video was playing; a video that was already paused
        // keeps its current button state.
        if (findViewById<VideoView>(ViewIds.videoView).isPlaying) {
            findViewById<VideoView>(ViewIds.videoView).pause()
            findViewById<QMUIAlphaImageButton>(ViewIds.ibPlay).visibility = View.VISIBLE
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // seekTo does not start playback, so the video comes back paused at the saved position.
        findViewById<VideoView>(ViewIds.videoView).seekTo(savedPosition)
    }

    private fun initVideoViews(videoPath: String) {
        // The confirm button captures the same validated path, so every tap starts a new
        // conversion of that video.
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(R.mipmap.ic_top_bar_sure, R
            .id.top_bar_right_image).setOnClickListener { convertToAudio(videoPath) }
        // For "/x/clip.v1.mp4" the name shows "clip.v1" and the format shows "MP4"; a file name
        // with no dot gives an empty format through the "" default.
        findViewById<TextView>(ViewIds.tvVideoToAudio1).text =
            videoPath.substringAfterLast("/").substringBeforeLast(".")
        findViewById<TextView>(ViewIds.tvVideoToAudio2).text = "格式：" + videoPath
            .substringAfterLast("/").substringAfterLast(".", "").toUpperCase(Locale.CHINA)
        //视频播放
        findViewById<VideoView>(ViewIds.videoView).setVideoPath(videoPath)
        // After playback ends, the player goes back to 100 ms, so the next start begins near the
        // beginning.
        findViewById<VideoView>(ViewIds.videoView).setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds
                .ibPlay).visibility = View.VISIBLE //结束后，播放按钮出来
            savedPosition = 100
            findViewById<VideoView>(ViewIds.videoView).seekTo(savedPosition)
        }
        // Tapping the video toggles between play and pause, and the play button is shown only
        // while the video is paused.
        findViewById<VideoView>(ViewIds.videoView).setOnClickListener {
            if (findViewById<VideoView>(ViewIds.videoView).isPlaying) {
                findViewById<VideoView>(ViewIds.videoView).pause()
                findViewById<QMUIAlphaImageButton>(ViewIds.ibPlay).visibility =
                    View.VISIBLE
            } else {
                findViewById<VideoView>(ViewIds.videoView).start()
                findViewById<QMUIAlphaImageButton>(ViewIds.ibPlay).visibility =
                    View.GONE
            }
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.ibPlay).setOnClickListener {
            findViewById<VideoView>(ViewIds.videoView).start()
            findViewById<QMUIAlphaImageButton>(ViewIds.ibPlay).visibility =
                View.GONE
        }
    }

    private fun convertToAudio(videoPath: String) {
        showLoading("")
        val audioPath: String
        var cmd: String
        // Any state other than MP3 being checked produces WAV; the timestamp keeps each output
        // name distinct.
        if (findViewById<RadioButton>(ViewIds.rbVideoToAudioMp3).isChecked) {
            audioPath = App.getContext().getSaveDir() + "/audio_" + AudioSaver.getTimestamp() + ".mp3"
            cmd = "-i "
            cmd += "$videoPath -vn -acodec mp3 $audioPath"
        } else {
            audioPath = App.getContext().getSaveDir() + "/audio_" + AudioSaver.getTimestamp() + ".wav"
            cmd = "-i "
            // -vn drops the video stream for MP3 output; WAV output is resampled to 16000 Hz.
            cmd += "$videoPath -f wav -ar 16000 $audioPath"
        }
        // The loading dialog shown above is dismissed only by the listener's success or failure
        // callback.
        FfmpegExecutor.execute(cmd, 0L, ConvertListener(audioPath))
    }

    /**
     * Progress is ignored; both result callbacks post to runOnUiThread so that dialog and Toast
     * calls run on the main thread.
     */
    private inner class ConvertListener(private val outputPath: String) : ConvertCallback {
        override fun onProgress(progress: Float) {
        }

        // 转换失败
        override fun onFailure() {
            runOnUiThread {
                dismissLoadingDialog()
                // The output is scanned and then deleted, and the screen stays open so the user
                // can try again.
                MediaScanner.scan(this@VideoToAudioActivity, outputPath)
                FileDeleter.delete(outputPath)
                Toast.makeText(this@VideoToAudioActivity, "转换失败！", Toast.LENGTH_SHORT).show()
            }
        }

        // 转换成功
        override fun onSuccess() {
            runOnUiThread {
                dismissLoadingDialog()
                // The output is saved before finish closes the screen.
                AudioSaver.save(this@VideoToAudioActivity, outputPath)
                Toast.makeText(this@VideoToAudioActivity, "转换成功~", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_video_to_audio

}
