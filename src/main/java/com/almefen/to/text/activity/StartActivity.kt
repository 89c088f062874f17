/*
 * Gates launch on the privacy dialog. When showPrivacy returns true, the dialog's buttons decide:
 * positive opens LauncherActivity and negative just closes. Otherwise LauncherActivity opens at
 * once, and either way this activity finishes.
 */
package com.almefen.to.text.activity

import com.almefen.to.text.R
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.view.PrivacyDialog
import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_start

    override fun initData() {
        val willTerminate = PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
            override fun onPositiveClick() {
                startActivity<LauncherActivity>()
                finish()
            }

            override fun onNegtiveClick() {
                finish()
            }
        })
        if (!willTerminate) {
            startActivity<LauncherActivity>()
            finish()
        }
    }
}
