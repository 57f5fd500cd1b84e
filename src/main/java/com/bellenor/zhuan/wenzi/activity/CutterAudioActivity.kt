/*
 * Trims an audio file: a MediaPlayer plays the file while two draggable handles over a waveform
 * image set the start and end of the selection, and the export sends an ffmpeg command that cuts
 * that range into a new file. The touch handlers turn each handle's x position into milliseconds
 * in startPosition and endPosition. The progress handler and the rewind and forward buttons read
 * those same fields to keep playback inside the selection. initViews must find a "model" extra
 * before initPlayer runs, because mediaModel is lateinit. The ffmpeg callback's results are handed
 * to the UI thread with runOnUiThread, where the output is either saved or deleted.
 */
package com.bellenor.zhuan.wenzi.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.bellenor.zhuan.wenzi.App
import com.bellenor.zhuan.wenzi.R
import com.bellenor.zhuan.wenzi.base.BaseActivity
import com.bellenor.zhuan.wenzi.entity.MediaModel
import com.bellenor.zhuan.wenzi.util.AudioSaver
import com.bellenor.zhuan.wenzi.util.FileDeleter
import com.bellenor.zhuan.wenzi.util.MediaScanner
import com.bellenor.zhuan.wenzi.util.TimeFormatter
import ffmpeg.ConvertCallback
import ffmpeg.FfmpegExecutor

class CutterAudioActivity : BaseActivity() {

    /**
     * Becomes true only after a non-empty name is confirmed in the name dialog; cutAudio then uses
     * tv_name instead of a generated file name.
     */
    private var hasCustomName: Boolean = false

    private lateinit var mediaModel: MediaModel

    /**
     * Millisecond position that onResume restores and that rewind and forward seek to after
     * clamping.
     */
    private var seekPosition = 0
    /**
     * Handle x positions captured once after layout; they limit dragging, and rightBound is also
     * the divisor that maps x to time.
     */
    private var leftBound = 0f
    private var rightBound = 0f
    /**
     * Selection start and end in milliseconds, written by the handle drags and read by the
     * progress handler and the seek buttons.
     */
    private var startPosition = 0
    private var endPosition = 0
    private val player = MediaPlayer()

