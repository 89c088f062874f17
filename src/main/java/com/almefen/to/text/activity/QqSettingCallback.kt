/*
 * Ignores the result of the setqq script for purchase notes.
 */
package com.almefen.to.text.activity

import android.webkit.ValueCallback

internal object QqSettingCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
