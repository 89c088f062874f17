/*
 * Tests CutterAudioActivity on a 4-second generated tone and on a file that is not audio. The cut
 * marks are dragged by fractions of the right mark's x, and the test expects these to move the
 * time labels, the playback range and the saved cut together. The MediaPlayer the screen creates
 * is captured through ShadowMediaPlayer's create listener, so its position can be compared with
 * the marks. A successful cut must be a single audio_cut_ file of the marked length, and a failed
 * one must leave none.
 */
package com.almefen.to.text.media

import android.content.Intent
import android.media.MediaPlayer
import android.view.*
import android.widget.*
import com.almefen.to.text.*
import com.almefen.to.text.activity.*
import com.almefen.to.text.entity.MediaModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit

/** Job 8: cut between the marks and save; a failed cut leaves no file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class CutterTest {
    /**
     * Calls Media.store before building the screen. The cast picks Intent's Serializable overload
     * of putExtra for the model.
     */
    private fun open(path: String): CutterAudioActivity {
        Media.store()
        val model = MediaModel(path, File(path).name, "", 0, "", "audio/mpeg")
        val intent = Intent(App.getContext(), CutterAudioActivity::class.java).putExtra("model", model as java.io.Serializable)
        return Robolectric.buildActivity(CutterAudioActivity::class.java, intent).setup().get().also { Screens.idle() }
    }

    private fun text(a: CutterAudioActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun marksSetThePlayedAndCutRange() {
        val input = Media.make(".mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=4")
        lateinit var player: MediaPlayer
        // Captures whichever MediaPlayer the screen creates. If none is created, reading the
        // lateinit player later throws UninitializedPropertyAccessException.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val cutter = open(input)
        assertEquals("00:00:04", text(cutter, R.id.tv_end_time))
        val right = cutter.findViewById<View>(R.id.iv_cutter_right)
        val rightX = right.x
        // On the 4-second input, a left drag of 0.3 of rightX and a right drag of −0.2 of rightX
        // mark about 1.2 s and 3.2 s. The labels show these as 00:00:01 and 00:00:03.
        Media.drag(cutter.findViewById(R.id.iv_cutter_left), rightX * 0.3f)
        Media.drag(right, -rightX * 0.2f)
        assertEquals("00:00:01", text(cutter, R.id.tv_start_time))
        assertEquals("00:00:03", text(cutter, R.id.tv_end_time))
        // These mirror the marks in milliseconds. With a 4000 ms duration, startMs is 1200 and
        // endMs is 4000 − 800 = 3200.
        val startMs = (0.3f * player.duration).toInt()
        val endMs = player.duration - (0.2f * player.duration).toInt()

        cutter.findViewById<View>(R.id.btn_play).performClick()
        // Three seconds is longer than the 2-second range. The test expects playback to have
        // stopped by then and the position to be back at startMs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(player.isPlaying)
        assertEquals(startMs, player.currentPosition)
        // Three presses each way are enough to reach a mark, and the assertions expect the
        // position to stop at endMs and at startMs rather than pass them.
        repeat(3) { cutter.findViewById<View>(R.id.btn_forward).performClick(); Screens.idle() }
        assertEquals(endMs, player.currentPosition)
        repeat(3) { cutter.findViewById<View>(R.id.btn_backward).performClick(); Screens.idle() }
        assertEquals(startMs, player.currentPosition)

        cutter.findViewById<View>(R.id.btn_cut).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "裁剪已保存~" }
        val cut = Media.saved("audio_cut_").single()
        assertEquals(2.0, Media.seconds(cut.path), 0.1) // as long as the labels say
        assertTrue(Media.inStore(cut.path))
        assertTrue(cutter.isFinishing)
    }

    @Test
    fun failedCutLeavesNoFile() {
        // The file has an .mp3 name but holds plain text.
        val notAudio = File.createTempFile("input", ".mp3").apply { writeText("not audio") }.path
        DeviceAudio.known(notAudio, 3000)
        val cutter = open(notAudio)
        cutter.findViewById<View>(R.id.btn_cut).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "裁剪失败！" }
        // The failed cut must leave no audio_cut_ file behind and keep the screen open.
        assertEquals(emptyList<File>(), Media.saved("audio_cut_"))
        assertFalse(cutter.isFinishing)
    }
}
