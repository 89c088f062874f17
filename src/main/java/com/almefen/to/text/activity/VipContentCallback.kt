/*
 * Ignores the result of the setVipContent script for purchase notes.
 */
package com.almefen.to.text.activity

import android.webkit.ValueCallback

internal object VipContentCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
