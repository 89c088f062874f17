/*
 * Ignores the result of the textModify script PrivacyActivity runs.
 */
package com.almefen.to.text.activity

import android.webkit.ValueCallback

internal object AppNameCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
