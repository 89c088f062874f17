/*
 * Ignores the result of the setCompany script PrivacyActivity runs.
 */
package com.almefen.to.text.activity

import android.webkit.ValueCallback

internal object CompanyCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String) {}
}
