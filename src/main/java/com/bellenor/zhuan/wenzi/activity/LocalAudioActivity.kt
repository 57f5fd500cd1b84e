/*
 * Lists the device's audio files so the user can preview one at a time or send one on to
 * speech-to-text. Once storage permission is granted, MediaScanner fills LocalAudioAdapter. The
 * adapter's callbacks drive one shared MediaPlayer and keep the adapter's selected position in
 * step with what is playing. Asking for text checks the length, stores the item in selectedModel
 * and shows an ad; openToText then passes selectedModel to ToTextActivity.
 */
package com.bellenor.zhuan.wenzi.activity

import android.Manifest
import android.media.MediaPlayer
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.bellenor.zhuan.wenzi.R
import com.bellenor.zhuan.wenzi.ad.AdActivity
import com.bellenor.zhuan.wenzi.adapter.LocalAudioAdapter
import com.bellenor.zhuan.wenzi.entity.MediaModel
import com.bellenor.zhuan.wenzi.util.MediaScanner

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import kotlinx.android.synthetic.main.activity_local_audio.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import java.util.ArrayList

class LocalAudioActivity : AdActivity(),LocalAudioAdapter.LocalAudioListener{
    private lateinit var adapter: LocalAudioAdapter
    private val player = MediaPlayer()
    /**
     * Set by onItemToText once an item passes the length check; openToText forwards it, and it is
     * null until then.
     */
    private var selectedModel: MediaModel?=null
    override fun getLayoutId()= R.layout.activity_local_audio

    override fun initViews() {
        top_bar.setTitle("本地音频")
        top_bar.addLeftBackImageButton()
            .setOnClickListener { finish() }
        adapter = LocalAudioAdapter(ArrayList()).also {
            it.setListener(this)
        }
        recycler_audio.layoutManager=LinearLayoutManager(this)
        recycler_audio.adapter=adapter
        (recycler_audio.itemAnimator as SimpleItemAnimator).supportsChangeAnimations=false
        requestStoragePermission()
        showBannerAd(ad_container)
    }

    /**
     * 请求应用存储空间权限
     */
    private fun requestStoragePermission(){
        XXPermissions.with(this).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(object :
            OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                // The scan starts only when every requested permission is granted; a partial grant
                // just shows a toast.
                if (all){
                    showLoading("")
                    MediaScanner.loadAudios(this@LocalAudioActivity, object : MediaScanner.Callback{
                        override fun onLoaded(allMusics: ArrayList<MediaModel>) {
                            dismissLoadingDialog()
                            adapter.setList(allMusics)
                            // Runs after setList because it reads the adapter's item count.
                            updateEmptyState()
                        }
                    })
                }else{
                    toast("无法访问本地存储！")
                }
            }

        })
    }

    /**
     * 文件列表是否为空
     */
    private fun updateEmptyState() {
        layout_empty.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    override fun openToText() {

        startActivity<ToTextActivity>(
            "model" to selectedModel
        )
    }
    /**
     * Tapping the playing row stops it, and tapping another row switches playback to that file.
     * Example: row 2 is playing and row 5 is tapped, so the player pauses, resets, loads row 5's
     * path, starts and selects 5. Tapping row 2 while it plays pauses it and selects -1. Any
     * failure ends in a toast.
     */
    override fun onItemAction(model: MediaModel,oldPosition: Int, newPosition: Int) {
        try {
            if (player.isPlaying){
                player.pause()
                if (oldPosition==newPosition){
                    adapter.setSelectedPosition(-1)
                    return
                }
            }
            // reset lets the player take a new file from any state, so a row tapped again after
            // playback stopped starts from the beginning.
            player.reset()
            player.setDataSource(model.path)
            player.isLooping=false
            player.prepare()
            // When a file plays to its end, the highlight is cleared.
            player.setOnCompletionListener {
              adapter.setSelectedPosition(-1)
            }
            player.start()
            adapter.setSelectedPosition(newPosition)

        }catch (e:Exception){
            toast("播放失败！")
            e.printStackTrace()
        }
    }
    override fun onItemToText(model: MediaModel) {
        // durationV is compared with 180000, the three-minute limit the dialog names; longer items
        // get the dialog and never reach selectedModel or the ad.
        if (model.durationV>180000){
            QMUIDialog.MessageDialogBuilder(this)
                .setMessage("非常抱歉，暂时只支持3分钟以内的音频转文字！")
                .addAction("确定") { dialog, _ -> dialog.dismiss() }.show()
            return
        }
        selectedModel=model
        showAd()
    }
    /**
     * Preview stops when the screen leaves the foreground, and reset makes the next tap load its
     * file afresh.
     */
    override fun onPause() {
        if (player.isPlaying){
            player.pause()
            player.reset()
            adapter.setSelectedPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
