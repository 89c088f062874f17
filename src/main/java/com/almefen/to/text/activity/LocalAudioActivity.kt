/*
 * Lists audio files found on the device, plays one at a time inline, and hands a chosen file on to
 * ToTextActivity after an ad. Storage permission must be granted before AudioLoader fills the
 * adapter. The adapter then calls back into onPlay and onMore through the listener set in
 * initData. One MediaPlayer is shared by every row, and the adapter's selected position mirrors
 * which row is playing; it is reset to -1 whenever playback stops. onMore stores the model in
 * selectedModel so that onAdClosed, reached after the ad flow, can pass it to ToTextActivity.
 */
package com.almefen.to.text.activity

import android.media.MediaPlayer
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.almefen.to.text.R
import com.almefen.to.text.ads.BaseAdActivity
import com.almefen.to.text.adapter.LocalAudioAdapter
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.util.AudioLoader
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import kotlinx.android.synthetic.main.activity_local_audio.*
import org.jetbrains.anko.startActivity

class LocalAudioActivity : BaseAdActivity(), LocalAudioAdapter.AudioActionListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_local_audio
    }

    private lateinit var adapter: LocalAudioAdapter
    /**
     * One player serves the whole screen. It is created with the activity and released only in
     * onDestroy.
     */
    private val player = MediaPlayer()
    private var selectedModel: MediaModel? = null

    override fun initData() {
        topBar.setTitle("本地音频")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        adapter = LocalAudioAdapter(arrayListOf())
                .apply {
                    setListener(this@LocalAudioActivity)
                }
        recycler_audio.layoutManager = LinearLayoutManager(this)
        recycler_audio.adapter = adapter
        (recycler_audio.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requestStoragePermission()
        showAd()
    }


    private fun requestStoragePermission() {
        XXPermissions.with(this)
                .apply {
                    permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    request(object : OnPermissionCallback {
                        override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                            Toast.makeText(this@LocalAudioActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                        }

                        override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                            // Loading starts only when every requested permission was granted; a
                            // partial grant gets the same toast as a denial.
                            if (all) {
                                showLoading("")
                                AudioLoader.loadAudios(this@LocalAudioActivity, object : AudioLoader.OnAudioLoadedListener {
                                    override fun onAudioLoaded(audios: ArrayList<MediaModel>) {
                                        dismissLoading()
                                        // The list is replaced with the loaded audios, and the
                                        // empty view is checked afterwards, so an empty result
                                        // shows it.
                                        adapter.setList(audios)
                                        updateEmptyView()
                                    }
                                })
                            } else {
                                Toast.makeText(this@LocalAudioActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }

    }

    private fun updateEmptyView() {
        layout_empty.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    /**
     * Tapping the row that is already playing acts as a stop: it pauses and clears the selection
     * to -1. Any other tap resets the player and plays the new file from the start. For example,
     * with row 2 playing and row 5 tapped, row 2 is paused, then row 5 plays and is selected.
     */
    override fun onPlay(model: MediaModel, lastPosition: Int, position: Int) {

        try {
            if (player.isPlaying) {
                player.pause()
                if (lastPosition == position) {
                    adapter.setSelectedPosition(-1)
                    return
                }
            }
            // Reset returns the player to the idle state, which is the only state in which
            // setDataSource accepts a new source.
            player.reset()
            player.setDataSource(model.path)
            player.isLooping = false
            // prepare is synchronous, so the file is opened on this thread before start is called.
            player.prepare()
            player.setOnCompletionListener {
                adapter.setSelectedPosition(-1)
            }
            player.start()
            adapter.setSelectedPosition(position)
        } catch (e: Exception) {
            // Any failure while setting, preparing or starting the source lands here with a toast,
            // and the selection is left as it was.
            Toast.makeText(this@LocalAudioActivity, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onAdClosed() {
        startActivity<ToTextActivity>(
                "model" to selectedModel
        )
    }

    override fun onMore(model: MediaModel) {
        // Files longer than 180 * 1000, three minutes as the message says, are refused with a
        // dialog and never reach the ad flow.
        if (model.durationV > 180 * 1000) {
            QMUIDialog.MessageDialogBuilder(this)
                    .apply {
                        setMessage("非常抱歉，暂时只支持3分钟以内的音频转文字！")
                        addAction("确定", DismissClickListener)
                    }
                    .show()
            return
        }

        // The model must be stored before the ad flow starts, because onAdClosed reads it to
        // launch ToTextActivity.
        selectedModel = model
        startAdFlow(true, true)
    }

    override fun onPause() {
        // Leaving the screen stops playback and clears the highlighted row, so the list shows no
        // playing state on return.
        if (player.isPlaying) {
            player.pause()
            player.reset()
            adapter.setSelectedPosition(-1)
        }
        super.onPause()
    }

    /**
     * Releases the player when the screen is destroyed.
     */
    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
