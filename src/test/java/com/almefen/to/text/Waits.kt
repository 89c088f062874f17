package com.almefen.to.text

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Test helpers: idle the main looper until work on other threads has posted its result back, for at most [seconds]. */
fun idleUntil(seconds: Int = 60, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not done within $seconds s" }
        Thread.sleep(20)
        Screens.idle()
    }
}

/** The texts a dialog (e.g. a QMUI tip dialog) shows. */
fun texts(dialog: Dialog?): List<String> = dialog?.window?.decorView?.let { texts(it) } ?: emptyList()

private fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
