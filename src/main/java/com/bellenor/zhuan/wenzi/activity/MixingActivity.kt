/*
 * Lets the user mark a span of a passed-in audio file with two draggable handles, choose a
 * background track bundled in assets, and mix the two into a new MP3 with ffmpeg. initViews reads
 * the MediaModel from the intent, wires the main player, handles and list, then lists the asset
 * tracks on a worker thread. Handle drags turn pixel positions into startPosition and endPosition,
 * and both the playback polling and the ffmpeg command rely on them. Saving runs as a chain: a
 * permission request, then copying the asset to the music folder, then ffmpeg, then saving or
 * cleanup. The main player and the list preview player pause each other so that only one plays at
 * a time.
 */
package com.bellenor.zhuan.wenzi.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.bellenor.zhuan.wenzi.App
import com.bellenor.zhuan.wenzi.R
import com.bellenor.zhuan.wenzi.adapter.MusicAdapter
import com.bellenor.zhuan.wenzi.base.BaseActivity
import com.bellenor.zhuan.wenzi.entity.MediaModel
import com.bellenor.zhuan.wenzi.util.AssetCopier
import com.bellenor.zhuan.wenzi.util.AudioSaver
import com.bellenor.zhuan.wenzi.util.FileDeleter
import com.bellenor.zhuan.wenzi.util.MediaScanner
import com.bellenor.zhuan.wenzi.util.TimeFormatter

import ffmpeg.ConvertCallback
import ffmpeg.FfmpegExecutor

import kotlinx.android.synthetic.main.activity_mixing.*

import java.io.File

class MixingActivity : BaseActivity(), MusicAdapter.MusicListener {
    override fun getLayoutId() = R.layout.activity_mixing

    /**
     * Set only when the intent carries a MediaModel. Without one the activity finishes before any
     * code reads this field.
     */
    private lateinit var mediaModel: MediaModel // 传递过来的音频信息
    /**
     * Starting X of the left handle after the first layout. Dragging can never move the left
     * handle further left than this.
     */
    private var leftCutterX = 0F // 左边截取跟随器X轴坐标
    /**
     * Starting X of the right handle after the first layout. It is the right drag limit and also
     * the width used to turn X positions into milliseconds.
     */
    private var rightCutterX = 0F // 右边截取跟随器X轴坐标
    /**
     * Saved in onPause and seeked back to in onResume.
     */
    private var playbackPosition = 0 // 音频暂停时记录当前播放位置
    /**
     * Start of the selection in milliseconds. Playback polling seeks back to this position when
     * playback stops.
     */
    private var startPosition = 0 // 截取起点时间
    /**
     * End of the selection in milliseconds. Playback polling pauses once the current position
     * reaches it.
     */
    private var endPosition = 0 // 截取结束时间
    private lateinit var adapter: MusicAdapter
    private val player = MediaPlayer() // 音频播放器
    private val progressHandler = PlaybackHandler() // 轮询handler
    private val musicFolderName = "music" // 音乐在assets文件夹下的名称
    /**
     * Separate from the main player so a list track can be previewed without losing the position
     * of the main audio.
     */
    private val previewPlayer = MediaPlayer() // 列表音乐预览播放器

