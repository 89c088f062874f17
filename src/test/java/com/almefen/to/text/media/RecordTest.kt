/*
 * Tests SoundRecordActivity with ShadowAudioRecord fed a generated tone, under native graphics so
 * the wave view draws real pixels. The main test goes from MainActivity's record button to a saved
 * WAV file. It checks the header against the file size, confirms with RESULT_OK, and expects
 * MainActivity to show the file expanded in its second page's list. The other tests cover the
 * permission and not-recorded tips, a failing microphone, and a second recording that cannot be
 * confirmed mid-way but stops when the screen is destroyed. The microphone source is cleared after
 * each test.
 */
package com.almefen.to.text.media

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.*
import com.almefen.to.text.activity.*
import com.qmuiteam.qmui.widget.QMUIViewPager
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** Job 3: record to a WAV file, then 文件 shows it expanded; and the screen's refusal and failure paths. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class RecordTest {
    /** The host's microphone: a 440 Hz tone, or the read error given. */
    private fun microphone(error: Int = 0) {
        // t counts samples across reads, so the tone runs on between buffers. 2π·440·t/22050 gives
        // 440 Hz at 22050 samples per second, and the amplitude 9000 stays inside the Short range.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in off until off + n) a[i] = (9000 * sin(2 * Math.PI * 440 * t++ / 22050)).toInt().toShort()
                // A negative error is returned from every read in place of the sample count. The
                // default of 0 returns n.
                return if (error < 0) error else n
            }
        })
    }

    private fun dialogText() = texts(ShadowDialog.getLatestDialog())

    /**
     * Clears the source after each test so that one test's microphone does not feed the next.
     */
    @After
    fun quiet() = ShadowAudioRecord.clearSource()

    @Test
    fun recordingIsSavedAndShownExpandedInFiles() {
        Media.store()
        Media.grant(Manifest.permission.RECORD_AUDIO)
        microphone()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_record).performClick()
        // The record button first shows a dialog. The test presses its 观看广告 button to get to
        // SoundRecordActivity.
        DeviceAudio.click(ShadowDialog.getLatestDialog().window!!.decorView, "观看广告")
        Screens.idle()
        val toRecord = shadowOf(main).nextStartedActivity
        val rec = Robolectric.buildActivity(SoundRecordActivity::class.java, toRecord).setup().get()
        val button = rec.findViewById<View>(R.id.btn_sound_record)
        button.performClick()
        // The sleep lets real time pass for the recording while idleMainLooper advances the UI
        // clock by 2 s. That is why the duration label may read one or two seconds.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("停止录音", rec.findViewById<TextView>(R.id.tv_sound_record).text)
        assertTrue(rec.findViewById<TextView>(R.id.tv_sound_record_duration).text.matches(Regex("00:00:0[12]")))
        val wave = rec.findViewById<View>(R.id.wave_view)
        // Drawing the wave into a bitmap only yields real pixels because of the NATIVE graphics
        // mode. The pixel 6 px from the right edge at mid-height must be the colour the test
        // expects.
        val bitmap = Bitmap.createBitmap(wave.width, wave.height, Bitmap.Config.ARGB_8888).also { wave.draw(Canvas(it)) }
        assertEquals(0xFF3D7EFF.toInt(), bitmap.getPixel(wave.width - 6, wave.height / 2))

        button.performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "录音已保存！" }
        assertEquals("重新录音", rec.findViewById<TextView>(R.id.tv_sound_record).text)
        val file = Media.saved("record_").single()
        // The WAV header matches the data: RIFF and data lengths, 22050 Hz mono 16-bit.
        val head = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        // In the 44-byte header, offset 4 holds the RIFF size (file length − 8), offset 24 the
        // sample rate, and offset 40 the data size (file length − 44).
        assertEquals(file.length() - 8, head.getInt(4).toLong())
        assertEquals(22050, head.getInt(24))
        assertEquals(file.length() - 44, head.getInt(40).toLong())
        // At 22050 samples × 2 bytes = 44100 bytes per second, 22050 bytes is about half a second.
        assertTrue(file.length() > 22050)
        // For example, an 88244-byte file has 88200 data bytes, and 88200 / 44100 = 2.0 s.
        assertEquals((file.length() - 44) / 44100.0, Media.seconds(file.path), 0.01)
        assertTrue(Media.inStore(file.path))

        rec.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue(rec.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(rec).resultCode)
        // Hands RESULT_OK to main as the return from recording. Main is then expected to switch
        // its pager to page 1 and list the new file first, with ll_item2 visible.
        shadowOf(main).receiveResult(toRecord, Activity.RESULT_OK, null)
        Media.waitUntil { main.findViewById<RecyclerView>(R.id.recycler_main2).childCount > 0 }
        assertEquals(1, main.findViewById<QMUIViewPager>(R.id.pager).currentItem)
        val row = main.findViewById<RecyclerView>(R.id.recycler_main2).getChildAt(0)
        assertEquals(file.name, row.findViewById<TextView>(R.id.tv_item1).text)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ll_item2).visibility)
    }

    @Test
    fun refusalAndFailureShowTheirMessages() {
        Media.store()
        // No permission has been granted yet, so the record button must refuse with the permission
        // tip.
        val rec = Robolectric.buildActivity(SoundRecordActivity::class.java).setup().get()
        Screens.idle()
        rec.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue("录音未开始或结束！" in dialogText())
        rec.findViewById<View>(R.id.btn_sound_record).performClick()
        assertTrue("您未授予相关权限，录音无法使用！" in dialogText())

        Media.grant(Manifest.permission.RECORD_AUDIO)
        // Every read now fails, so the recording must end in the save-failure toast without a
        // record_ file.
        microphone(error = -3)
        val failing = Robolectric.buildActivity(SoundRecordActivity::class.java).setup().get()
        failing.findViewById<View>(R.id.btn_sound_record).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "录音保存失败！" }
        assertEquals(emptyList<File>(), Media.saved("record_"))
        failing.findViewById<View>(R.id.top_bar_right_image).performClick()
        // After a failed save, confirming gives its own tip, not the not-recorded one.
        assertTrue("录音保存失败，无法进行确认操作！" in dialogText())
    }

    @Test
    fun secondRecordingIsNotConfirmedUnfinishedAndLeavingStopsIt() {
        Media.store()
        Media.grant(Manifest.permission.RECORD_AUDIO)
        microphone()
        val screen = Robolectric.buildActivity(SoundRecordActivity::class.java).setup()
        val button = screen.get().findViewById<View>(R.id.btn_sound_record)
        val label = screen.get().findViewById<TextView>(R.id.tv_sound_record)
        button.performClick()
        Media.waitUntil { label.text == "停止录音" }
        button.performClick()
        Media.waitUntil { label.text == "重新录音" }
        button.performClick()
        Media.waitUntil { label.text == "停止录音" }
        // Confirming while the second recording runs must be refused, even though a first
        // recording was finished.
        screen.get().findViewById<View>(R.id.top_bar_right_image).performClick()
        assertFalse(screen.get().isFinishing)
        assertTrue("录音未开始或结束！" in dialogText())
        // Pausing, stopping and destroying the screen must stop the running recording and reset
        // the label.
        screen.pause().stop().destroy()
        Media.waitUntil { label.text == "重新录音" }
    }
}
