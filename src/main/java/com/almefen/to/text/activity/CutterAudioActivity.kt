/*
 * Lets the user pick a slice of an audio file and save it as a new MP3. A MediaPlayer plays the
 * file, and two draggable handle images set the start and end. Each drag moves a highlight view
 * between the handles and turns a handle's position into startMs or endMs. A main-looper Handler
 * polls playback so it stops and rewinds at endMs. Cutting passes the chosen start and length to
 * FFmpegRunner, and CutCallback sends the result back to the UI thread to finish the screen or
 * clean up. initData must run first because it sets mediaModel and calls initPlayer, which
 * everything else relies on.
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
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.ads.BaseAdActivity
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.util.AudioFileHelper
import com.almefen.to.text.util.AudioLoader
import com.almefen.to.text.util.FileUtils
import com.almefen.to.text.util.TimeFormatter
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegRunner
import java.io.Serializable

class CutterAudioActivity : BaseAdActivity() {

    //要裁剪的音频
    private lateinit var mediaModel: MediaModel

    /**
     * Leftmost x the left handle may reach, read from its laid-out position in the post block of
     * initPlayer; until then it stays 0.
     */
    private var leftX = 0f
    /**
     * Rightmost x the right handle may reach, also the divisor that maps handle x to milliseconds,
     * so it must be set by the post block before any drag.
     */
    private var rightX = 0f

    //保存的播放进度
    private var savedPosition = 0

    //裁剪音频的起始时间
    private var startMs = 0

    //裁剪音频的结束时间
    private var endMs = 0

    //音频播放
    private val player = MediaPlayer()

    //播放进度控制
    private val handler = @SuppressLint("HandlerLeak")
    /**
     * Polls playback on the main thread while playing, so it can touch the player and views
     * directly.
     */
    object : Handler(Looper.getMainLooper()) {

        // Re-arms the poll: each run sends a new message, making a 50 ms loop that lasts while
        // handleMessage keeps posting it.
        private val delayedTask = Runnable {
            startTimer()
        }

        fun startTimer() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Keeps polling only while playing and still before the chosen end. For example, with
            // endMs 30000 a tick at position 30020 falls to the else branch.
            if (player.isPlaying && player.currentPosition < endMs) {
                postDelayed(delayedTask, 50)
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // Rewinds to the selection start and resets the play icon, so the next press
                // replays only the chosen slice.
                player.seekTo(startMs)
                findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
            }
        }
    }

    /**
     * 裁剪音频
     */
    private fun cutAudio() {
        // Blocks the UI until the cut result arrives; CutCallback's runnables call dismissLoading
        // on both outcomes.
        showLoading("")
        // Output name carries a timestamp so repeated cuts write separate files in the app's audio
        // folder.
        val savePath = "${App.getContext().getAudioPath()}/audio_cut_${AudioFileHelper.getTimestamp()}.mp3"
        // Length comes from the two time labels rather than from startMs and endMs, so the labels
        // must stay in sync with the handles.
        val length = TimeFormatter.formatRange(findViewById<TextView>(ViewIds.tv_start_time).text.toString(), findViewById<TextView>(ViewIds.tv_end_time).text.toString())
        // Arguments are -ss start offset and -t duration, both taken from label text, and the
        // output goes to savePath.
        FFmpegRunner.execute(
            "-i ${mediaModel.path} -ss ${findViewById<TextView>(ViewIds.tv_start_time).text} -t $length $savePath",
            0L,
            CutCallback(this, savePath)
        )
    }

    /**
     * Sets up playback, sizes the waveform overlays once layout is done, and wires both handle
     * drag listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initPlayer() {
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        // Synchronous prepare, so duration is known before any drag code reads player.duration.
        player.prepare()
        player.setOnPreparedListener {
            findViewById<TextView>(ViewIds.tv_end_time).text = TimeFormatter.formatTime(player.duration)
            //设置结束时间
            endMs = player.duration
        }
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
        }
        findViewById<TextView>(ViewIds.tv_audio_name).text = mediaModel.name
        // Posting defers this block until after layout, so handle widths, heights and x positions
        // are real values and not zero.
        findViewById<ImageView>(ViewIds.iv_cutter_left).post {
            //设置音频图的左右边距
            findViewById<ImageView>(ViewIds.iv_cutter_audio).apply {
                val parentLayoutParams = layoutParams as RelativeLayout.LayoutParams
                // Half a handle width of margin on each side lines the waveform's edges up with
                // the handles' centres.
                parentLayoutParams.marginStart = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                parentLayoutParams.marginEnd = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                layoutParams = parentLayoutParams
            }
            //设置背景框高度和左右边距
            findViewById<View>(ViewIds.v_cutter_audio_bg).apply {
                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                layoutParams.height = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_audio).height
                layoutParams.marginStart = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                layoutParams.marginEnd = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                setLayoutParams(layoutParams)
            }
            //设置选中区域框高度和左右边距
            findViewById<View>(ViewIds.v_cutter_audio_bg1).apply {
                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                layoutParams.height = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_audio).height
                // A negative start margin of half a handle width moves the highlight's origin to
                // line up with the left handle's position.
                layoutParams.marginStart = -this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                layoutParams.marginEnd = this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).width / 2
                setLayoutParams(layoutParams)
            }
            //左边框可移动的最左边间距
            leftX = findViewById<ImageView>(ViewIds.iv_cutter_left).x
            //右边框可移动的最右边间距
            rightX = findViewById<ImageView>(ViewIds.iv_cutter_right).x
        }

        //左边框被拖动
        findViewById<ImageView>(ViewIds.iv_cutter_left).setOnTouchListener(object : View.OnTouchListener {

            // Touch x recorded on ACTION_DOWN; each move measures its offset from it.
            private var downX = 0f

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event?.let {
                    // MotionEvent.x is relative to the handle itself, so moveX - downX is how far
                    // the finger has moved past the point it first pressed on the handle.
                    val moveX = it.x
                    when (it.action) {
                        MotionEvent.ACTION_DOWN -> {
                            //按下的时候记录按下的x坐标
                            downX = it.x
                        }

                        MotionEvent.ACTION_MOVE -> {
                            //计算移动偏移量
                            val offsetX = moveX - downX
                            //超过左边框最左边界
                            if (findViewById<ImageView>(ViewIds.iv_cutter_left).x + offsetX < leftX) {
                                //不超过最左边界
                                findViewById<ImageView>(ViewIds.iv_cutter_left).x = leftX
                            } else {
                                //跟右边框重合
                                if (findViewById<ImageView>(ViewIds.iv_cutter_left).x + offsetX > findViewById<ImageView>(
                                        ViewIds.iv_cutter_right
                                    ).x - findViewById<ImageView>(ViewIds.iv_cutter_left).width
                                ) {
                                    findViewById<ImageView>(ViewIds.iv_cutter_left).x =
                                        findViewById<ImageView>(ViewIds.iv_cutter_right).x - findViewById<ImageView>(
                                            ViewIds.iv_cutter_left
                                        ).width
                                } else {
                                    findViewById<ImageView>(ViewIds.iv_cutter_left).x =
                                        findViewById<ImageView>(ViewIds.iv_cutter_left).x + offsetX
                                }

                            }
                            // Moves the highlight to start at the left handle's centre and sizes
                            // it to the gap between the handles.
                            findViewById<View>(ViewIds.v_cutter_audio_bg1).apply {
                                x =
                                    this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_left).x + this@CutterAudioActivity.findViewById<ImageView>(
                                        ViewIds.iv_cutter_left
                                    ).width / 2
                                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                                layoutParams.width =
                                    (this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_right).x - this@CutterAudioActivity.findViewById<ImageView>(
                                        ViewIds.iv_cutter_left
                                    ).x).toInt()
                                setLayoutParams(layoutParams)
                            }
                            // Maps handle x to time as x / rightX × duration. For example, x 200,
                            // rightX 800 and duration 60000 give 15000 ms.
                            startMs =
                                if (findViewById<ImageView>(ViewIds.iv_cutter_left).x == 0f) 0 else (findViewById<ImageView>(
                                    ViewIds.iv_cutter_left
                                ).x / rightX * player.duration).toInt()
                            findViewById<TextView>(ViewIds.tv_start_time).text = TimeFormatter.formatTime(startMs)
                            //改变播放进度
                            player.seekTo(startMs)
                        }
                    }
                }
                // Consumes every event so the handle keeps getting ACTION_MOVE after ACTION_DOWN.
                return true
            }
        })

        //右边框被拖动
        findViewById<ImageView>(ViewIds.iv_cutter_right).setOnTouchListener(object : View.OnTouchListener {

            // Down x for the right handle, kept apart from the left handle's listener.
            private var downX = 0f

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event?.let {
                    val moveX = it.x
                    when (it.action) {
                        MotionEvent.ACTION_DOWN -> {
                            //按下的时候记录按下的x坐标
                            downX = it.x
                        }

                        MotionEvent.ACTION_MOVE -> {
                            //计算移动偏移量
                            val offsetX = moveX - downX
                            //超过右边框最右边界
                            if (findViewById<ImageView>(ViewIds.iv_cutter_right).x + offsetX > rightX) {
                                //不超过最右边界
                                findViewById<ImageView>(ViewIds.iv_cutter_right).x = rightX
                            } else {
                                //跟左边框重合
                                if (findViewById<ImageView>(ViewIds.iv_cutter_right).x + offsetX < findViewById<ImageView>(
                                        ViewIds.iv_cutter_left
                                    ).x + findViewById<ImageView>(
                                        ViewIds.iv_cutter_left
                                    ).width
                                ) {
                                    findViewById<ImageView>(ViewIds.iv_cutter_right).x =
                                        findViewById<ImageView>(ViewIds.iv_cutter_left).x + findViewById<ImageView>(
                                            ViewIds.iv_cutter_left
                                        ).width
                                } else {
                                    findViewById<ImageView>(ViewIds.iv_cutter_right).x =
                                        findViewById<ImageView>(ViewIds.iv_cutter_right).x + offsetX
                                }
                            }
                            // Only the width changes here, since the highlight's start is tied to
                            // the left handle.
                            findViewById<View>(ViewIds.v_cutter_audio_bg1).apply {
                                val layoutParams = layoutParams as RelativeLayout.LayoutParams
                                layoutParams.width =
                                    (this@CutterAudioActivity.findViewById<ImageView>(ViewIds.iv_cutter_right).x - this@CutterAudioActivity.findViewById<ImageView>(
                                        ViewIds.iv_cutter_left
                                    ).x).toInt()
                                setLayoutParams(layoutParams)
                            }
                            // Measures from the right edge: duration − (rightX − x) / rightX ×
                            // duration. With rightX 800, x 600 and duration 60000 this gives 45000
                            // ms. At rightX it uses the full duration to avoid rounding loss.
                            endMs =
                                if (findViewById<ImageView>(ViewIds.iv_cutter_right).x == rightX) player.duration else player.duration - ((rightX - findViewById<ImageView>(
                                    ViewIds.iv_cutter_right
                                ).x) / rightX * player.duration).toInt()
                            // Unlike the left handle, this does not seek; the poll in handler
                            // enforces the new end during playback.
                            findViewById<TextView>(ViewIds.tv_end_time).text = TimeFormatter.formatTime(endMs)
                        }
                    }
                }
                // Consumes the stream so drags keep reaching this listener.
                return true
            }
        })
    }

    override fun getLayoutId() = R.layout.activity_cutter_audio

    /**
     * Sets up the top bar, then accepts only a MediaModel extra named "model"; anything else shows
     * an error toast and closes the screen.
     */
    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).apply {
            setTitle("音频裁剪")
            findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
                finish()
            }
        }
        val serializableExtra: Serializable? = intent.getSerializableExtra("model")
        if (serializableExtra != null && serializableExtra is MediaModel) {
            // When the content root is a SwipeBackLayout, swipe-back is switched off for this
            // screen, so sideways handle drags are not taken as the back gesture.
            if (findViewById<ViewGroup?>(android.R.id.content)?.getChildAt(0) is SwipeBackLayout) {
                findViewById<ViewGroup?>(android.R.id.content)?.getChildAt(0)
                    ?.let { swipeBackLayout ->
                        (swipeBackLayout as SwipeBackLayout).setEnableSwipeBack(false)
                    }
            }
            // Must be assigned before initPlayer, which reads mediaModel's path and name.
            mediaModel = serializableExtra
            initPlayer()
            showAd()
        } else {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Dispatches by comparing the clicked view with each button found by id, so this is the shared
     * click handler for the five controls.
     */
    fun onBtnClick(v: View) {
        when (v) {
            findViewById<QMUIAlphaImageButton>(ViewIds.btn_backward) -> {
                // Steps back one second but not before the selection start. For example, position
                // 15500 with startMs 15000 seeks to 15000.
                savedPosition = player.currentPosition - 1000
                if (savedPosition < startMs) {
                    savedPosition = startMs
                }
                player.seekTo(savedPosition)
            }

            findViewById<QMUIAlphaImageButton>(ViewIds.btn_play) -> {
                // Toggles playback. Pausing keeps the position in savedPosition, and starting
                // kicks off the poll that stops at endMs.
                if (player.isPlaying) {
                    savedPosition = player.currentPosition
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play)
                        .setImageResource(R.mipmap.ic_play)
                    player.pause()
                } else {
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play)
                        .setImageResource(R.mipmap.ic_pause)
                    player.start()
                    //播放到音频需要截取的结束时间的监听
                    handler.startTimer()
                }
            }

            findViewById<QMUIAlphaImageButton>(ViewIds.btn_forward) -> {
                // Steps forward one second, capped at endMs so it cannot seek past the chosen end.
                savedPosition = player.currentPosition + 1000
                if (savedPosition >= endMs) {
                    savedPosition = endMs
                }
                player.seekTo(savedPosition)
            }

            findViewById<QMUIAlphaImageButton>(ViewIds.btn_cancel) -> {
                finish()
            }

            findViewById<QMUIAlphaImageButton>(ViewIds.btn_cut) -> {
                cutAudio()
            }
        }
    }

    /**
     * Pauses playback and keeps its position in savedPosition so onResume can seek back to it.
     */
    override fun onPause() {
        //退出时保存当前播放进度
        savedPosition = player.currentPosition
        //退出时暂停播放
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
        if (player.isPlaying) {
            player.pause()
        }
        super.onPause()
    }

    /**
     * Seeks back to savedPosition; playback stays paused until the play button is pressed.
     */
    override fun onResume() {
        super.onResume()
        //重新显示时恢复播放进度
        player.seekTo(savedPosition)
    }

    /**
     * Clears pending poll messages before releasing the player, so no queued tick calls a released
     * MediaPlayer.
     */
    override fun onDestroy() {
        //销毁时停止进度监听并释放播放器
        handler.removeCallbacksAndMessages(null)
        player.release()
        super.onDestroy()
    }

    /**
     * Receives the FFmpeg result for one cut and keeps the activity and output path that its
     * runnables need.
     */
    class CutCallback(private val activity: CutterAudioActivity, val path: String) : FFmpegCallback {

        /**
         * Progress is not shown; the loading dialog stays up until success or failure.
         */
        override fun onProgress(progress: Float) {}

        /**
         * UI work is posted with runOnUiThread, so it runs on the main thread whatever thread
         * FFmpegRunner reports on.
         */
        override fun onSuccess() {
            activity.runOnUiThread(CutSuccessRunnable(this))
        }

        override fun onFailure() {
            activity.runOnUiThread(CutFailureRunnable(this))
        }

        /**
         * On success it hides loading, tells the media scanner about the new file, shows a toast
         * and closes the screen.
         */
        class CutSuccessRunnable(val callback: CutCallback) : Runnable {
            override fun run() {
                callback.activity.dismissLoading()
                AudioFileHelper.notifyMediaScanner(callback.activity, callback.path)
                Toast.makeText(callback.activity, "裁剪已保存~", Toast.LENGTH_SHORT).show()
                callback.activity.finish()
            }
        }

        /**
         * On failure it hides loading, removes any MediaStore entry and file left at the output
         * path, and shows a toast. The screen stays open so the user can try again.
         */
        class CutFailureRunnable(val callback: CutCallback) : Runnable {
            override fun run() {
                callback.activity.dismissLoading()
                AudioLoader.removeFromMediaStore(callback.activity, callback.path)
                FileUtils.deleteFile(callback.path)
                Toast.makeText(callback.activity, "裁剪失败！", Toast.LENGTH_SHORT).show()
            }
        }

    }

}
