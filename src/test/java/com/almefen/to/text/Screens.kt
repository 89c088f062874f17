/*
 * Runs pending main-looper work and renders an activity's or dialog's decor view into an ARGB
 * bitmap, written as a PNG under target/screens. save idles first so the picture shows the settled
 * layout.
 */
package com.almefen.to.text

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Window
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Test helper: runs the main looper and saves what an activity or dialog shows as target/screens/<name>.png. */
object Screens {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun save(activity: Activity, name: String) = save(activity.window, name)

    fun save(window: Window, name: String) {
        idle()
        val root = window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing when the view has no size yet.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        FileOutputStream("target/screens/$name.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
