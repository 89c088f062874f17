// Stand-in for Anko's org.jetbrains.anko startActivity / find extensions (Anko not served).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<T>(id)
