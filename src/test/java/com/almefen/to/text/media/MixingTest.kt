/*
 * Tests MixingActivity with a 4-second generated voice and the list of bundled background tracks.
 * ShadowMediaPlayer gives every source a fixed duration and records each MediaPlayer the screen
 * creates. That lets the test check that the preview button starts a player. It marks the same 1.2
 * s to 3.2 s range as the cutter test, then saves twice. The first save runs with the save folder
 * removed so the track copy fails. The second runs after the folder is restored and must leave the
 * copied track and one audio_mix_ file.
 */
package com.almefen.to.text.media

import android.content.Intent
import android.media.MediaPlayer
import android.view.*
import androidx.recyclerview.widget.RecyclerView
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
import java.io.Serializable

/** Job 9: preview and pick a bundled track, then mix it with the marked voice range. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class MixingTest {
    @Test
    fun pickedTrackIsMixedWithTheMarkedRange() {
        Media.store()
        Media.grant()
        val voice = Media.make(".mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=4")
        // Every source reports a 2037 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2037, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        val intent = Intent(App.getContext(), MixingActivity::class.java)
                .putExtra("model", MediaModel(voice, File(voice).name, "", 0, "", "audio/mpeg") as Serializable)
        val mixing = Robolectric.buildActivity(MixingActivity::class.java, intent).setup().get()
        val list = mixing.findViewById<RecyclerView>(R.id.recycler_audio_bg)
        // The screen must show three bundled tracks before any is touched.
        Media.waitUntil { list.childCount == 3 }

        // Saving before a track is picked must only raise the 未使用背景音乐！ tip.
        mixing.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue("未使用背景音乐！" in texts(ShadowDialog.getLatestDialog()))

        list.getChildAt(0).findViewById<View>(R.id.iv_item1).performClick()
        // Index 1 is the second MediaPlayer created, the one that iv_item1's preview is expected
        // to start.
        assertTrue(players[1].isPlaying)
        list.getChildAt(0).findViewById<View>(R.id.iv_item2).performClick()
        val right = mixing.findViewById<View>(R.id.iv_cutter_right)
        // On the 4-second voice these drags mark about 1.2 s to 3.2 s, as in the cutter test.
        Media.drag(mixing.findViewById(R.id.iv_cutter_left), right.x * 0.3f)
        Media.drag(right, -right.x * 0.2f)
        // The track can't be copied (its folder is gone): the loading view closes with a message.
        File(App.getContext().saveDir).delete()
        // The delete above succeeds only if saveDir is empty, because File.delete does not remove
        // a directory that still holds files.
        mixing.findViewById<View>(R.id.top_bar_right_image).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "保存失败！" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The folder is recreated so the next save can copy the track into it.
        File(App.getContext().saveDir).mkdirs()
        mixing.findViewById<View>(R.id.top_bar_right_image).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "音频已保存~" }
        // A successful save leaves a copy of the chosen track in saveDir as bgm_bright.mp3.
        assertTrue(File(App.getContext().saveDir, "bgm_bright.mp3").exists())
        val mix = Media.saved("audio_mix_").single()
        // Voice from 00:00:01 for 2 s over the 2.04 s track.
        assertEquals(2.0, Media.seconds(mix.path), 0.1)
        assertTrue(Media.inStore(mix.path))
        assertTrue(mixing.isFinishing)
    }
}
