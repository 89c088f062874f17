/*
 * Lets the user trim a voice recording, pick a bundled background track and save both merged into
 * one MP3 through an FFmpeg command. initData reads the MediaModel from the intent, then
 * setupPlayers wires two MediaPlayers, the drag handles and the track list, and
 * loadBackgroundMusicList fills that list from the assets music folder. Dragging the handles sets
 * startMs and endMs, which the progress handler uses to stop playback at the end mark and rewind
 * to the start mark. The top bar confirm button asks for storage permission, copies the chosen
 * asset to the save directory if needed and runs the mix, whose callback reports back on the UI
 * thread.
 */
package com.almefen.to.text.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.adapter.MusicAdapter
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.util.AudioFileHelper
import com.almefen.to.text.util.AudioLoader
import com.almefen.to.text.util.FileCopier
import com.almefen.to.text.util.FileUtils
import com.almefen.to.text.util.TimeFormatter

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegRunner

import java.io.File

/**
 * Registers itself as MusicAdapter's listener, so taps on a track in the list arrive in onPlay.
 */
class MixingActivity : BaseActivity(), MusicAdapter.MusicSelectListener {
    /**
     * Pixel x positions of the two handles, read once after layout; they clamp dragging and act as
     * the scale for turning handle positions into milliseconds.
     */
    private var leftBound = 0f
    private var rightBound = 0f
    /**
     * Voice player position saved in onPause and sought back to in onResume.
     */
    private var pausedPosition = 0
    /**
     * Trim range in milliseconds, written by the handle drags and read by the progress handler.
     */
    private var startMs = 0
    private var endMs = 0
    /**
     * Plays the recording being trimmed; bgMusicPlayer below previews tracks, so each can be
     * paused on its own.
     */
    private val mediaPlayer = MediaPlayer()
    private val progressHandler = PlaybackProgressHandler()
    private lateinit var adapter: MusicAdapter
    /**
     * Assets folder used for the track list, for the preview and as the source of the copy before
     * mixing.
     */
    private val musicFolderName = "music"
    private val bgMusicPlayer = MediaPlayer()
    private lateinit var mediaModel: MediaModel