    override fun initViews() {
        topbar.setTitle("音频添加背景乐")
        topbar.addLeftBackImageButton().setOnClickListener { finish() }

        (intent.getSerializableExtra("model") as? MediaModel)?.let {
            // Swipe-back is switched off only when the content root is a SwipeBackLayout. Any
            // other root is left as it is.
            if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
                ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                    .setEnableSwipeBack(false)
            }
            topbar.addRightImageButton(
                R.mipmap.ic_top_bar_sure,
                R.id.top_bar_right_image
            ).setOnClickListener {
                // -1 means no background track is checked. Saving then stops at a tip and requests
                // no permission.
                if (adapter.getCheckedPosition() == -1)
                    showInfoTip(topbar, "未使用背景音乐！")
                else onSaveRequested()
            }
            mediaModel = it

            // This runs before loadBackgroundList because it creates the adapter that the list
            // callback fills.
            setupPlayerAndCutters()

            loadBackgroundList()
        } ?: run {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayerAndCutters() {
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        // prepare() is synchronous, so player.duration can be read in the drag listeners below.
        player.prepare()

        // 音频准备完成
        player.setOnPreparedListener {
            tv_end_time.text = TimeFormatter.format(player.duration)
            endPosition = player.duration
        }

        // 音乐播放完毕
        player.setOnCompletionListener {
            ivPlay.setImageResource(R.mipmap.ic_play)
        }

        // 初始化截取区域的布局参数
        iv_cutter_left.post {
            with(iv_cutter_audio.layoutParams as RelativeLayout.LayoutParams) {
                marginStart = iv_cutter_left.width / 2
                marginEnd = iv_cutter_left.width / 2
                iv_cutter_audio.layoutParams = this
            }
            with(v_cutter_audio_bg.layoutParams as RelativeLayout.LayoutParams) {
                height = iv_cutter_audio.height
                marginStart = iv_cutter_left.width / 2
                marginEnd = iv_cutter_left.width / 2
                v_cutter_audio_bg.layoutParams = this
            }
            with(v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams) {
                height = iv_cutter_audio.height
                marginStart = -iv_cutter_left.width / 2
                marginEnd = iv_cutter_left.width / 2
                v_cutter_audio_bg1.layoutParams = this
            }
            leftCutterX = iv_cutter_left.x
            rightCutterX = iv_cutter_right.x
        }

        // 左边剪切器拖动事件
        var leftDownX = 0F
        // event.x is relative to the handle, which moves with the finger. Each move therefore
        // shifts the handle by the offset from the point grabbed on ACTION_DOWN.
        iv_cutter_left.setOnTouchListener { _, event ->
            val tempX = event.x
            if (event.action == MotionEvent.ACTION_DOWN) {
                leftDownX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = tempX - leftDownX
                // Clamps the handle between its starting X and one handle width left of the right
                // handle, so the two handles never overlap.
                if (iv_cutter_left.x + moveX < leftCutterX) {
                    iv_cutter_left.x = leftCutterX
                } else if (iv_cutter_left.x + moveX > iv_cutter_right.x - iv_cutter_left.width) {
                    iv_cutter_left.x = iv_cutter_right.x - iv_cutter_left.width
                } else {
                    iv_cutter_left.x += moveX
                }
                // The highlight starts at the centre of the left handle and spans the gap up to
                // the right handle's X.
                v_cutter_audio_bg1.x = iv_cutter_left.x + iv_cutter_left.width / 2
                (v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams).width =
                    (iv_cutter_right.x - iv_cutter_left.x).toInt()
                v_cutter_audio_bg1.layoutParams = v_cutter_audio_bg1.layoutParams

                // Linear map from X to time: with rightCutterX 600, left x 150 and a duration of
                // 60000 ms, the start is 150 / 600 * 60000 = 15000 ms.
                startPosition = if (iv_cutter_left.x == 0f) {
                    0
                } else {
                    (iv_cutter_left.x / rightCutterX * player.duration).toInt()
                }
                tv_start_time.text = TimeFormatter.format(startPosition)
                // Seeks the main player so that playback starts from the new selection start.
                player.seekTo(startPosition)
            }
            true
        }

        // 右边剪切器拖动事件
        var rightDownX = 0F
        iv_cutter_right.setOnTouchListener { _, event ->
            val tempX = event.x
            if (event.action == MotionEvent.ACTION_DOWN) {
                rightDownX = event.x
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                val moveX = tempX - rightDownX
                // Clamps between the right handle's starting X and one handle width right of the
                // left handle.
                if (iv_cutter_right.x + moveX > rightCutterX) {
                    iv_cutter_right.x = rightCutterX
                } else if (iv_cutter_right.x + moveX < iv_cutter_left.x + iv_cutter_left.width) {
                    iv_cutter_right.x = iv_cutter_left.x + iv_cutter_left.width
                } else {
                    iv_cutter_right.x += moveX
                }
                (v_cutter_audio_bg1.layoutParams as RelativeLayout.LayoutParams).width =
                    (iv_cutter_right.x - iv_cutter_left.x).toInt()
                v_cutter_audio_bg1.layoutParams = v_cutter_audio_bg1.layoutParams

                // Measured back from the end: with rightCutterX 600, right x 450 and 60000 ms, the
                // end is 60000 - (150 / 600 * 60000) = 45000 ms. At the limit the end is exactly
                // the full duration.
                endPosition = if (iv_cutter_right.x == rightCutterX) {
                    player.duration
                } else {
                    player.duration - ((rightCutterX - iv_cutter_right.x) / rightCutterX * player.duration).toInt()
                }
                tv_end_time.text = TimeFormatter.format(endPosition)
            }
            true
        }

        // 播放/暂停
        ivPlay.setOnClickListener {
            // Stops any list preview first and clears its row state, so the two players never
            // sound together.
            if (previewPlayer.isPlaying) {
                previewPlayer.pause()
                adapter.setPlayingPosition(-1)
            }
            if (player.isPlaying) {
                ivPlay.setImageResource(R.mipmap.ic_play)
                player.pause()
            } else {
                ivPlay.setImageResource(R.mipmap.ic_pause)
                player.start()
                // Starts the polling loop that stops playback at endPosition.
                progressHandler.pollPlayback()
            }
        }

        // 初始化背景音乐列表
        adapter = MusicAdapter(arrayListOf())
        adapter.setListener(this)
        recycler_audio_bg.layoutManager = LinearLayoutManager(this)
        recycler_audio_bg.adapter = adapter
        (recycler_audio_bg.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun loadBackgroundList() {
        showLoading("")
        // The list is filled on the worker thread and handed to the adapter only inside
        // runOnUiThread.
        val items = arrayListOf<String>()
        Thread {
            try {
                // Entries are the file names under assets/music. They are used later both as asset
                // paths and as names in the music folder.
                assets.list(musicFolderName)!!.forEach {
                    items.add(it)
                }
                runOnUiThread {
                    dismissLoadingDialog()
                    adapter.setList(items)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * 申请SD读写权限
     */
    private fun onSaveRequested() {
        // The callback overrides only onGranted. A partial grant leads to the storage error toast.
        XXPermissions.with(this)
            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) onPermissionGranted()
                    else
                        Toast.makeText(this@MixingActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // SD读写权限申请成功之后回调方法
    private fun onPermissionGranted() {
        showLoading("")
        Thread {
            // Both paths use the checked row's name: one is the source inside assets and the other
            // is the copy in the app's music folder.
            val assetPath = "$musicFolderName/${
                adapter.getItem(adapter.getCheckedPosition())
            }"
            val musicPath =
                "${App.getContext().getMusicDir()}/${adapter.getItem(adapter.getCheckedPosition())}"

            // An existing copy is reused. If there is none, the asset is copied, and ffmpeg runs
            // only once a file is present at musicPath.
            if (File(musicPath).exists() || AssetCopier.copyAsset(this, assetPath, musicPath)) {
                runOnUiThread {
                    mixWithBackground(musicPath)
                }
            } else {
                // A failed copy may leave a partial file, so the target path is deleted before the
                // error is shown.
                FileDeleter.delete(musicPath)
                runOnUiThread {
                    dismissLoadingDialog()
                    Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun mixWithBackground(path: String) {
        // The timestamp in the name keeps each mix from overwriting earlier output.
        val outputPath =
            App.getContext().getSaveDir() + "/audio_mix_${AudioSaver.getTimestamp()}.mp3"
        // The -ss/-to values are the formatted label texts, so the labels must stay in a format
        // ffmpeg reads as a time. The second input is cut to the same length as the selection so
        // that amerge lines the two tracks up.
        val cmd = "-ss ${tv_start_time.text} -to ${tv_end_time.text}" +
                " -i ${mediaModel.path}" +
                " -ss 00:00:00 -t ${TimeFormatter.durationBetween(tv_start_time.text.toString(), tv_end_time.text.toString())}" +
                " -i $path" +
                " -filter_complex amerge -ac 2 -c:a libmp3lame -q:a 4 $outputPath"
        // Results are posted with runOnUiThread so the dialog, toasts and finish run on the main
        // thread.
        FfmpegExecutor.execute(cmd, 0L, object : ConvertCallback {
            override fun onProgress(progress: Float) {}

            override fun onFailure() {
                runOnUiThread(SaveFailedTask())
            }

            override fun onSuccess() {
                runOnUiThread(SaveSuccessTask())
            }

            // On success the output is handed to AudioSaver.save, then the activity finishes.
            private inner class SaveSuccessTask : Runnable {
                override fun run() {
                    dismissLoadingDialog()
                    AudioSaver.save(this@MixingActivity, outputPath)
                    Toast.makeText(this@MixingActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                    this@MixingActivity.finish()
                }

            }

            // On failure the output path is scanned and then deleted, so nothing remains at the
            // output name.
            private inner class SaveFailedTask : Runnable {
                override fun run() {
                    dismissLoadingDialog()
                    MediaScanner.scan(this@MixingActivity, outputPath)
                    FileDeleter.delete(outputPath)
                    Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    /**
     * 轮询handler，播放到截取结束位置时暂停并回到截取起点
     */
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {

        /**
         * Re-posting through this Runnable sends another empty message, so each check schedules
         * the next one.
         */
        private val pollRunnable = Runnable { pollPlayback() }

        override fun handleMessage(msg: Message) {
            // Polls about every 50 ms. When playback has stopped or passed endPosition, it pauses
            // if needed, rewinds to startPosition, resets the icon and ends the loop.
            if (!player.isPlaying || player.currentPosition >= endPosition) {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startPosition)
                ivPlay.setImageResource(R.mipmap.ic_play)
                return
            }
            this.postDelayed(pollRunnable, 50)
        }

        /**
         * Sends the first check right away. Later checks come from postDelayed in handleMessage.
         */
        fun pollPlayback() {
            this.sendEmptyMessage(0)
        }
    }

    /**
     * 背景音乐各项场景处理
     */
    override fun onMusicAction(item: String, index: Int, playingIndex: Int) {
        // Pauses the main audio so that a preview never overlaps it.
        if (player.isPlaying) {
            player.pause()
            ivPlay.setImageResource(R.mipmap.ic_play)
        }
        try {
            if (previewPlayer.isPlaying) {
                previewPlayer.pause()
                // Tapping the row that is already playing acts as a stop: it pauses, clears the
                // highlight and returns without reloading.
                if (index == playingIndex) {
                    adapter.setPlayingPosition(-1)
                    return
                }
            }
            // reset() clears any earlier data source, so a new track can be loaded into the same
            // player.
            previewPlayer.reset()
            // Assets are opened through a file descriptor with an offset and length. The
            // descriptor is closed once the player has been given it.
            val afd = assets.openFd("$musicFolderName/$item")
            previewPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            previewPlayer.isLooping = false
            previewPlayer.prepare()
            previewPlayer.setOnCompletionListener {
                adapter.setPlayingPosition(-1)
            }
            previewPlayer.start()
            // Highlights the row. The completion listener clears the highlight when the track
            // ends.
            adapter.setPlayingPosition(playingIndex)
        } catch (e: Exception) {
            Toast.makeText(this, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onPause() {
        // Saves the position before pausing, so onResume can seek back to the same point.
        playbackPosition = player.currentPosition
        ivPlay.setImageResource(R.mipmap.ic_play)
        if (player.isPlaying) {
            player.pause()
        }
        if (previewPlayer.isPlaying) {
            previewPlayer.pause()
            // The preview player is reset rather than only paused, so it has to load a new source
            // before its next use.
            previewPlayer.reset()
            adapter.setPlayingPosition(-1)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(playbackPosition)
    }

    override fun onDestroy() {
        // Pending polls are removed before the players are released, so no later check reaches a
        // released player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        previewPlayer.release()
        super.onDestroy()
    }
}
