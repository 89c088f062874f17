/*
 * Shows one of three bundled HTML pages in a WebView, chosen by the "type" extra that start
 * passes. Type 0 is the privacy policy, 2 the purchase notes, and any other value the user
 * agreement. After a page finishes loading, page-defined JavaScript functions fill in the company
 * name, app name and a contact address. For type 2 they also fill in VIP content and a customer
 * service QQ. Every script result goes to a no-op callback object.
 */
package com.almefen.to.text.activity

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.config.AppConfig
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context?, type: Int) {
            // With a null context nothing starts.
            context?.startActivity<PrivacyActivity>("type" to type) ?: return
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        find<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // A missing extra falls back to 0, the privacy policy.
        val type = intent.getIntExtra("type", 0)
        find<WebView>(ViewIds.webView).apply {
            settings.apply {
                // JavaScript must be on for the evaluateJavascript calls below to reach the page's
                // functions.
                javaScriptEnabled = true
            }
            webViewClient = object : WebViewClient() {
                // Scripts run here because the page's functions exist only once loading has
                // finished.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    find<WebView>(ViewIds.webView).apply {
                        // Resource strings are spliced into single-quoted JS literals, so they
                        // must not contain a quote or backslash.
                        evaluateJavascript(
                            "setCompany('" + getString(R.string.companyname) + "')",
                            CompanyCallback
                        )
                        evaluateJavascript(
                            "textModify('" + getString(R.string.app_name) + "')",
                            AppNameCallback
                        )
                        evaluateJavascript("setQQ('support@mail.example')", QqCallback)
                        // type is the value captured from initData, so only the purchase-notes
                        // page gets these two extra calls.
                        if (type == 2) {
                            evaluateJavascript("setVipContent('录音转文字、音频剪辑、视频转音频、无广告打扰')", VipContentCallback)
                            evaluateJavascript("setqq('${AppConfig.CUSTOMER_SERVICE_QQ}')", QqSettingCallback)
                        }
                    }
                }
            }
        }
        // The title and the asset URL are chosen together; type 1 and any unknown value fall to
        // the user agreement.
        when (type) {
            0 -> {
                find<QMUITopBarLayout>(ViewIds.topBar).setTitle("隐私政策")
                find<WebView>(ViewIds.webView).loadUrl("file:///android_asset/privacy_policy.html")
            }
            2 -> {
                find<QMUITopBarLayout>(ViewIds.topBar).setTitle("购买须知")
                find<WebView>(ViewIds.webView).loadUrl("file:///android_asset/vip.html")
            }
            else -> {
                find<QMUITopBarLayout>(ViewIds.topBar).setTitle("用户协议")
                find<WebView>(ViewIds.webView).loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }
}
