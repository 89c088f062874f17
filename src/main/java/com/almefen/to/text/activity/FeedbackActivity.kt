/*
 * Shows a feedback form with a titled top bar whose back button simply closes the screen.
 */
package com.almefen.to.text.activity

import android.widget.Toast
import com.almefen.to.text.R
import com.almefen.to.text.base.BaseActivity
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initData() {
        topBar.setTitle("给点意见")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Submitting only shows a long thank-you toast and then closes the screen; no entered text
        // is read here.
        btnSubmit.setOnClickListener {
            Toast.makeText(this, "谢谢您的宝贵意见~", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
