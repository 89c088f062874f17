/*
 * Tests VideoToAudioActivity on a 2-second generated MP4. The first test goes from MainActivity
 * through the picker. It hands a LocalMedia to the picker's static listener and expects the
 * realPath to arrive as the videoPath extra. It then plays the video and converts it to the
 * default mp3. The second test chooses wav and checks the output's sample rate with ffprobe, which
 * must be on the host's PATH. It also checks that a null or empty videoPath makes the screen show
 * a toast and finish.
 */
package com.almefen.to.text.media

import android.content.Intent
import android.view.*
import android.widget.*
import com.almefen.to.text.*
import com.almefen.to.text.activity.*
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

/** Job 10: a picked video plays and is written as mp3 or wav; a bad path closes the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class VideoToAudioTest {
    // The arguments, in ffmpeg's lavfi syntax, describe a 2-second 160×120 test pattern with a
    // sine tone, encoded as mpeg4 and cut to the shorter stream.
    private fun video() = Media.make(".mp4", "-f", "lavfi", "-i", "testsrc=d=2:s=160x120", "-f", "lavfi", "-i", "sine=d=2", "-c:v", "mpeg4", "-shortest")

    // The path may be null, which lets the bad-path loop open the screen with a null videoPath
    // extra.
    private fun open(path: String?) = Robolectric.buildActivity(VideoToAudioActivity::class.java,
            Intent(App.getContext(), VideoToAudioActivity::class.java).putExtra("videoPath", path)).setup().get()

    @Test
    fun pickedVideoPlaysAndIsWrittenAsMp3() {
        Media.store()
        Media.grant()
        val path = video()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_video_to_audio).performClick()
        // The video button shows a dialog first. The test presses 跳过 to reach the picker.
        DeviceAudio.click(ShadowDialog.getLatestDialog().window!!.decorView, "跳过")
        Screens.idle()
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // PictureSelector hands the chosen video to the listener; on Android 10+ its path is a content URI.
        val picked = LocalMedia().apply { this.path = "content://media/external/video/media/1"; realPath = path; mimeType = "video/mp4" }
        // Calling the listener directly stands in for the picker screen. The next assertion
        // expects realPath, not the content URI in path, to be forwarded.
        PictureSelectionConfig.listener.onResult(listOf(picked))
        val toVideo = shadowOf(main).nextStartedActivity
        assertEquals(path, toVideo.getStringExtra("videoPath"))

        val screen = Robolectric.buildActivity(VideoToAudioActivity::class.java, toVideo).setup().get()
        // The format label is expected to name the picked file's type, MP4.
        assertEquals("格式：MP4", screen.findViewById<TextView>(R.id.tv_video_to_audio2).text)
        screen.findViewById<View>(R.id.ib_play).performClick()
        assertTrue(screen.findViewById<VideoView>(R.id.video_view).isPlaying)
        // Starting playback hides the ib_play button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ib_play).visibility)
        screen.findViewById<View>(R.id.top_bar_right_image).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "转换成功~" }
        // Without a format chosen, the conversion must produce a single audio_ file ending in .mp3
        // that is as long as the video.
        val audio = Media.saved("audio_").single()
        assertTrue(audio.name.endsWith(".mp3"))
        assertEquals(2.0, Media.seconds(audio.path), 0.1)
        assertTrue(Media.inStore(audio.path))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun wavIsChosenAndBadPathsClose() {
        Media.store()
        val screen = open(video())
        screen.findViewById<View>(R.id.rb_video_to_audio_wav).performClick()
        screen.findViewById<View>(R.id.top_bar_right_image).performClick()
        Media.waitUntil { ShadowToast.getTextOfLatestToast() == "转换成功~" }
        val wav = Media.saved("audio_").single()
        assertTrue(wav.name.endsWith(".wav"))
        // ProcessBuilder.start throws IOException if ffprobe is not on the host's PATH. The
        // options print only the stream's sample rate.
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate", "-of", "csv=p=0", wav.path).start()
        assertEquals("16000", probe.inputStream.bufferedReader().readText().trim())

        for (bad in listOf(null, "")) {
            // Resetting first means the toast checked belongs to this open and not the one before
            // it.
            ShadowToast.reset()
            val closed = open(bad)
            assertEquals("视频地址有误！", ShadowToast.getTextOfLatestToast())
            assertTrue(closed.isFinishing)
        }
    }
}
