/*
 * Runs the picker twice, with flag 1 and then flag 2, over one file in the app's folder and one
 * under Music. Each pass previews, tries to confirm with nothing chosen, then selects song.wav and
 * confirms. Flag 1 must open the cutter and flag 2 the mixer, with the picker finishing and its
 * player released on destroy.
 */
package com.almefen.to.text.files

import android.content.Intent
import android.media.MediaPlayer
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.App
import com.almefen.to.text.DeviceAudio
import com.almefen.to.text.R
import com.almefen.to.text.activity.CutterAudioActivity
import com.almefen.to.text.activity.MixingActivity
import com.almefen.to.text.activity.PickerAudioActivity
import com.almefen.to.text.entity.MediaModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** Job 6: the audio picker's grid (all the device's audio for cut and mix), preview, select, confirm. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class PickerAudioTest {
    @Test
    fun previewsSelectsAndOpensCutOrMix() {
        DeviceAudio.host()
        DeviceAudio.add(App.getContext().audioPath, "mine.wav", 2000)
        val song = DeviceAudio.add(Environment.getExternalStorageDirectory().path + "/Music", "song.wav", 4000)
        lateinit var player: MediaPlayer
        // The listener keeps the latest player, so each pass checks the one its own screen
        // created.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        for ((flag, next) in listOf(1 to CutterAudioActivity::class.java, 2 to MixingActivity::class.java)) {
            val intent = Intent(RuntimeEnvironment.getApplication(), PickerAudioActivity::class.java).putExtra("flag", flag)
            val screen = Robolectric.buildActivity(PickerAudioActivity::class.java, intent).setup()
            val picker = screen.get()
            val grid = picker.findViewById<RecyclerView>(R.id.recyclerAudio)
            // Both files are listed whichever folder they are in, so the wait is for two cells.
            DeviceAudio.until { grid.childCount == 2 }
            // Cells are found by their shown length. 00:00:04 matches song.wav's 4000 ms and sets
            // it apart from the 2000 ms file.
            val cell = DeviceAudio.row(grid, "00:00:04")
            cell.findViewById<View>(R.id.iv_item1).performClick(); DeviceAudio.idle()
            assertEquals(R.mipmap.ic_picker_audio_pause, shadowOf(cell.findViewById<ImageView>(R.id.iv_item1).drawable).createdFromResId)

            picker.findViewById<View>(R.id.top_bar_right_image).performClick()
            // Confirming with no selection only shows a toast.
            assertEquals("请选择音频！", ShadowToast.getTextOfLatestToast())
            cell.findViewById<View>(R.id.iv_item2).performClick(); DeviceAudio.idle()
            picker.findViewById<View>(R.id.top_bar_right_image).performClick()
            val started = shadowOf(picker).nextStartedActivity
            assertEquals(next.name, started.component!!.className)
            assertEquals(song.path, (started.getSerializableExtra("model") as MediaModel).path)
            assertTrue(picker.isFinishing)
            screen.pause().stop().destroy()
            // END shows the player was released when the screen was destroyed.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        }
    }
}
