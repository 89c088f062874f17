/*
 * Robolectric tests of ToTextActivity, which is started with a MediaModel extra naming an audio
 * file. open registers the file's duration with ShadowMediaPlayer so the shadow player can prepare
 * that path. It also keeps the ActivityController, so a test can drive the lifecycle later. The
 * main test writes real speech with the espeak-ng command and waits for recognised text. It then
 * plays the audio against the seek bar and checks counting, copying and release of the player. The
 * other tests cover the tip for a file that is not audio, and a missing model closing the screen
 * with a toast.
 */
package com.almefen.to.text.totext

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.almefen.to.text.R
import com.almefen.to.text.activity.ToTextActivity
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.idleUntil
import com.almefen.to.text.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.Serializable
import java.time.Duration

/** Job 5: the audio plays with seek bar and labels, its speech is recognised by the stand-in, edited, counted, copied. */
@RunWith(RobolectricTestRunner::class)
class ToTextTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<ToTextActivity>

    private fun open(file: File?): ToTextActivity {
        val intent = Intent(app, ToTextActivity::class.java)
        if (file != null) {
            // Subtracts the 44-byte WAV header and divides by 44100 bytes per second (22050
            // two-byte samples), in ms. For example, 46,394 bytes give 46,350 * 1000 / 44100 =
            // 1051; the 9-byte broken file gives -35,000 / 44,100, which truncates to 0.
            val ms = ((file.length() - 44) * 1000 / 44100).toInt() // espeak-ng writes 22050 Hz 16-bit mono
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(ms, 0))
            intent.putExtra("model", MediaModel(file.path, file.name, "", ms.toLong(), "", "audio/x-wav") as Serializable)
        }
        // also stores the controller before setup, so the test can later pause, stop and destroy
        // this same activity.
        return Robolectric.buildActivity(ToTextActivity::class.java, intent).also { controller = it }.setup().get()
    }

    @Test
    fun spokenWordsComeBackAsEditableText() {
        val wav = File.createTempFile("speech", ".wav")
        lateinit var player: MediaPlayer
        // Captures the MediaPlayer the activity creates, so its state can still be checked after
        // destroy.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        // Needs espeak-ng on the PATH; exit code 0 means the WAV file was written.
        assertEquals(0, ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.path, "hello world").start().waitFor())
        val screen = open(wav)
        val editor = screen.findViewById<EditText>(R.id.ed_to_text)
        // Recognised text arrives only after setup returns, so the test waits until the editor is
        // filled.
        idleUntil { editor.length() > 0 }
        assertTrue(editor.text.toString(), editor.text.contains("world"))

        val bar = screen.findViewById<SeekBar>(R.id.seek_bar_audio)
        // The bar's maximum is the duration in ms that open registered, and 1051 ms shows as
        // 00:00:01 in the end label.
        assertEquals(1051, bar.max)
        assertEquals("00:00:01", screen.findViewById<TextView>(R.id.tv_end_time).text)
        screen.findViewById<View>(R.id.ib_play).performClick()
        // The shadow player advances with the main looper's clock, so 500 ms of idling should put
        // progress near 500. The range 400 to 600 allows for the step between updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(bar.progress in 400..600)
        // Another 1000 ms passes the 1051 ms end, so completion has fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0, bar.progress) // completed: back to the start

        editor.setText("你好")
        // Two characters are counted as 2个字.
        assertEquals("2个字", screen.findViewById<TextView>(R.id.tv_text_length).text)
        screen.findViewById<View>(R.id.top_bar_right_text).performClick()
        assertEquals("你好", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast())
        // Destroying the activity is expected to release the player, which the shadow reports as
        // END.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun brokenAudioShowsTheFailureTip() {
        val broken = File.createTempFile("broken", ".wav").apply { writeText("not audio") }
        open(broken)
        idleUntil { "转文字失败了！" in texts(ShadowDialog.getLatestDialog()) }
    }

    @Test
    fun missingModelClosesTheScreen() {
        // As on a device, calls on the never-prepared player report an error instead of acting.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // With no model extra, the activity finishes during setup and shows the audio-file error
        // toast.
        assertTrue(open(null).isFinishing)
        assertEquals("音频文件有误！", ShadowToast.getTextOfLatestToast())
    }
}
