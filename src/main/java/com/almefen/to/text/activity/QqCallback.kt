/*
 * Ignores the result of the setQQ script PrivacyActivity runs.
 */
package com.almefen.to.text.activity

import android.webkit.ValueCallback

internal object QqCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
