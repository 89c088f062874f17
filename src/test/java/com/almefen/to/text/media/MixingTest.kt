package com.almefen.to.text.media

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.App
import com.almefen.to.text.Media
import com.almefen.to.text.R
import com.almefen.to.text.Screens
import com.almefen.to.text.activity.MixingActivity
import com.almefen.to.text.entity.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.Serializable

/** Job 9: preview and pick a bundled track, then mix it with the marked voice range. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class MixingTest {
    @Test
    fun pickedTrackIsMixedWithTheMarkedRange() {
        Media.store()
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val voice = Media.make(".mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=4")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2037, 0) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        val intent = Intent(App.getContext(), MixingActivity::class.java)
                .putExtra("model", MediaModel(voice, File(voice).name, "", 0, "", "audio/mpeg") as Serializable)
        val mixing = Robolectric.buildActivity(MixingActivity::class.java, intent).setup().get()
        val list = mixing.findViewById<RecyclerView>(R.id.recycler_audio_bg)
        Media.waitUntil { list.childCount == 3 }

        mixing.findViewById<View>(R.id.top_bar_right_image).performClick()
        assertTrue("未使用背景音乐！" in Media.texts(ShadowDialog.getLatestDialog().window!!.decorView))

        list.getChildAt(0).findViewById<View>(R.id.iv_item1).performClick()
        assertTrue(players[1].isPlaying)
        list.getChildAt(0).findViewById<View>(R.id.iv_item2).performClick()
        val right = mixing.findViewById<View>(R.id.iv_cutter_right)
        Media.drag(mixing.findViewById(R.id.iv_cutter_left), right.x * 0.3f)
        Media.drag(right, -right.x * 0.2f)
        mixing.findViewById<View>(R.id.top_bar_right_image).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "音频已保存~" }
        assertTrue(File(App.getContext().saveDir, "bgm_bright.mp3").exists())
        val mix = Media.saved("audio_mix_").single()
        // Voice from 00:00:01 for 2 s over the 2.04 s track.
        assertEquals(2.0, Media.seconds(mix.path), 0.1)
        assertTrue(Media.inStore(mix.path))
        assertTrue(mixing.isFinishing)
    }
}
