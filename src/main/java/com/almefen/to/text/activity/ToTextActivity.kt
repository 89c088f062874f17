/*
 * Plays a chosen audio file and sends its bytes to Tencent Cloud file recognition, then shows the
 * returned text in an editable field that can be copied. initData checks the "model" extra, then
 * calls setupPlayer to wire the MediaPlayer, seek bar, play button and character counter, and
 * finally calls startRecognition, whose answer arrives later in recognizeResult. The fields
 * playbackPosition and seeking are shared by the play button, the seek bar listener,
 * ProgressHandler and the pause and resume hooks. Every view lookup goes through findCachedView,
 * which remembers each view by id.
 */
package com.almefen.to.text.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.util.TimeFormatter
import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType.QCloudSourceTypeData
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener

import java.io.FileInputStream

/**
 * Implementing QCloudFileRecognizerListener lets this activity receive recognition callbacks
 * through recognizeResult, and it is passed to the recognizer via setCallback in startRecognition.
 */
class ToTextActivity : BaseActivity(), QCloudFileRecognizerListener {
    override fun getLayoutId(): Int = R.layout.activity_to_text

    /**
     * Assigned in initData before setupPlayer and startRecognition run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * Created on the first findCachedView call rather than at construction.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Built with the activity and released in onDestroy, so it must not be touched after that.
     */
    private val mediaPlayer = MediaPlayer()
    private val progressHandler = ProgressHandler()
    /**
     * Position in milliseconds where playback resumes; the pause button, seek bar release,
     * completion listener, progress poll and onPause write it, while the play button and onResume
     * seek to it.
     */
    private var playbackPosition = 0
    /**
     * True while the user drags the seek bar, so the progress poll does not move the thumb under
     * the finger.
     */
    private var seeking = false

    // Polls the player position every 50 ms while it is playing.
    inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        /**
         * Closes the polling loop: after the delay it calls scheduleUpdate, which sends message 0
         * back into handleMessage.
         */
        private val updateRunnable = Runnable { scheduleUpdate() }

        fun scheduleUpdate() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // The loop stops by itself once playback is paused or complete, and the play button
            // starts it again.
            if (!mediaPlayer.isPlaying) return
            playbackPosition = mediaPlayer.currentPosition
            if (!seeking) {
                findCachedView<SeekBar>(ViewIds.seek_bar_audio).progress = playbackPosition
            }
            // Reschedules itself, so a 3-second stretch of playback gives roughly 60 updates.
            postDelayed(updateRunnable, 50)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupPlayer() {
        with(mediaPlayer) {
            // prepare is synchronous, so duration is known once it returns.
            setDataSource(mediaModel.path)
            isLooping = false
            prepare()

            setOnPreparedListener {
                findCachedView<TextView>(ViewIds.tv_end_time).text = TimeFormatter.formatTime(duration)
                findCachedView<SeekBar>(ViewIds.seek_bar_audio).max = duration
            }

            // Returns to the start with the play icon shown, so the next tap plays from 0.
            setOnCompletionListener {
                findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_play)
                playbackPosition = 0
                findCachedView<SeekBar>(ViewIds.seek_bar_audio).progress = playbackPosition
                mediaPlayer.seekTo(playbackPosition)
            }
        }

        findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                // Saves the position before pausing so that the else branch resumes from the same
                // spot.
                playbackPosition = mediaPlayer.currentPosition
                findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
            } else {
                mediaPlayer.seekTo(playbackPosition)
                findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                // Each tap that starts playback starts the polling loop again.
                progressHandler.scheduleUpdate()
            }
        }

        findCachedView<SeekBar>(ViewIds.seek_bar_audio).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Fires both for drags and for progress set by the poll, so the start-time label
            // follows playback either way.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findCachedView<TextView>(ViewIds.tv_start_time).text = TimeFormatter.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // Seeks only when the drag ends, not on every progress change during it.
                playbackPosition = findCachedView<SeekBar>(ViewIds.seek_bar_audio).progress
                mediaPlayer.seekTo(playbackPosition)
            }
        })

        findCachedView<EditText>(ViewIds.ed_to_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Shows the field's current length after each edit, whether typed or set from a
                // recognition result.
                findCachedView<TextView>(ViewIds.tv_text_length).text =
                    "${findCachedView<EditText>(ViewIds.ed_to_text).length()}个字"
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun startRecognition() {
        showLoading("")
        val recognizer = QCloudFileRecognizer(
            "YOUR_APP_ID",
            "YOUR_SECRET_ID",
            "YOUR_SECRET_KEY"
        ).apply { setCallback(this@ToTextActivity) }

        // The whole file is read into one byte array sized by available() and sent as data rather
        // than as a path.
        val fileInputStream = FileInputStream(mediaModel.path)
        val bytes = ByteArray(fileInputStream.available())
        fileInputStream.read(bytes)
        fileInputStream.close()
        val baseParams = QCloudFileRecognitionParams.defaultRequestParams().apply {
            setData(bytes)
            setSourceType(QCloudSourceTypeData)
            setFilterModal(2)
            setFilterPunc(0)
            setConvertNumMode(1)
            setHotwordId("")
        }
        // Returns before recognition finishes; the loading indicator stays up until
        // recognizeResult handles status 2 or 3.
        recognizer.recognize(baseParams)
    }

    override fun initData() {
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).setTitle("转文字")
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).addRightTextButton(
            "复制",
            R.id.top_bar_right_text
        ).setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(
                    "Label",
                    findCachedView<EditText>(ViewIds.ed_to_text).text
                )
            )
            Toast.makeText(this@ToTextActivity, "复制成功！", Toast.LENGTH_SHORT).show()

        }
        val mediaModelTmp = intent.getSerializableExtra("model")
        // The is-check also rejects a missing extra, so the screen closes before mediaModel is
        // ever read.
        if (mediaModelTmp == null || mediaModelTmp !is MediaModel) {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        mediaModel = mediaModelTmp
        setupPlayer()
        // Runs after setupPlayer, so the player is already prepared while recognition is pending.
        startRecognition()
    }

    override fun recognizeResult(
        recognizer: QCloudFileRecognizer?,
        requestId: Long,
        result: String?,
        status: Int,
        e: Exception?
    ) {
        println("recognizer=$recognizer")
        println("requestId=$requestId")
        println("result=$result")
        println("status=$status")
        println("exception=" + e)
        // Status 2 fills the text field and status 3 shows the failure toast; any other status
        // leaves the loading indicator showing.
        when (status) {
            2 -> {
                dismissLoading()
                // Keep only the text after the first ']'.
                val text = result!!.substring(result.indexOf("]") + 1)
                findCachedView<EditText>(ViewIds.ed_to_text).setText(text)
            }
            3 -> {
                dismissLoading()
                showDelayedInfoToast(
                    findCachedView<QMUITopBarLayout>(ViewIds.top_bar),
                    "转文字失败了！"
                )
            }
            else -> {
            }
        }
    }

    override fun onPause() {
        // Records the position even when paused, so onResume can seek back to it.
        playbackPosition = mediaPlayer.currentPosition
        findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setImageResource(R.mipmap.ic_play)
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Puts the player back at the saved position; playback stays paused until the play button
        // is tapped.
        mediaPlayer.seekTo(playbackPosition)
    }

    override fun onDestroy() {
        // Ends the polling first, since it reads the player that is released here.
        progressHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        super.onDestroy()
    }

    /**
     * Looks up each id once with findViewById and then returns the stored view; the cast to T is
     * unchecked, so a wrong type fails only where the result is used.
     */
    fun <T : View> findCachedView(id: Int): T {
        if (viewCache == null) viewCache = HashMap()
        return viewCache!!.getOrPut(id) { findViewById<T>(id) } as T
    }
}
