/*
 * Lets the user pick one audio file from device storage in a four-column grid, preview it, and
 * pass it on. initData sets up the top bar and adapter, reads the mode from the intent, then asks
 * for storage permission. Only when every requested permission is granted does AudioLoader fill
 * the adapter. As the adapter's PickerListener, onPlay previews files through one shared
 * MediaPlayer and marks the playing row; onPause stops the preview and onDestroy releases the
 * player. The confirm button takes the adapter's selected item and, by mode, opens the cutter or
 * mixing screen or returns the item as a result.
 */
package com.almefen.to.text.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.adapter.PickerAudioAdapter
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.util.AudioLoader
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class PickerAudioActivity : BaseActivity(), PickerAudioAdapter.PickerListener {
    /**
     * A single player serves every preview and is released in onDestroy, so it must not be touched
     * after that.
     */
    private val player = MediaPlayer()
    private lateinit var adapter: PickerAudioAdapter
    /**
     * finishWithSelection has no branch for mode 0, so in that mode confirming a selection leaves
     * the screen open.
     */
    private var pickMode = 0 //0默认 1裁剪 2混音 3返回选择结果

    /**
     * Read and write are requested together; a denial, or a grant that leaves out either one, only
     * shows a toast and loads nothing.
     */
    private fun requestStoragePermission() {
        XXPermissions.with(this).permission(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).request(object : OnPermissionCallback {
            override fun onDenied(permissions: List<String>, never: Boolean) {
                Toast.makeText(this@PickerAudioActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
            }

            override fun onGranted(permissions: List<String>, all: Boolean) {
                if (all) {
                    // This loading dialog is dismissed only inside onAudioLoaded.
                    showLoading("")
                    AudioLoader.loadAudios(this@PickerAudioActivity,
                        object : AudioLoader.OnAudioLoadedListener {
                            override fun onAudioLoaded(audios: ArrayList<MediaModel>) {
                                // In mode 3, files under the app's own audioPath are dropped by
                                // prefix match. With audioPath "/x/audio", "/x/audio/a.mp3" and
                                // also "/x/audio2/b.mp3" are excluded, while "/y/c.mp3" is kept.
                                if (pickMode != 3) {
                                    adapter.setList(audios)
                                } else {
                                    val filterList = ArrayList<MediaModel>()
                                    for (item in audios) {
                                        if (!item.path.startsWith(App.getContext().audioPath))
                                            filterList.add(item)
                                    }
                                    adapter.setList(filterList)
                                }
                                dismissLoading()
                                // Called after setList because it reads adapter.itemCount.
                                updateEmptyView()
                            }
                        })
                } else {
                    Toast.makeText(this@PickerAudioActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun updateEmptyView() {
        // Needs the lateinit adapter, so it is only valid after initData has run.
        find<LinearLayout>(ViewIds.layoutEmpty).visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    override fun initData() {
        find<QMUITopBarLayout>(ViewIds.topBar).setTitle("选择音频")
        find<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        find<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(R.mipmap.ic_top_bar_sure, R.id.top_bar_right_image)
            .setOnClickListener { finishWithSelection() }

        // pickMode is read before loading starts because the loader callback checks it.
        pickMode = intent.getIntExtra("flag", pickMode)

        // Starts empty so the grid can be attached before permission and loading finish.
        adapter = PickerAudioAdapter(ArrayList())
        adapter.setListener(this)

        find<RecyclerView>(ViewIds.recyclerAudio).apply {
            layoutManager = GridLayoutManager(this@PickerAudioActivity, 4)
            adapter = this@PickerAudioActivity.adapter
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        requestStoragePermission()
    }

    private fun finishWithSelection() {
        // -1 means no item is selected.
        if (adapter.selectedPosition == -1) {
            Toast.makeText(this, "请选择音频！", Toast.LENGTH_SHORT).show()
        } else {
            val item = adapter.getItem(adapter.selectedPosition)
            when (pickMode) {
                1 -> {
                    startActivity<CutterAudioActivity>("model" to item)
                    finish()
                }
                2 -> {
                    startActivity<MixingActivity>("model" to item)
                    finish()
                }
                3 -> {
                    // The cast picks putExtra's Serializable overload; the caller reads the item
                    // under "model".
                    setResult(Activity.RESULT_OK, Intent().apply { putExtra("model", item as java.io.Serializable) })
                    finish()
                }
            }
        }
    }

    /**
     * A tap on the item that is already playing (old == new) stops it and clears the marker. Any
     * other tap restarts the player on the new file. Example: item 2 is playing; tapping 2 gives
     * marker -1, tapping 5 switches playback to 5. If nothing is playing, the tapped item always
     * starts.
     */
    override fun onPlay(model: MediaModel, oldPosition: Int, newPosition: Int) {
        try {
            if (player.isPlaying) {
                player.pause()
                if (oldPosition == newPosition) {
                    adapter.setPlayingPosition(-1)
                    return
                }
            }
            player.apply {
                // reset returns the player to idle so that setDataSource is allowed again after an
                // earlier source.
                reset()
                setDataSource(model.path)
                isLooping = false
                // Synchronous prepare blocks the UI thread until the file is ready; any error
                // lands in the catch.
                prepare()
                // The playing marker is cleared when playback ends on its own.
                setOnCompletionListener { adapter.setPlayingPosition(-1) }
                start()
                adapter.setPlayingPosition(newPosition)
            }
        } catch (e: Exception) {
            // On failure the playing marker is left as it was.
            Toast.makeText(this, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onPause() {
        //页面暂停时停止播放
        if (player.isPlaying) {
            // reset leaves the player idle, which onPlay handles by always setting a new source.
            // Clearing the marker means no row shows as playing when the user comes back.
            player.pause().also {
                player.reset()
                adapter.setPlayingPosition(-1)
            }
        }
        super.onPause()

    }

    override fun onDestroy() {
        //页面销毁时释放播放器
        player.release()
        super.onDestroy()
    }

    override fun getLayoutId() = R.layout.activity_picker_audio
}