    // Polls playback and jumps back to the selection start once the selection end is reached
    private val progressHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {

        // Re-sends message 0, so each poll passes through handleMessage again.
        private val progressRunnable = Runnable { postProgress() }

        fun postProgress() {
            sendEmptyMessage(0)
        }

        // Polls every 50 ms while playback is before endPosition, and otherwise pauses and rewinds
        // to startPosition. Example: with a selection of 2000–5000 ms, a poll at 5010 ms pauses
        // and seeks back to 2000.
        override fun handleMessage(msg: Message) {
            if (player.isPlaying && player.currentPosition < endPosition) {
                postDelayed(progressRunnable, 50L)
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startPosition)
            }
        }
    }

    /**
     * Output path is the save directory plus either the user's name or a generated name, then the
     * extension from tv_geshi, e.g. name "clip" with format "mp3" gives ".../clip.mp3".
     */
    private fun cutAudio() {
        showLoading("")
        val outputPath = (
            (if (hasCustomName) "${App.getContext().getSaveDir()}/${findViewById<TextView>(R.id.tv_name).text}"
            else "${App.getContext().getSaveDir()}/${AudioSaver.newFileName()}")
                    + "." + findViewById<TextView>(R.id.tv_geshi)
                .text
            )
        // The range passed as -ss and -to is the text last written by TimeFormatter into the time
        // views, not the int fields themselves.
        FfmpegExecutor.execute(
            ("-i " + mediaModel.path + " -ss " + findViewById<TextView>(R.id.tv_start_time)
                .text + " -to " + findViewById<TextView>(R.id.tv_end_time)
                .text + " " + outputPath), 0, CutAudioCallback(outputPath)
        )
    }

    /**
     * The chosen item's text goes into tv_geshi, which cutAudio uses as the file extension.
     */
    private fun showFormatDialog() {
        val builder = QMUIBottomSheet.BottomListSheetBuilder(activity).apply {
            addItem("mp3", "mp3")
            addItem("wav", "wav")
            setGravityCenter(true)
            setTitle("请选择格式")
        }
        builder.setOnSheetItemClickListener { dialog, _, _, text ->
            dialog?.dismiss()
            findViewById<TextView>(R.id.tv_geshi).text = text
        }
        builder.build().show()
    }

    private fun showNameDialog() {
        val builder = QMUIDialog.EditTextDialogBuilder(activity)
        val dialog = builder
            .setTitle("标题")
            .setPlaceholder("请输入名称")
            .setInputType(InputType.TYPE_CLASS_TEXT)
            .addAction("取消", DismissClickListener)
            .addAction("确定", object : QMUIDialogAction.ActionListener {
                override fun onClick(dialog: QMUIDialog, position: Int) {
                    // Trimming every char at or below a space strips leading and trailing
                    // whitespace and control characters; an empty result keeps the dialog open and
                    // shows an error tip instead.
                    val tx = builder.editText.text.toString().trim { it <= ' ' }
                    if (tx.isNotEmpty()) {
                        dialog.dismiss()
                        findViewById<TextView>(R.id.tv_name).text = tx
                        hasCustomName = true
                    } else showErrorTip(findViewById<QMUITopBarLayout>(R.id.topBar), "名称不能为空哦！")
                }
            })
        // Built with the QMUI dialog style; the cancel action reuses the shared
        // DismissClickListener.
        dialog.create(R.style.QMUI_Dialog).show()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_cutter_audio
    }

    /**
     * Without a "model" extra the screen shows a toast and finishes, so initPlayer never touches
     * the lateinit mediaModel.
     */
    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(R.id.topBar).addRightTextButton("导出", R.id.top_bar_right_text)
            .setOnClickListener { cutAudio() }
        val model: MediaModel? = intent.getParcelableExtra("model")
        if (model != null) {
            // Swipe-back is switched off only when the first child of the content view is a
            // SwipeBackLayout.
            if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    ?.let { (it as SwipeBackLayout).setEnableSwipeBack(false) }
            }
            findViewById<LinearLayout>(R.id.formatLayout).setOnClickListener { showFormatDialog() }
            findViewById<LinearLayout>(R.id.nameLayout).setOnClickListener { showNameDialog() }
            // Must be assigned before initPlayer, which reads mediaModel.path and name.
            mediaModel = model
            initPlayer()
            showBannerAd(findViewById<FrameLayout>(R.id.adContainer))
        } else {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initPlayer() {
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener {
            findViewById<TextView>(R.id.tv_end_time).text = TimeFormatter.format(player.duration)
            endPosition = player.duration
        }
        player.setOnCompletionListener {
            Toast.makeText(activity, "播放结束", Toast.LENGTH_SHORT).show()
        }
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle(mediaModel.name)
        // Posting defers this until the handle has been laid out, so its width is known; half the
        // handle width is used as the margin so the waveform and backgrounds line up with the
        // handle centers.
        findViewById<ImageView>(R.id.iv_cutter_left).post {
            (findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams as RelativeLayout.LayoutParams).apply {
                marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            }.let {
                findViewById<ImageView>(R.id.iv_cutter_audio).layoutParams = it
            }
            (findViewById<View>(R.id.v_cutter_audio_bg).layoutParams as RelativeLayout.LayoutParams).apply {
                height = findViewById<ImageView>(R.id.iv_cutter_audio).height
                marginStart = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
                marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            }.let {
                findViewById<View>(R.id.v_cutter_audio_bg).layoutParams = it
            }
            (findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                height = findViewById<ImageView>(R.id.iv_cutter_audio).height
                // The negative start margin shifts the highlight left by half a handle width.
                marginStart = -(findViewById<ImageView>(R.id.iv_cutter_left).width) / 2
                marginEnd = findViewById<ImageView>(R.id.iv_cutter_left).width / 2
            }.let {
                findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = it
            }
            // Bounds are read after the margins are set, from the handles' current positions.
            leftBound = findViewById<ImageView>(R.id.iv_cutter_left).x
            rightBound = findViewById<ImageView>(R.id.iv_cutter_right).x
        }
        // Captured on ACTION_DOWN; since e.x is relative to the handle, which moves with the
        // finger, x minus leftDownX is how far the finger has drifted from its grab point.
        var leftDownX = 0.0f
        findViewById<ImageView>(R.id.iv_cutter_left).setOnTouchListener { _, e ->
            val x = e.x
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    leftDownX = e.x
                }
                MotionEvent.ACTION_MOVE -> {
                    val mvX = x - leftDownX
                    // Clamps the left handle between leftBound and one handle width before the
                    // right handle, so the two cannot overlap.
                    if (findViewById<ImageView>(R.id.iv_cutter_left).x + mvX < leftBound) {
                        findViewById<ImageView>(R.id.iv_cutter_left).x = leftBound
                    } else if (findViewById<ImageView>(R.id.iv_cutter_left).x + mvX > findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).width) {
                        findViewById<ImageView>(R.id.iv_cutter_left).x =
                            findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).width
                    } else {
                        findViewById<ImageView>(R.id.iv_cutter_left).x += mvX
                    }
                    // The highlight starts at the left handle's center, and its width is the gap
                    // between the two handles.
                    findViewById<View>(R.id.v_cutter_audio_bg1).x =
                        findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(
                            R.id.iv_cutter_left
                        ).width / 2
                    (findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                        width =
                            (findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                    }.let {
                        findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = it
                    }
                    // Maps x linearly onto the duration: with duration 60000 ms, rightBound 600
                    // and left.x 150, startPosition = 60000 × 150 / 600 = 15000.
                    startPosition =
                        if (findViewById<ImageView>(R.id.iv_cutter_left).x == 0f) 0
                        else (player.duration * (findViewById<ImageView>(R.id.iv_cutter_left).x / rightBound)).toInt()
                    findViewById<TextView>(R.id.tv_start_time).text = TimeFormatter.format(startPosition)
                    // Seeking here lets the next play start from the new selection start.
                    player.seekTo(startPosition)
                }
            }
            true
        }
        var rightDownX = 0.0f
        findViewById<ImageView>(R.id.iv_cutter_right).setOnTouchListener { _, e ->
            val x = e.x
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Same drag scheme as the left handle, but measured for the right handle.
                    rightDownX = e.x
                }
                MotionEvent.ACTION_MOVE -> {
                    val mvX = x - rightDownX
                    // Clamps the right handle between one handle width after the left handle and
                    // rightBound.
                    if (findViewById<ImageView>(R.id.iv_cutter_right).x + mvX > rightBound) {
                        findViewById<ImageView>(R.id.iv_cutter_right).x = rightBound
                    } else if (findViewById<ImageView>(R.id.iv_cutter_right).x + mvX < findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width) {
                        findViewById<ImageView>(R.id.iv_cutter_right).x =
                            findViewById<ImageView>(R.id.iv_cutter_left).x + findViewById<ImageView>(R.id.iv_cutter_left).width
                    } else {
                        findViewById<ImageView>(R.id.iv_cutter_right).x += mvX
                    }
                    (findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                        width =
                            (findViewById<ImageView>(R.id.iv_cutter_right).x - findViewById<ImageView>(R.id.iv_cutter_left).x).toInt()
                    }.let {
                        findViewById<View>(R.id.v_cutter_audio_bg1).layoutParams = it
                    }
                    // The distance from the right edge is mapped to the time cut off the end
                    endPosition =
                        if (findViewById<ImageView>(R.id.iv_cutter_right).x == rightBound) player.duration
                        else player.duration - (player.duration * ((rightBound - findViewById<ImageView>(R.id.iv_cutter_right).x) / rightBound)).toInt()
                    // Example: duration 60000 ms, rightBound 600 and right.x 450 give 60000 −
                    // 60000 × 150 / 600 = 45000 ms.
                    findViewById<TextView>(R.id.tv_end_time).text = TimeFormatter.format(endPosition)
                }
            }
            true
        }
    }

    /**
     * Dispatches by comparing the clicked view with each button. Rewind and forward fall through
     * to the seekTo at the end; play, close and cut return early. Example: rewinding from 1500 ms
     * with startPosition 2000 seeks to 2000.
     */
    fun onBtnClick(v: View) {
        when (v) {
            findViewById<QMUIAlphaImageButton>(R.id.rewindButton) -> {
                seekPosition = player.currentPosition - 1000
                if (seekPosition < startPosition) seekPosition = startPosition
            }
            findViewById<QMUIAlphaImageButton>(R.id.playButton) -> {
                // Pausing records the position; starting also starts the poll loop that enforces
                // endPosition.
                if (player.isPlaying) {
                    seekPosition = player.currentPosition
                    Toast.makeText(activity, "播放结束", Toast.LENGTH_SHORT).show()
                    player.pause()
                } else {
                    Toast.makeText(activity, "播放开始", Toast.LENGTH_SHORT).show()
                    player.start()
                    progressHandler.postProgress()
                }
                return
            }
            findViewById<QMUIAlphaImageButton>(R.id.forwardButton) -> {
                seekPosition = player.currentPosition + 1000
                // Forward is clamped to endPosition, so a forward seek never lands past the
                // selection.
                if (seekPosition >= endPosition) seekPosition = endPosition
            }
            findViewById<QMUIAlphaImageButton>(R.id.closeButton) -> {
                finish()
                return
            }
            findViewById<QMUIAlphaImageButton>(R.id.cutButton) -> {
                cutAudio()
                return
            }
            else -> return
        }
        player.seekTo(seekPosition)
    }

    override fun onPause() {
        // Saves the position before pausing so onResume can seek back to it.
        seekPosition = player.currentPosition
        if (player.isPlaying) {
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Returns to the position saved in onPause or by the last seek button.
        player.seekTo(seekPosition)
    }

    override fun onDestroy() {
        // Pending polls are removed before release, so none can query a released player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    /**
     * Progress updates are ignored; success and failure are each run on the UI thread, where the
     * views and dialogs can be touched.
     */
    private inner class CutAudioCallback(private val outputPath: String) : ConvertCallback {

        override fun onProgress(progress: Float) {

        }

        override fun onSuccess() {
            runOnUiThread(CutSuccessTask())
        }

        override fun onFailure() {
            runOnUiThread(CutFailedTask())
        }

        /**
         * Hides the loading dialog, hands the output to AudioSaver, then closes the screen.
         */
        private inner class CutSuccessTask : Runnable {
            override fun run() {
                dismissLoadingDialog()
                AudioSaver.save(this@CutterAudioActivity, outputPath)
                Toast.makeText(this@CutterAudioActivity, "裁剪已保存~", Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        /**
         * Hides the loading dialog, scans and then deletes the output path, and stays on the
         * screen so the user can try the export again.
         */
        private inner class CutFailedTask : Runnable {
            override fun run() {
                dismissLoadingDialog()
                MediaScanner.scan(this@CutterAudioActivity, outputPath)
                FileDeleter.delete(outputPath)
                Toast.makeText(this@CutterAudioActivity, "裁剪失败！", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stateless singleton shared as the cancel action; it only dismisses the dialog.
     */
    private object DismissClickListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, position: Int) {
            dialog.dismiss()
        }
    }
}
