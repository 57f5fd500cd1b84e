/*
 * Lets the user pick one audio file from a four-column grid, preview it, and pass it on according
 * to the "flag" extra. Mode 1 opens CutterAudioActivity, mode 2 opens MixingActivity, and mode 3
 * returns the file to the caller as a result. Files come from MediaScanner once storage permission
 * is granted. confirmSelection reads the adapter's checked position, while playback updates its
 * playing position.
 */
package com.bellenor.zhuan.wenzi.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bellenor.zhuan.wenzi.App
import com.bellenor.zhuan.wenzi.R
import com.bellenor.zhuan.wenzi.adapter.AudioPickerAdapter
import com.bellenor.zhuan.wenzi.base.BaseActivity
import com.bellenor.zhuan.wenzi.entity.MediaModel
import com.bellenor.zhuan.wenzi.util.MediaScanner

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import kotlinx.android.synthetic.main.activity_picker_audio.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import java.util.ArrayList

class PickerAudioActivity : BaseActivity(), AudioPickerAdapter.AudioPickerListener {
    /**
     * Read from the "flag" extra, defaulting to 0. It decides both the list filter and what
     * confirmSelection does.
     */
    private var mode=0
    private lateinit var adapter: AudioPickerAdapter
    private val player: MediaPlayer = MediaPlayer()
    override fun getLayoutId()= R.layout.activity_picker_audio

    override fun initViews() {
        top_bar.setTitle("选择音频")
        top_bar.addLeftBackImageButton().setOnClickListener { finish() }
        top_bar.addRightImageButton(R.mipmap.ic_top_bar_sure,R.id.top_bar_right_image).setOnClickListener {
            confirmSelection()
        }
        // Must be set before requestStoragePermission runs, because onLoaded branches on it.
        mode=intent.getIntExtra("flag", mode)

        adapter= AudioPickerAdapter(ArrayList())
        adapter.setListener(this)
        recycler_audio.layoutManager=GridLayoutManager(this,4)
        recycler_audio.adapter=adapter
        (recycler_audio.itemAnimator as SimpleItemAnimator).supportsChangeAnimations=false
        requestStoragePermission()
    }
    /**
     * 请求应用存储空间权限
     */
    private fun requestStoragePermission(){
        XXPermissions.with(this).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(object :
            OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                if (all){
                    showLoading("")
                    MediaScanner.loadAudios(this@PickerAudioActivity, object : MediaScanner.Callback{
                        override fun onLoaded(allMusics: ArrayList<MediaModel>) {
                            when(mode){
                               // In mode 3 the pick goes back to a caller, so files whose path
                               // starts with the app's own audio directory are left out; other
                               // modes show every scanned file.
                               3->{
                                   //排除应用自身音频目录下的文件
                                   val list=ArrayList<MediaModel>()
                                   for (item in allMusics){
                                       val path=item.path
                                       if (!path.startsWith(App.getContext().audioPath)){
                                           list.add(item)
                                       }
                                   }
                                   adapter.setList(list)
                               }
                                else -> {
                                    adapter.setList(allMusics)
                                }
                            }

                            // The loading dialog closes and the empty state updates only after
                            // setList, since updateEmptyState reads the adapter's item count.
                            dismissLoadingDialog()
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
    /**
     * Needs a checked item; with none it toasts and the screen stays open. Example: with position
     * 3 checked in mode 2, it opens MixingActivity with item 3 and finishes. In mode 0 or any
     * other unlisted mode it returns before finish, so the screen stays up.
     */
    private fun confirmSelection(){
        if (adapter.getCheckedPosition()==-1){
            toast("请选择音频！")
            return
        }
        val model=adapter.getItem(adapter.getCheckedPosition())
        when(mode){
            //裁剪
            1->{
                startActivity<CutterAudioActivity>(
                    "model" to model
                )
            }
            //混音
            2->{
                startActivity<MixingActivity>(
                    "model" to model
                )
            }
            3->{
                val intent=Intent()
                // The cast selects the Parcelable overload of putExtra, and the caller reads the
                // item back under the "model" key.
                intent.putExtra("model",model as Parcelable)
                //告诉原来的Activity
                setResult(Activity.RESULT_OK, intent)
            }
            else -> return
        }
        // Reached only in modes 1 to 3; in mode 3 this delivers the RESULT_OK set above.
        finish()

    }
    /**
     * Tapping the playing item pauses it and clears the playing position. Tapping another item
     * resets the player, loads that path with the blocking prepare, starts it and marks it as
     * playing.
     */
    override fun onItemAction(model: MediaModel,oldPosition: Int, newPosition: Int) {
        try {
            if (player.isPlaying){
                player.pause()
                if (oldPosition==newPosition){
                    adapter.setPlayingPosition(-1)
                    return
                }
            }
            player.reset()
            player.setDataSource(model.path)
            player.isLooping=false
            player.prepare()
            // Clears the playing mark when a file plays to its end.
            player.setOnCompletionListener {
                adapter.setPlayingPosition(-1)
            }
            player.start()
            adapter.setPlayingPosition(newPosition)

        }catch (e:Exception){
            toast("播放失败！")
            e.printStackTrace()
        }
    }

    /**
     * Stops and resets any preview when the screen leaves the foreground, so the next tap starts
     * fresh.
     */
    override fun onPause() {
        if (player.isPlaying){
            player.pause()
            player.reset()
            adapter.setPlayingPosition(-1)
        }
        super.onPause()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
