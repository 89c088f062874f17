package com.almefen.to.text

import android.Manifest
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.almefen.to.text.ads.AdSdkHelper
import host.MediaProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test helpers for the media jobs: real input made by ffmpeg, the host's media store and players, waiting for ffmpeg. */
object Media {
    /** The host's media store (Robolectric has none), and the ad SDK that LauncherActivity starts before any screen. */
    fun store() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        AdSdkHelper.initAdSdk(App.getContext())
    }

    /** Writes a file with ffmpeg (e.g. "-f", "lavfi", "-i", "sine=d=4") and tells the host's MediaPlayer its length. */
    fun make(suffix: String, vararg args: String): String {
        val out = File.createTempFile("input", suffix).path
        check(ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out).inheritIO().start().waitFor() == 0)
        return out.also { DeviceAudio.known(it, (seconds(it) * 1000).toInt()) }
    }

    /** Grants storage and the given permissions, as the user would. */
    fun grant(vararg more: String) = shadowOf(App.getContext()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, *more)

    fun seconds(path: String): Double {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start()
        return p.inputStream.bufferedReader().readText().trim().toDouble()
    }

    /** Runs the main looper until the condition holds (ffmpeg and the recorder report from worker threads). */
    fun waitUntil(condition: () -> Boolean) = idleUntil(done = condition)

    /** The app's audio files whose names start with the prefix. */
    fun saved(prefix: String) = File(App.getContext().audioPath).listFiles()!!.filter { it.name.startsWith(prefix) }

    fun inStore(path: String) = App.getContext().contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
            MediaStore.Audio.Media.DATA + "=?", arrayOf(path), null)!!.use { it.count == 1 }

    /** Drags a cut mark sideways by dx pixels. */
    fun drag(mark: View, dx: Float) {
        mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, 0f, 0))
    }
}
