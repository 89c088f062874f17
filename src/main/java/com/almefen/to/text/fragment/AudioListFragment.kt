/*
 * Lists the audio files that sit under the app's audio folder and plays one at a time through a
 * single shared MediaPlayer. It also lets the user import, rename, delete, share, cut or convert
 * each file to text. Share, cut and to-text store the file in selectedModel and a code in
 * pendingAction, start the ad flow, and act only in onAdClosed, so both fields must be set before
 * startAdFlow. EventBus events decide whether loading may run and can expand the first row. The
 * player is paused and reset when the page pauses or is hidden, and it is released in onDestroy.
 */
package com.almefen.to.text.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.ads.BaseAdFragment
import com.almefen.to.text.activity.CutterAudioActivity
import com.almefen.to.text.activity.PickerAudioActivity
import com.almefen.to.text.activity.ToTextActivity
import com.almefen.to.text.adapter.MainAudioAdapter
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.util.AudioFileHelper
import com.almefen.to.text.util.AudioLoader
import com.almefen.to.text.util.FileUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class AudioListFragment : BaseAdFragment(), MainAudioAdapter.ItemActionListener {
    // 音频列表适配器
    private var audioAdapter: MainAudioAdapter? = null
    /**
     * All rows share this one player, so starting a new row must first stop the old one; it is
     * released in onDestroy and must not be used after that.
     */
    private val mediaPlayer = MediaPlayer()
    private var selectedModel: MediaModel? = null // 存储当前操作的MediaModel对象
    override fun getLayoutId() = R.layout.fragment_main2


    /**
     * Set from EventBus events in hasPermissions; while false, loadLocalAudios returns at once and
     * the list keeps its old contents.
     */
    private var permissionGranted = true
    /**
     * Stays true only until the first load finishes, so the loading indicator shows on the first
     * load and later reloads update the list silently.
     */
    private var needReload = true
    override fun initViews() {
        // The isRegistered check is needed because EventBus throws if the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mediaPlayer.release()
    }

    override fun onPause() {
        // reset returns the player to the idle state so the next onPlay can set a new data source,
        // and clearing the playing position removes the row highlight.
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            mediaPlayer.reset()
            audioAdapter?.setPlayingPosition(RecyclerView.NO_POSITION)
        }
        super.onPause()
    }

    override fun lazyLoad() {
        requireView().findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("文件")
        requireView().findViewById<QMUITopBarLayout>(ViewIds.top_bar)
            .addRightTextButton("导入音频", R.id.top_bar_right_text).setOnClickListener {
                // 导入音频
                importAudioFromRecorder()
            }

        // RecycleView
        audioAdapter = MainAudioAdapter(ArrayList())
        // Row buttons call back into the onPlay, onShare, onDelete, onCut, onRename and onToText
        // methods of this fragment.
        audioAdapter!!.setListener(this)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_main2).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_main2).adapter = audioAdapter
        // 关闭默认动画
        (requireView().findViewById<RecyclerView>(ViewIds.recycler_main2).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false
    }

    private fun importAudioFromRecorder() {
        val intent = Intent(context, PickerAudioActivity::class.java)
        // The picked file comes back to importLauncher's callback as a MediaModel in the "model"
        // extra.
        intent.putExtra("flag", 3)
        importLauncher.launch(intent)
    }

    // Registered while the fragment is constructed: the result API refuses it once the fragment is created
    private val importLauncher = registerImportLauncher()
    /**
     * On an OK result carrying a MediaModel, the file is copied into the app audio folder on a
     * background thread, handed to the media scanner, and the list is reloaded on the UI thread
     * about two seconds later.
     */
    private fun registerImportLauncher(): ActivityResultLauncher<Intent> {
        // 注册Activity Result API
        val launcher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val data = result.data
                val model = data!!.getSerializableExtra("model")
                if (model is MediaModel) {
                    showLoading("")
                    Thread {
                        val path = App.getContext().getAudioPath()
                        val id = AudioFileHelper.getTimestamp()
                        // The copy keeps the source extension: for a source "/sd/Music/song.mp3"
                        // and timestamp T the new path is "<audio dir>/import_T.mp3".
                        val newPath = path + "/import_" + id + model.path.substring(model.path.lastIndexOf("."))
                        FileUtils.copyFile(model.path, newPath)
                        // 注册到媒体库
                        AudioFileHelper.notifyMediaScanner(App.getContext(), newPath)
                        // 延迟2秒
                        Thread.sleep(2000)

                        // If the fragment is no longer attached, activity is null, so neither the
                        // loading dialog is dismissed nor the list reloaded.
                        activity?.runOnUiThread {
                            dismissLoading()
                            loadLocalAudios()
                        }
                    }.start()
                }
            }
        }
        return launcher
    }

    private fun updateEmptyLayout() {
        // The empty view stays hidden until lazyLoad creates the adapter and shows only when the
        // adapter holds zero rows.
        requireView().findViewById<View>(ViewIds.layout_empty).visibility =
            if (audioAdapter == null) View.GONE else if (audioAdapter!!.itemCount <= 0) View.VISIBLE else View.GONE
    }


    private fun loadLocalAudios() {
        if (!permissionGranted) return
        if (needReload) showLoading("")
        // Results arrive through the listener; only entries whose path contains the app audio
        // folder path are kept, so imported, renamed and recorded files show while other device
        // audio does not.
        AudioLoader.loadAudios(activity, object : AudioLoader.OnAudioLoadedListener {
            override fun onAudioLoaded(data: ArrayList<MediaModel>) {
                val list = ArrayList<MediaModel>()
                for (item in data) {
                    if (item.path.contains(App.getContext().getAudioPath())) {
                        list.add(item)
                    }
                }
                if (needReload) {
                    dismissLoading()
                    needReload = false
                }
                // setList replaces the whole list, so a reload after import or rename also drops
                // rows whose files are gone.
                audioAdapter?.setList(list)
                updateEmptyLayout()
            }
        })
    }

    /**
     * Tapping the row that is already playing pauses it and clears the highlight. Tapping another
     * row stops the current audio and starts the new one.
     */
    override fun onPlay(model: MediaModel, lastPosition: Int, position: Int) {
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                if (lastPosition == position) {
                    audioAdapter?.setPlayingPosition(RecyclerView.NO_POSITION)
                    return
                }
            }
            // reset is needed because the player may still hold a paused or finished source, and
            // prepare runs synchronously on the UI thread. If row 2 plays and row 5 is tapped, row
            // 2 is paused, row 5 loads and starts, and the highlight moves to 5. A missing or
            // unreadable file lands in the catch, which shows a toast and leaves the highlight
            // unchanged.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(model.path)
            mediaPlayer.isLooping = false
            mediaPlayer.prepare()
            // 监听播放完成事件
            mediaPlayer.setOnCompletionListener {
                audioAdapter?.setPlayingPosition(RecyclerView.NO_POSITION)
            }
            mediaPlayer.start()
            // 更新UI为播放状态
            audioAdapter?.setPlayingPosition(position)
        } catch (e: Exception) {
            Toast.makeText(context, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    override fun onShare(model: MediaModel) {
        selectedModel = model
        // Action codes read by onAdClosed are 1 for to-text, 2 for share and 3 for cut.
        pendingAction = 2
        startAdFlow(true, true)
    }

    override fun onDelete(model: MediaModel) {
        val builder = QMUIDialog.MessageDialogBuilder(context)
        builder.setMessage("确定删除此文件？")
        builder.addAction("取消", CancelDialogListener)
        builder.addAction("确定", object : QMUIDialogAction.ActionListener {
            override fun onClick(dialog: QMUIDialog?, index: Int) {
                dialog!!.dismiss()
                // The entry is removed from the media store before the file is deleted. The list
                // row is then dropped from the list.
                AudioLoader.removeFromMediaStore(context, model.path)
                FileUtils.deleteFile(model.path)
                // The open row is collapsed first, then the row is removed, and the empty view is
                // checked once the list may have no rows left.
                audioAdapter?.collapseExpanded()
                audioAdapter?.remove(model)
                updateEmptyLayout()
            }
        }).show()
    }

    override fun onCut(model: MediaModel) {
        pendingAction = 3
        selectedModel = model
        startAdFlow(false, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun hasPermissions(event: MessageEvent?) {
        if (event == null) return
        if (event.isRefreshMain2) {
            permissionGranted = event.isHasPermissions
            if (!permissionGranted) {
                Toast.makeText(context, "无法访问本地存储，文件获取失败！", Toast.LENGTH_SHORT).show()
            }
        }
        if (event.isSoundRecordTurn) {
            audioAdapter?.setExpandedPosition(0)
        }
    }

    // 重命名
    override fun onRename(model: MediaModel, position: Int) {
        val dialog = Dialog(context, R.style.CustomDialog)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null)

        val editText = view.findViewById<EditText>(ViewIds.et_rename)
        // The hint shows the current name without its extension, so "rec.mp3" gives the hint
        // "rec".
        editText.hint = model.name.substring(0, model.name.lastIndexOf("."))

        view.findViewById<TextView>(ViewIds.tv_cancel).setOnClickListener(View.OnClickListener { dialog.dismiss() })

        view.findViewById<TextView>(ViewIds.tv_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val editText = view.findViewById<EditText>(ViewIds.et_rename)
                val content = editText.text.toString()
                // Only a completely empty input is refused; the text is not trimmed.
                if (content.length == 0) {
                    Toast.makeText(context, "请输入文件名！", Toast.LENGTH_SHORT).show()
                    return
                }
                dialog.dismiss()
                // The new name is placed in the same folder with the old extension, so path
                // "/a/b/rec.mp3" and input "talk" give "/a/b/talk.mp3".
                val newPath = model.path.substring(0, model.path.lastIndexOf("/") + 1) + content + model.name.substring(model.name.lastIndexOf("."))
                // A null result means the rename failed; the media store is then left untouched.
                if (FileUtils.renameFile(model.path, newPath) == null) {
                    Toast.makeText(context, "重命名失败！", Toast.LENGTH_SHORT).show()
                    return
                }
                AudioLoader.renameInMediaStore(context, model.path, newPath)
                loadLocalAudios()
            }
        })
        dialog.setContentView(view)
        dialog.show()
    }

    override fun onToText(model: MediaModel) {
        // durationV is compared in milliseconds: 3 × 60 × 1000 = 180000, so a 3:00 file passes and
        // a 3:01 file gets the dialog.
        if (model.durationV > 3 * 60 * 1000) {
            // 大于3分钟不能进行语音转文字
            val builder = QMUIDialog.MessageDialogBuilder(context)
            builder.setMessage("非常抱歉，暂时只支持3分钟以内的音频转文字！")
            builder.addAction("确定", ConfirmDialogListener)
            builder.show()
            return
        }
        pendingAction = 1
        selectedModel = model
        startAdFlow(true, true)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Each time the page becomes visible the list is reloaded; when it is hidden, any playing
        // audio is stopped and its highlight cleared.
        if(isVisibleToUser){
            loadLocalAudios()
        }else{
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                mediaPlayer.reset()
                audioAdapter?.setPlayingPosition(RecyclerView.NO_POSITION)
            }
        }
    }

    /**
     * Starts at -1, which matches no branch in onAdClosed, so closing an ad before any action does
     * nothing.
     */
    private var pendingAction: Int = -1
    override fun onAdClosed() {
        if (pendingAction == 1) {
            // The selected MediaModel is passed to the next activity under the "model" extra.
            requireActivity().startActivity<ToTextActivity>("model" to selectedModel)
        } else if (pendingAction == 2) {
            FileUtils.shareFile(context, selectedModel?.path)
        } else if (pendingAction == 3) {
            requireActivity().startActivity<CutterAudioActivity>("model" to selectedModel)
        }
    }

    override fun onAdDialogClosed() {}


}
