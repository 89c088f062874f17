/*
 * Builds LocalAudioActivity over two Music files, one at three minutes and one a millisecond past.
 * It catches the MediaPlayer the screen creates through the shadow's create listener. It then
 * checks the play and pause icons, the length limit on 转文字, the ad step before ToTextActivity, and
 * that destroying the screen ends the player.
 */
package com.almefen.to.text.files

import android.media.MediaPlayer
import android.os.Environment
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.DeviceAudio
import com.almefen.to.text.R
import com.almefen.to.text.activity.LocalAudioActivity
import com.almefen.to.text.activity.ToTextActivity
import com.almefen.to.text.entity.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Job 4 (首页 本地音频): the device's audio, play / pause, 转文字 after the ad for audio of at most 3 minutes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class LocalAudioTest {
    @Test
    fun listsPlaysAndOpensToTextUpToThreeMinutes() {
        DeviceAudio.host()
        val music = Environment.getExternalStorageDirectory().path + "/Music"
        // 180000 ms is exactly three minutes and is accepted, while 180001 is refused, so the
        // limit includes its edge.
        DeviceAudio.add(music, "three.wav", 180000)
        DeviceAudio.add(music, "longer.wav", 180001)
        lateinit var player: MediaPlayer
        // Keeps the last player created, so the test can read its state after destroy.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val controller = Robolectric.buildActivity(LocalAudioActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_audio)
        DeviceAudio.until { list.childCount == 2 }
        fun row(name: String) = DeviceAudio.row(list, name)
        fun icon() = shadowOf(row("three.wav").findViewById<ImageView>(R.id.iv_item).drawable).createdFromResId

        row("three.wav").findViewById<ImageView>(R.id.iv_item).performClick(); DeviceAudio.idle()
        assertEquals(R.mipmap.ic_pause, icon())
        row("three.wav").findViewById<ImageView>(R.id.iv_item).performClick(); DeviceAudio.idle()
        assertEquals(R.mipmap.ic_play, icon())

        // For the longer file a notice appears, and once it is dismissed no screen starts.
        DeviceAudio.click(row("longer.wav"), "转文字")
        assertNotNull(DeviceAudio.find(ShadowDialog.getLatestDialog().window!!.decorView, "非常抱歉，暂时只支持3分钟以内的音频转文字！"))
        DeviceAudio.click(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        assertNull(shadowOf(screen).nextStartedActivity)

        DeviceAudio.click(row("three.wav"), "转文字")
        DeviceAudio.click(ShadowDialog.getLatestDialog().window!!.decorView, "观看广告")
        // The ToText intent appears only after posted work returns, so the test waits for it
        // instead of reading it at once.
        DeviceAudio.until { shadowOf(screen).peekNextStartedActivity() != null }
        val toText = shadowOf(screen).nextStartedActivity
        assertEquals(ToTextActivity::class.java.name, toText.component!!.className)
        assertEquals("$music/three.wav", (toText.getSerializableExtra("model") as MediaModel).path)
        controller.pause().stop().destroy()
        // END means release was called on the player while the screen was destroyed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
