/*
 * Fills the about screen: a titled top bar whose back button uses the normal back handling, the
 * launcher icon drawn with rounded corners, and fixed version, contact and service-hours text.
 */
package com.almefen.to.text.activity

import android.annotation.SuppressLint
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.almefen.to.text.R
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.config.AppConfig
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        topBar.setTitle("关于我们")
        topBar.addLeftBackImageButton().setOnClickListener {
            onBackPressed()
        }
        Glide.with(this)
            .load(R.mipmap.ic_launcher)
            .apply(RequestOptions.bitmapTransform(RoundedCorners(15)))
            .into(logo)
        tv_app_version.text = "V1.1"
        tv_customer_service.text = "客服QQ: ${AppConfig.CUSTOMER_SERVICE_QQ}"
        tv_service_des.text = "客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！"
    }
}
