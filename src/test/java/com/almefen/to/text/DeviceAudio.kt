package com.almefen.to.text

import android.Manifest
import android.content.ContentValues
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.ads.AdSdkHelper
import host.MediaProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

/** Test helper, the host's part for audio: storage granted, media store, real WAV files the media scanner lists and MediaPlayer knows. */
object DeviceAudio {
    /** Media store, storage permission and the ad SDK (LauncherActivity starts it in the app). */
    fun host() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AdSdkHelper.initAdSdk(app)
    }

    /** Writes a WAV of [ms] (8 kHz mono 8-bit) and lists it the way the device's media scanner would. */
    fun add(dir: String, name: String, ms: Int): File {
        val file = File(dir, name).apply { parentFile!!.mkdirs() }
        val n = ms * 8
        RandomAccessFile(file, "rw").use {
            it.setLength(0)
            it.writeBytes("RIFF"); le(it, 36 + n, 4); it.writeBytes("WAVEfmt "); le(it, 16, 4); le(it, 1, 2); le(it, 1, 2)
            le(it, 8000, 4); le(it, 8000, 4); le(it, 1, 2); le(it, 8, 2); it.writeBytes("data"); le(it, n, 4)
            it.write(ByteArray(n) { i -> (128 + 60 * Math.sin(i / 4.0)).toInt().toByte() })
        }
        known(file.path, ms)
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DATA, file.path); put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav"); put(MediaStore.Audio.Media.SIZE, file.length())
            put(MediaStore.Audio.Media.DURATION, ms); put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        })
        return file
    }

    /** Robolectric's MediaPlayer plays only sources it has media info for. */
    fun known(path: String, ms: Int) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(ms, 0))

    private fun le(f: RandomAccessFile, v: Int, bytes: Int) = repeat(bytes) { f.write(v shr (8 * it) and 0xff) }

    /** Runs the main looper until [done] holds: loads run on worker threads and post back to it. */
    fun until(done: () -> Boolean) = idleUntil(done = done)

    fun idle() = Screens.idle()

    /** The list's row that shows [name]. */
    fun row(list: RecyclerView, name: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { find(it, name) != null }

    /** The shown view with this text under [root], clicked. */
    fun click(root: View, text: String) = find(root, text)!!.performClick()

    fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }
}
