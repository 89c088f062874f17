/*
 * Previews a video given by path and extracts its audio into an MP3 or WAV file with FFmpeg.
 * initData checks the "videoPath" extra and calls setupVideoPlayer, which adds the confirm button,
 * shows the file name and format, and wires the play controls. The confirm button calls
 * convertToAudio, which picks an output path and command from the radio selection and hands them
 * to FFmpegRunner. ConvertCallback moves the result onto the UI thread: on success the file goes
 * to the media scanner and the screen closes, and on failure the output is removed from the media
 * store and deleted. seekPosition carries the preview position across pause and resume.
 */
package com.almefen.to.text.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.util.AudioFileHelper
import com.almefen.to.text.util.AudioLoader
import com.almefen.to.text.util.FileUtils
import ffmpeg.FFmpegCallback
import ffmpeg.FFmpegRunner

import java.util.Locale

class VideoToAudioActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_video_to_audio

    /**
     * Preview position in milliseconds; it starts at 100 and is reset to 100 on completion and in
     * place of a zero position in onPause.
     */
    private var seekPosition = 100
    private var viewCache: HashMap<Int, View>? = null
    private fun setupVideoPlayer(videoPath: String) {
        // The confirm button captures videoPath, so each tap converts the same file with whichever
        // format is checked at that moment.
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).addRightImageButton(
            R.mipmap.ic_top_bar_sure,
            R.id.top_bar_right_image
        ).setOnClickListener {
            convertToAudio(videoPath)
        }
        // For "/sdcard/Movies/clip.mp4" the name is "clip", taken between the last '/' and the
        // last '.'.
        val videoName = videoPath.substring(
            videoPath.lastIndexOf("/") + 1,
            videoPath.lastIndexOf(".")
        )
        findCachedView<TextView>(ViewIds.tv_video_to_audio1).text = videoName
        // The same path gives "MP4", the text after the last '.' in upper case.
        val format = videoPath.substring(videoPath.lastIndexOf(".") + 1)
            .toUpperCase(Locale.CHINA)
        findCachedView<TextView>(ViewIds.tv_video_to_audio2).text = "格式：$format"

        findCachedView<VideoView>(ViewIds.video_view).setVideoPath(videoPath)
        // After the video ends, the play overlay comes back and the preview rewinds to
        // seekPosition.
        findCachedView<VideoView>(ViewIds.video_view).setOnCompletionListener {
            findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).visibility = View.VISIBLE
            seekPosition = 100
            findCachedView<VideoView>(ViewIds.video_view).seekTo(seekPosition)
        }
        // Tapping the video toggles playback and hides or shows the overlay button to match.
        findCachedView<VideoView>(ViewIds.video_view).setOnClickListener {
            if (findCachedView<VideoView>(ViewIds.video_view).isPlaying) {
                findCachedView<VideoView>(ViewIds.video_view).pause()
                findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).visibility = View.VISIBLE
            } else {
                findCachedView<VideoView>(ViewIds.video_view).start()
                findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).visibility = View.GONE
            }
        }
        findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).setOnClickListener {
            findCachedView<VideoView>(ViewIds.video_view).start()
            findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).visibility = View.GONE
        }
    }

    private fun convertToAudio(videoPath: String) {
        showLoading("")
        val command: String
        val outputFile: String
        // Both branches name the output with the audio directory and a timestamp, so repeated
        // conversions get separate files.
        if (findCachedView<RadioButton>(ViewIds.rb_video_to_audio_mp3).isChecked) {
            outputFile = "${App.getContext().getAudioPath()}/audio_${AudioFileHelper.getTimestamp()}.mp3"
            // -vn drops the video stream and the audio is encoded as MP3.
            command = "-i $videoPath -vn -acodec mp3 $outputFile"
        } else {
            outputFile = "${App.getContext().getAudioPath()}/audio_${AudioFileHelper.getTimestamp()}.wav"
            // Writes WAV output resampled to 16000 Hz.
            command = "-i $videoPath -f wav -ar 16000 $outputFile"
        }
        // The outcome arrives through ConvertCallback, which holds outputFile for scanning or
        // cleanup.
        FFmpegRunner.execute(command, 0L, ConvertCallback(this, outputFile))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).setTitle("视频转音频")
        findCachedView<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        val videoPath = intent.getStringExtra("videoPath")
        // A missing or empty path closes the screen before any player setup happens.
        if (videoPath == null || videoPath.isEmpty()) {
            Toast.makeText(this, "视频地址有误！", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupVideoPlayer(videoPath)
    }

    override fun onPause() {
        seekPosition = findCachedView<VideoView>(ViewIds.video_view).currentPosition
        // A position of 0 is stored as 100, matching the initial value.
        seekPosition = if (seekPosition == 0) 100 else seekPosition
        println("msec=$seekPosition")
        if (findCachedView<VideoView>(ViewIds.video_view).isPlaying) {
            findCachedView<VideoView>(ViewIds.video_view).pause()
            findCachedView<QMUIAlphaImageButton>(ViewIds.ib_play).visibility = View.VISIBLE
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Only seeks; playback resumes when the user taps the video or the play button.
        findCachedView<VideoView>(ViewIds.video_view).seekTo(seekPosition)
    }

    /**
     * Same id-keyed cache as in the other activity; the cast to T is unchecked.
     */
    fun <T : View> findCachedView(id: Int): T {
        if (viewCache == null) viewCache = HashMap()
        return viewCache!!.getOrPut(id) { findViewById(id) } as T
    }

    /**
     * Holds the activity and output path so both outcome tasks can act on them.
     */
    class ConvertCallback(
        private val activity: VideoToAudioActivity,
        private val outputFile: String
    ) :
        FFmpegCallback {
        override fun onSuccess() {
            // runOnUiThread runs the task on the main thread, whichever thread delivers the
            // callback.
            activity.runOnUiThread(ConvertSucceededTask())
        }

        override fun onProgress(progress: Float) {

        }

        override fun onFailure() {
            activity.runOnUiThread(ConvertFailedTask())
        }

        inner class ConvertSucceededTask : Runnable {
            override fun run() {
                activity.dismissLoading()
                // Registers the new file with the media scanner before the screen closes.
                AudioFileHelper.notifyMediaScanner(activity, outputFile)
                Toast.makeText(activity, "转换成功~", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }

        inner class ConvertFailedTask : Runnable {
            override fun run() {
                activity.dismissLoading()
                // Removes the output from the media store and then deletes it; the screen stays
                // open so the user can try again.
                AudioLoader.removeFromMediaStore(activity, outputFile)
                FileUtils.deleteFile(outputFile)
                Toast.makeText(activity, "转换失败！", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
