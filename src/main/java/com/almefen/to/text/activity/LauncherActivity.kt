package com.almefen.to.text.activity

import com.almefen.to.text.R
import com.almefen.to.text.ads.AdSdkHelper
import com.almefen.to.text.base.BaseActivity
import org.jetbrains.anko.startActivity

/** Opened after privacy consent: starts the ad SDK, then the main screen. */
class LauncherActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_start

    override fun initData() {
        AdSdkHelper.initAdSdk(applicationContext)
        startActivity<MainActivity>()
        finish()
    }
}
