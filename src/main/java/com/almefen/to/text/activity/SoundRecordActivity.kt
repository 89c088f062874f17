/*
 * Records microphone audio to a WAV file through IdealRecorder and lets the user confirm the take.
 * initData builds a 22050 Hz mono 16-bit PCM config and asks for permissions. toggleRecording
 * either stops the recorder or deletes any earlier take and starts a new one with a fresh
 * listener. The listener callbacks set isRecording, start the once-a-second timer loop on the main
 * handler, feed samples to the wave view and set saveStatus. confirmSave reads saveStatus to
 * decide whether to post an event and finish.
 */
package com.almefen.to.text.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ads.BaseAdActivity
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.util.AudioFileHelper
import com.almefen.to.text.util.AudioLoader
import com.almefen.to.text.util.FileUtils
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import kotlinx.android.synthetic.main.activity_sound_record.*
import org.greenrobot.eventbus.EventBus
import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

class SoundRecordActivity : BaseAdActivity() {

    override fun getLayoutId() = R.layout.activity_sound_record

    private lateinit var idealRecorder: IdealRecorder
    private lateinit var recordConfig: IdealRecorder.RecordConfig
    private var filePath: String? = null
    private var isRecording = false

    // 用于计时
    private var startTime = 0L
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val timerTask = object : Runnable {
        @SuppressLint("SetTextI18n")
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Aligns the next tick to the next whole second of uptime: now = 12345 gives 12345 %
            // 1000 = 345 and next = 13000.
            val next = now + (1000 - now % 1000)
            if (isRecording) {
                // The loop reposts itself only while isRecording is true, so the first tick after
                // onStopRecording schedules nothing further.
                mainHandler.postAtTime(this, next)
                // The first tick after recording starts fixes the zero point; onStartRecording and a
                // tick that sees recording stopped clear it, so each session counts from 00:00:00.
                if (startTime == 0L) {
                    startTime = now
                }
                // Worked example: time = 3725000 ms gives s = 3725, m = 62, h = 1, sl = 5, ml = 2,
                // shown as "01:02:05"; hours are not wrapped, so past 99 the field just grows
                // wider.
                val time = now - startTime
                val s = time / 1000
                val m = s / 60
                val h = m / 60
                val sl = s % 60
                val ml = m % 60
                tv_sound_record_duration.text = String.format("%02d:%02d:%02d", h, ml, sl)
            } else {
                startTime = 0L
            }
        }
    }

    // 0：未保存，1：保存失败，2：已保存
    private var saveStatus = 0

    /**
     * Starts true, so a tap before the permission callback arrives goes straight to the recorder.
     */
    private var hasPermission = true

    override fun initData() {
        top_bar.setTitle("录音")
        top_bar.addLeftBackImageButton().setOnClickListener { finish() }
        top_bar.addRightImageButton(R.mipmap.ic_top_bar_sure, R.id.top_bar_right_image).setOnClickListener { confirmSave() }

        idealRecorder = IdealRecorder.getInstance()
        recordConfig = IdealRecorder.RecordConfig(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        requestPermissions()

        btn_sound_record.setOnClickListener { toggleRecording() }
        showAd()
    }

    private fun requestPermissions() {
        val permissionRequest = XXPermissions.with(this)
        // Audio and storage are requested together; a partial grant (all == false) is treated the
        // same as a denial and blocks recording.
        permissionRequest.permission(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionRequest.request(object : OnPermissionCallback {
            override fun onDenied(permissions: List<String>, never: Boolean) {
                Toast.makeText(this@SoundRecordActivity, "获取权限失败，录音无法使用！", Toast.LENGTH_SHORT).show()
                hasPermission = false
            }

            override fun onGranted(permissions: List<String>, all: Boolean) {
                if (all) {
                    hasPermission = true
                } else {
                    hasPermission = false
                    Toast.makeText(this@SoundRecordActivity, "获取权限失败，录音无法使用！", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * toggleRecording builds a new listener for each start, so no listener state carries over
     * between takes.
     */
    private fun createRecordListener(): StatusListener = object : StatusListener() {

        override fun onStartRecording() {
            isRecording = true
            // Drops a tick still pending from a session stopped within the last second, so one loop runs.
            startTime = 0L
            mainHandler.removeCallbacks(timerTask)
            mainHandler.post(timerTask)
            btn_sound_record.setImageResource(R.mipmap.ic_sound_record_pause)
            tv_sound_record.text = "停止录音"
        }

        override fun onStopRecording() {
            isRecording = false
            btn_sound_record.setImageResource(R.mipmap.ic_sound_record_start)
            tv_sound_record.text = "重新录音"
        }

        override fun onFileSaveFailed(error: String?) {
            saveStatus = 1
            // The partly written file is removed from MediaStore and disk, but filePath keeps its
            // value, so the next start runs the same deletion on that path again.
            AudioLoader.removeFromMediaStore(this@SoundRecordActivity, filePath)
            FileUtils.deleteFile(filePath)
            Toast.makeText(this@SoundRecordActivity, "录音保存失败！", Toast.LENGTH_SHORT).show()
        }

        override fun onFileSaveSuccess(path: String) {
            saveStatus = 2
            // Passes filePath, the path chosen in toggleRecording, rather than the path argument.
            AudioFileHelper.notifyMediaScanner(this@SoundRecordActivity, filePath)
            Toast.makeText(this@SoundRecordActivity, "录音已保存！", Toast.LENGTH_SHORT).show()
        }

        // Keeps every 60th sample for the waveform: with size = 1000, indexes 0, 60, …, 960 give
        // 17 points.
        override fun onRecordData(data: ShortArray, size: Int) {
            var i = 0
            while (i < size) {
                wave_view.addData(data[i])
                i += 60
            }
        }
    }

    private fun toggleRecording() {
        if (!hasPermission) {
            QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("您未授予相关权限，录音无法使用！")
                    .addAction("确定") { dialog, _ -> dialog.dismiss() }
                    .show()
            return
        }
        if (isRecording) {
            idealRecorder.stop()
        } else {
            // Starting again discards the previous take, including one already saved, so at most
            // one recording file from this screen exists at a time.
            if (!filePath.isNullOrEmpty()) {
                AudioLoader.removeFromMediaStore(this@SoundRecordActivity, filePath)
                FileUtils.deleteFile(filePath)
            }
            // The new recording is not saved until it stops.
            saveStatus = 0
            filePath = App.getContext().getAudioPath() + "/record_" + AudioFileHelper.getTimestamp() + ".wav"
            idealRecorder.setRecordFilePath(filePath)
            idealRecorder.setRecordConfig(recordConfig)
            // Int.MAX_VALUE as the limit leaves the length to the user's stop tap.
            idealRecorder.setMaxRecordTime(Int.MAX_VALUE.toLong())
            idealRecorder.setVolumeInterval(200L)
            idealRecorder.setStatusListener(createRecordListener())
            idealRecorder.start()
        }
    }

    private fun confirmSave() {
        when (saveStatus) {
            1 -> {
                QMUIDialog.MessageDialogBuilder(this)
                        .setMessage("录音保存失败，无法进行确认操作！")
                        .addAction("确定") { dialog, _ -> dialog.dismiss() }
                        .show()
            }
            2 -> {
                // Only a successful save (status 2) posts the event, returns RESULT_OK and closes
                // the screen.
                EventBus.getDefault().post(MessageEvent.soundRecordTurnEvent())
                setResult(RESULT_OK)
                finish()
            }
            else -> {
                QMUIDialog.MessageDialogBuilder(this)
                        .setMessage("录音未开始或结束！")
                        .addAction("确定") { dialog, _ -> dialog.dismiss() }
                        .show()
            }
        }
    }

    override fun onDestroy() {
        // Leaving while recording stops the recorder; its stop ends the timer loop.
        idealRecorder.stop()
        super.onDestroy()
    }
}