    /**
     * Polls the voice player on the main looper every 50 ms while it plays inside the range; in
     * any other state it pauses it, rewinds to startMs and restores the play icon.
     */
    private inner class PlaybackProgressHandler : Handler(Looper.getMainLooper()) {
        private val tickRunnable = Runnable { sendTick() }

        /**
         * Starts the polling loop; the play button calls it each time playback starts.
         */
        fun sendTick() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Keeps polling only while playing and short of the end mark; reaching endMs or
            // stopping falls through to the reset below.
            if (mediaPlayer.isPlaying && mediaPlayer.currentPosition < endMs) {
                postDelayed(tickRunnable, 50)
                return
            }
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
            }
            mediaPlayer.seekTo(startMs)
            findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
        }
    }

    /**
     * Makes sure the selected asset track exists as a real file, because mixAudio takes a file
     * path, and does the check and copy on a worker thread.
     */
    private fun prepareLocalAudio() {
        showLoading("")
        Thread {
            val assetPath = musicFolderName + "/" + adapter.getItem(adapter.getSelectedPosition())
            val localPath = App.getContext().getSaveDir() + "/" + adapter.getItem(adapter.getSelectedPosition())
            // A copy left by an earlier mix is reused, so a track is copied only once.
            if (File(localPath).exists()) {
                runOnUiThread { mixAudio(localPath) }
            } else if (FileCopier.copy(this@MixingActivity, assetPath, localPath)) {
                runOnUiThread { mixAudio(localPath) }
            } else {
                // A failed copy may leave a partial file; deleting it keeps the exists check above
                // from reusing it on a later attempt.
                FileUtils.deleteFile(localPath)
                runOnUiThread {
                    dismissLoading()
                    Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Mixing proceeds only when every requested permission is granted; a partial grant and a
     * denial both just show a toast.
     */
    private fun requestStoragePermission() {
        val permissions = XXPermissions.with(this)
        permissions.permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
        permissions.request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>?, all: Boolean) {
                    if (all) {
                        // 如果所有的权限都授予了，则开始混音
                        prepareLocalAudio()
                    } else {
                        Toast.makeText(this@MixingActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onDenied(permissions: List<String?>?, never: Boolean) {
                    Toast.makeText(this@MixingActivity, "无法访问本地存储！", Toast.LENGTH_SHORT).show()
                }
            })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayers() {
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.setLooping(false)
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener { findViewById<TextView>(ViewIds.tv_end_time).text = TimeFormatter.formatTime(mediaPlayer.duration).also { endMs = mediaPlayer.duration } }
        mediaPlayer.setOnCompletionListener { findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play) }

        // Posted so widths and positions are read after layout. The waveform and both backgrounds
        // are inset by half a handle width, and the bounds are taken from the handles' starting
        // positions.
        findViewById<ImageView>(ViewIds.iv_cutter_left).post {
            (findViewById<ImageView>(ViewIds.iv_cutter_audio).layoutParams as RelativeLayout.LayoutParams).apply {
                marginStart = findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                marginEnd = findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                findViewById<ImageView>(ViewIds.iv_cutter_audio).setLayoutParams(this)
            }
            (findViewById<View>(ViewIds.v_cutter_audio_bg).layoutParams as RelativeLayout.LayoutParams).apply {
                height = findViewById<ImageView>(ViewIds.iv_cutter_audio).height
                marginStart = findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                marginEnd = findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                findViewById<View>(ViewIds.v_cutter_audio_bg).setLayoutParams(this)
            }
            (findViewById<View>(ViewIds.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                height = findViewById<ImageView>(ViewIds.iv_cutter_audio).height
                marginStart = -findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                marginEnd = findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                findViewById<View>(ViewIds.v_cutter_audio_bg1).setLayoutParams(this)
            }
            leftBound = findViewById<ImageView>(ViewIds.iv_cutter_left).x
            rightBound = findViewById<ImageView>(ViewIds.iv_cutter_right).x
        }

        // 按下时的触点位置，拖动时据此计算位移
        var startX = 0f
        // The touch handler returns true, so it keeps receiving every move of the gesture.
        findViewById<ImageView>(ViewIds.iv_cutter_left).setOnTouchListener { v, event ->
            val moveEndX = event.x
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startX = event.x
                MotionEvent.ACTION_MOVE -> {
                    // event.x is relative to the handle, which moves with the finger, so the
                    // difference from the down point is the step since the last move.
                    val deltaX = moveEndX - startX
                    // Clamps between leftBound and one handle width before the right handle; for
                    // example, with the right handle at 300 and width 40, the left handle stops at
                    // 260.
                    if (findViewById<ImageView>(ViewIds.iv_cutter_left).x + deltaX < leftBound) {
                        findViewById<ImageView>(ViewIds.iv_cutter_left).x = leftBound
                    } else if (findViewById<ImageView>(ViewIds.iv_cutter_left).x + deltaX > (findViewById<ImageView>(ViewIds.iv_cutter_right).x - findViewById<ImageView>(ViewIds.iv_cutter_left).width)) {
                        findViewById<ImageView>(ViewIds.iv_cutter_left).x = findViewById<ImageView>(ViewIds.iv_cutter_right).x - findViewById<ImageView>(ViewIds.iv_cutter_left).width
                    } else {
                        findViewById<ImageView>(ViewIds.iv_cutter_left).x += deltaX
                    }

                    // The highlight starts at the left handle's centre and is as wide as the gap
                    // to the right handle's x.
                    findViewById<View>(ViewIds.v_cutter_audio_bg1).x = findViewById<ImageView>(ViewIds.iv_cutter_left).x + findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                    (findViewById<View>(ViewIds.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                        width = (findViewById<ImageView>(ViewIds.iv_cutter_right).x - findViewById<ImageView>(ViewIds.iv_cutter_left).x).toInt()
                        findViewById<View>(ViewIds.v_cutter_audio_bg1).setLayoutParams(this)
                    }

                    // Maps the position linearly onto the duration: x 100, rightBound 1000 and a
                    // 60000 ms track give 6000 ms.
                    startMs = if (findViewById<ImageView>(ViewIds.iv_cutter_left).x == 0f) 0 else ((findViewById<ImageView>(ViewIds.iv_cutter_left).x / rightBound) * mediaPlayer.duration).toInt()
                    findViewById<TextView>(ViewIds.tv_start_time).text = TimeFormatter.formatTime(startMs)
                    // Seeking means the next press of play begins at the new start mark.
                    mediaPlayer.seekTo(startMs)
                }
                else -> {}
            }
            true
        }

        var rightStartX = 0f
        // Mirrors the left handle: clamped between rightBound and one handle width past the left
        // handle, and the highlight width is updated the same way.
        findViewById<ImageView>(ViewIds.iv_cutter_right).setOnTouchListener { v, event ->
            val moveEndX = event.x
            when (event.action) {
                MotionEvent.ACTION_DOWN -> rightStartX = event.x
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = moveEndX - rightStartX
                    if (findViewById<ImageView>(ViewIds.iv_cutter_right).x + deltaX > rightBound) {
                        findViewById<ImageView>(ViewIds.iv_cutter_right).x = rightBound
                    } else if (findViewById<ImageView>(ViewIds.iv_cutter_right).x + deltaX < (findViewById<ImageView>(ViewIds.iv_cutter_left).x + findViewById<ImageView>(ViewIds.iv_cutter_left).width)) {
                        findViewById<ImageView>(ViewIds.iv_cutter_right).x = findViewById<ImageView>(ViewIds.iv_cutter_left).x + findViewById<ImageView>(ViewIds.iv_cutter_left).width
                    } else {
                        findViewById<ImageView>(ViewIds.iv_cutter_right).x += deltaX
                    }

                    (findViewById<View>(ViewIds.v_cutter_audio_bg1).layoutParams as RelativeLayout.LayoutParams).apply {
                        width = (findViewById<ImageView>(ViewIds.iv_cutter_right).x - findViewById<ImageView>(ViewIds.iv_cutter_left).x).toInt()
                        findViewById<View>(ViewIds.v_cutter_audio_bg1).setLayoutParams(this)
                    }
                    // Measures back from the end: x 800, rightBound 1000 and a 60000 ms track give
                    // 60000 minus 12000, so 48000 ms.
                    endMs = if (findViewById<ImageView>(ViewIds.iv_cutter_right).x == rightBound) mediaPlayer.duration else mediaPlayer.duration - (((rightBound - findViewById<ImageView>(ViewIds.iv_cutter_right).x) / rightBound) * mediaPlayer.duration).toInt()
                    findViewById<TextView>(ViewIds.tv_end_time).text = TimeFormatter.formatTime(endMs)
                }
                else -> {}
            }
            true
        }
        // Stops any preview first so only one player is heard, then toggles the voice player and
        // starts polling when playback begins.
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setOnClickListener {
            if (bgMusicPlayer.isPlaying) {
                bgMusicPlayer.pause()
                adapter.setPlayingPosition(-1)
            }
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                progressHandler.sendTick()
            }
        }
        // Starts empty; loadBackgroundMusicList fills it once the asset names are read.
        adapter = MusicAdapter(arrayListOf())
        adapter.setListener(this)
        findViewById<RecyclerView>(ViewIds.recycler_audio_bg).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recycler_audio_bg).adapter = adapter
        (findViewById<RecyclerView>(ViewIds.recycler_audio_bg).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
    }

    /**
     * Reads the asset file names on a worker thread and hands them to the adapter on the UI
     * thread; on an exception only the stack trace is printed.
     */
    private fun loadBackgroundMusicList() {
        showLoading("")
        val musicList = mutableListOf<String>()
        Thread {
            try {
                val files = assets.list(musicFolderName)!!
                files.forEach { musicList.add(it) }
                runOnUiThread {
                    dismissLoading()
                    adapter.setList(musicList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Uses the time texts rather than startMs and endMs, so the cut follows whatever the two
     * labels show.
     */
    private fun mixAudio(bgPath: String) {
        // Each run writes a new file name from getTimestamp.
        val outputPath = App.getContext().getAudioPath() + "/audio_mix_" + AudioFileHelper.getTimestamp() + ".mp3"
        // In FFmpeg terms: cut the voice from the start time for the range length, take the
        // background from zero for the same length, merge both with amerge, output two channels
        // and encode with libmp3lame at VBR quality 4.
        val cmd = StringBuilder()
                .append("-ss ").append(findViewById<TextView>(ViewIds.tv_start_time).text)
                .append(" -t ").append(TimeFormatter.formatRange(findViewById<TextView>(ViewIds.tv_start_time).text.toString(), findViewById<TextView>(ViewIds.tv_end_time).text.toString()))
                .append(" -i ").append(mediaModel.path).append(" ")
                .append("-i ").append(bgPath)
                .append(" -ss 00:00:00 -t ").append(TimeFormatter.formatRange(findViewById<TextView>(ViewIds.tv_start_time).text.toString(), findViewById<TextView>(ViewIds.tv_end_time).text.toString()))
                .append(" -filter_complex amerge -ac 2 -c:a libmp3lame -q:a 4 ").append(outputPath).toString()
        // The result comes back through AudioMixCallback, whose tasks dismiss the loading dialog
        // shown in prepareLocalAudio.
        FFmpegRunner.execute(cmd, 0, AudioMixCallback(outputPath))
    }

    /**
     * Moves each result onto the UI thread, where the dialog, toasts and finish must run; progress
     * reports are ignored.
     */
    private inner class AudioMixCallback(private val outputPath: String) : FFmpegCallback {
        override fun onFailure() {
            this@MixingActivity.runOnUiThread(SaveFailureTask())
        }

        override fun onSuccess() {
            this@MixingActivity.runOnUiThread(SaveSuccessTask())
        }

        override fun onProgress(progress: Float) {}

        /**
         * Removes any media store entry and the output file, so a failed mix leaves nothing
         * behind.
         */
        private inner class SaveFailureTask : Runnable {
            override fun run() {
                dismissLoading()
                AudioLoader.removeFromMediaStore(this@MixingActivity, outputPath)
                FileUtils.deleteFile(outputPath)
                Toast.makeText(this@MixingActivity, "保存失败！", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Registers the new file with the media scanner, then closes the screen.
         */
        private inner class SaveSuccessTask : Runnable {
            override fun run() {
                dismissLoading()
                AudioFileHelper.notifyMediaScanner(this@MixingActivity, outputPath)
                Toast.makeText(this@MixingActivity, "音频已保存~", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mixing
    }

    /**
     * Without a MediaModel extra the screen shows a toast and closes; otherwise swipe-back is
     * turned off when the content root is a SwipeBackLayout.
     */
    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("音频添加背景乐")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener { finish() }
        intent.getSerializableExtra("model").let {
            if (it is MediaModel) {
                val wrapper = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                if (wrapper is SwipeBackLayout) {
                    wrapper.setEnableSwipeBack(false)
                }
                findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightImageButton(R.mipmap.ic_top_bar_sure, R.id.top_bar_right_image).setOnClickListener {
                    // A selected position of -1 means no track was chosen, so nothing is mixed.
                    if (adapter.getSelectedPosition() == -1) {
                        showDelayedErrorToast(findViewById(ViewIds.top_bar), "未使用背景音乐！")
                    } else {
                        requestStoragePermission()
                    }
                }
                // Assigned before setupPlayers, which reads its path straight away.
                mediaModel = it
                setupPlayers()
                loadBackgroundMusicList()
            } else {
                Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Pauses the voice player first, then treats the list tap as play, switch or stop for the
     * preview.
     */
    override fun onPlay(item: String, playingPosition: Int, clickedPosition: Int) {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
        }
        try {
            if (bgMusicPlayer.isPlaying) {
                bgMusicPlayer.pause()
                // Tapping the track that is already playing acts as stop and clears the highlight.
                if (playingPosition == clickedPosition) {
                    adapter.setPlayingPosition(-1)
                    return
                }
            }
            // Reset returns the reused player to its idle state so a new data source can be set.
            bgMusicPlayer.reset()
            val afd = assets.openFd("$musicFolderName/$item")
            bgMusicPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The player holds its own copy of the descriptor.
            afd.close()
            bgMusicPlayer.setLooping(false)
            bgMusicPlayer.prepare()
            bgMusicPlayer.setOnCompletionListener { adapter.setPlayingPosition(-1) }
            bgMusicPlayer.start()
            adapter.setPlayingPosition(clickedPosition)
        } catch (e: Exception) {
            Toast.makeText(this, "播放失败！", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Saves the position and pauses both players; the preview is also reset and its highlight
     * cleared.
     */
    override fun onPause() {
        pausedPosition = mediaPlayer.getCurrentPosition()
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        if (bgMusicPlayer.isPlaying) {
            bgMusicPlayer.pause()
            bgMusicPlayer.reset()
            adapter.setPlayingPosition(-1)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Returns the voice player to where it was when the screen was left.
        mediaPlayer.seekTo(pausedPosition)
    }

    /**
     * Ends the polling, which reads the voice player, and releases both players.
     */
    override fun onDestroy() {
        // Drops pending ticks before releasing, so the handler never polls a released player.
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        bgMusicPlayer.release()
        super.onDestroy()
    }
}
