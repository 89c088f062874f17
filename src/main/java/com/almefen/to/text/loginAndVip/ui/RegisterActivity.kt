/*
 * Signs a user up either with an account and password form or through WeChat authorisation, then
 * saves the returned user and broadcasts a refresh event. Clicks arrive at onItemBtnClick, which
 * validates the form and calls registerAccount, or starts the WeChat chain: startWeChatLogin, then
 * requestWeChatAccessToken, then onWeChatTokenReceived, then registerWithWeChat, which falls back
 * to loginWithPassword when the account already exists. The buyFlow flag, read from the launching
 * intent, decides whether a successful sign-in by a non-VIP user goes on to VipActivity. One
 * loading dialog is shown at the start of each chain and dismissed on every terminal branch.
 */
package com.almefen.to.text.loginAndVip.ui

import android.content.Context
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import com.rxjava.rxlife.RxLife
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.almefen.to.text.R
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.loginAndVip.model.ApiModel
import com.almefen.to.text.loginAndVip.wechatpay.WechatLoginModel
import com.almefen.to.text.loginAndVip.wechatpay.WechatUserInfo
import com.almefen.to.text.util.PasswordEncoder
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.util.WeChatHelper
import kotlinx.android.synthetic.main.login_activity_register.*
import rxhttp.wrapper.param.RxHttp
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class RegisterActivity : BaseActivity() {

    /**
     * Set from the "isBuy" extra in initData and read after every successful sign-in to decide
     * whether VipActivity opens next.
     */
    private var buyFlow: Boolean = false
    /**
     * Built as a field initializer so it already exists when the top-bar button hands it to
     * LoginActivity.start.
     */
    private val loginLauncher = LoginActivity.register(this)

    override fun getLayoutId(): Int {
        return R.layout.login_activity_register
    }

    override fun isLightStatusBar(): Boolean {
        return true
    }

    override fun initData() {
        qmuiViewTop.apply {
            addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
                .setOnClickListener { finish() }
            // The click reads buyFlow when it fires, so it sees the value assigned later in
            // initData.
            addRightTextButton("密码登录", R.id.top_bar_right_text)
                .setOnClickListener {
                    LoginActivity.start(this@RegisterActivity, buyFlow, loginLauncher)
                }
            setBackgroundAlpha(0)
        }
        WXAPIFactory.createWXAPI(
            this,
            "YOUR_WECHAT_APP_ID",
            false
        ).registerApp("YOUR_WECHAT_APP_ID")
        // Defaults to false when the activity is started without the extra.
        buyFlow = intent.getBooleanExtra("isBuy", false)
    }

    /**
     * Dispatches on view identity; a view matching no branch is ignored.
     */
    fun onItemBtnClick(v: View) {
        when (v) {
            passwordOp -> {
                // Selected means plain text is shown; each tap flips both the icon and the
                // transformation together.
                passwordOp.isSelected = !passwordOp.isSelected
                if (passwordOp.isSelected) {
                    passwordOp.setImageResource(R.mipmap.login_password_show)
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordOp.setImageResource(R.mipmap.login_password_hide)
                    et_password.transformationMethod  = PasswordTransformationMethod.getInstance()
                }
                // Swapping the transformation method resets the cursor, so it is moved back to the
                // end of the text.
                et_password.setSelection(et_password.length())
            }
            password1Op -> {
                password1Op.isSelected = !password1Op.isSelected
                if (password1Op.isSelected) {
                    password1Op.setImageResource(R.mipmap.login_password_show)
                    et_password1.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    password1Op.setImageResource(R.mipmap.login_password_hide)
                    et_password1.transformationMethod  = PasswordTransformationMethod.getInstance()
                }
                et_password1.setSelection(et_password1.length())
            }
            // Checks run in order and the first failure shows its message and stops, e.g. account
            // "abc12" (5 chars) fails the length check, and passwords "123456" and "123457" fail
            // the match check.
            tv_register -> {
                val account = et_account.text.toString()
                if (account.isEmpty()) {
                    showDelayedErrorToast(ll_toast_area, "请输入账号")
                    return
                }
                if (account.length < 6) {
                    showDelayedErrorToast(ll_toast_area, "账号的长度不能少于6个字符")
                    return
                }
                val password = et_password.text.toString()
                if (password.isEmpty()) {
                    showDelayedErrorToast(ll_toast_area, "请输入密码")
                    return
                }
                if (password.length < 6) {
                    showDelayedErrorToast(ll_toast_area, "密码的长度不能少于6个字符")
                    return
                }
                val passwordAgain = et_password1.text.toString()
                if (password != passwordAgain) {
                    showDelayedErrorToast(ll_toast_area, "密码不一致")
                    return
                }
                // Agreement must be ticked for both form registration and WeChat sign-in.
                if (!agree.isSelected) {
                    showDelayedErrorToast(ll_toast_area, "请阅读并勾选用户协议")
                    return
                }
                //注册操作
                registerAccount(account, password)
            }
            iv_wechat_login -> {
                startWeChatLogin()
            }
            // Tapping this area toggles the agreement checkbox and its icon.
            ll_toast_area -> {
                agree.isSelected = !agree.isSelected
                if (agree.isSelected) {
                    agree.setImageResource(R.mipmap.login_checkbox_sel)
                } else {
                    agree.setImageResource(R.mipmap.login_checkbox_nor)
                }
            }
            // Opening the terms counts as agreeing, so the box is ticked before PrivacyActivity
            // starts with 0; the privacy branch below passes 1.
            tv_server_provision -> {
                agree.isSelected = true
                agree.setImageResource(R.mipmap.login_checkbox_sel)
                PrivacyActivity.start(
                    this@RegisterActivity,
                    0
                )
            }
            tv_privacy_policy -> {
                agree.isSelected = true
                agree.setImageResource(R.mipmap.login_checkbox_sel)
                PrivacyActivity.start(
                    this@RegisterActivity,
                    1
                )
            }
        }
    }


    /**
     * Posts the form with loginType "1" and the encoded password. Code 200 is success, code 1
     * means the account exists, and anything else shows the server message or a generic network
     * error. The loading dialog is dismissed first in both handlers.
     */
    private fun registerAccount(username: String, password: String) {
        this@RegisterActivity.showLoading("请稍后...")
        val realPassword = PasswordEncoder.encode(password)
        val params = RxHttp.postForm("api/doRegister")
        params.add("appid", "YOUR_APP_ID")
        params.add("username", username)
        params.add("pwd", realPassword)
        params.add("loginType", "1")
        params.asClass(ApiModel::class.java).to(RxLife.toMain(this))
            .subscribe({
                this@RegisterActivity.dismissLoading()
                if (it.code == 200) {
                    Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_LONG).show()
                    val user = it.obj
                    // The saved user carries the encoded password, the same value sent to the
                    // server.
                    user.password = realPassword
                    UserManager.getInstance().saveUser(user)
                    //通知更新UI
                    EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                    // Only a non-VIP user in the buy flow is sent to VipActivity; the screen
                    // finishes either way.
                    if (buyFlow && user.isVip==0) {
                        startActivity<VipActivity>()
                    }
                    finish()
                } else if (it.code == 1) {
                    showDelayedInfoToast(ll_toast_area, "账号已存在")
                } else if (TextUtils.isEmpty(it.msg)) {
                    showDelayedInfoToast(ll_toast_area, "网络异常，请重试！")
                } else {
                    showDelayedInfoToast(ll_toast_area, it.msg)
                }

            }, {
                this@RegisterActivity.dismissLoading()
                showDelayedInfoToast(ll_toast_area, "网络异常，请重试！")
            })
    }

    companion object{
        @JvmStatic
        fun launch(context: Context?, isBuy: Boolean) {
            context?.startActivity<RegisterActivity>("isBuy" to isBuy)
        }
    }

    /**
     * Enforces the same agreement check as the form before any WeChat request.
     */
    private fun startWeChatLogin() {
        if (!agree.isSelected) {
            showDelayedErrorToast(ll_toast_area,"请阅读并勾选用户协议")
            return
        }
        WeChatHelper.init(
            this,
            "YOUR_WECHAT_APP_ID"
        )
        WeChatHelper.getInstance().login(object : WeChatHelper.WeChatCallback {
            // The authorisation code is passed on directly; the loading dialog appears only once
            // the token request begins.
            override fun onSuccess(code: String) {
                requestWeChatAccessToken(code)
            }

            override fun onCancel() {
                Toast.makeText(this@RegisterActivity, "用户取消", Toast.LENGTH_LONG).show()
            }

            override fun onError() {
                Toast.makeText(this@RegisterActivity, "登录失败", Toast.LENGTH_LONG).show()
            }

        })
    }

    /**
     * code 换 access_token
     */
    private fun requestWeChatAccessToken(code: String) {
        // This dialog stays up across the token, user-info and register requests; each failure
        // branch along the way dismisses it.
        this@RegisterActivity.showLoading("正在登录...")
        val url =
            String.format(
                "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WECHAT_APP_ID",
                "YOUR_WECHAT_APP_SECRET",
                code
            )
        // The success handler does not dismiss the dialog, because onWeChatTokenReceived continues
        // the chain.
        RxHttp.get(url)
            .asClass(WechatLoginModel::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ response ->
                onWeChatTokenReceived(
                    response.openid,
                    response.access_token
                )
            }, {
                this@RegisterActivity.dismissLoading()
                Toast.makeText(this@RegisterActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
            })
    }

    /**
     *
     * access_token 换 微信用户信息
     *
     */
    private fun onWeChatTokenReceived(openid: String, access_token: String) {
        val url = String.format(
            "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN",
            access_token,
            openid
        )
        RxHttp.get(url)
            .asClass(WechatUserInfo::class.java)
            .to(RxLife.toMain(this))
            .subscribe({ response: WechatUserInfo ->
                if (response.errcode != null && response.errcode.isNotEmpty()) {
                    Toast.makeText(this@RegisterActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
                    this@RegisterActivity.dismissLoading()
                    return@subscribe
                }
                registerWithWeChat(response)
            }, {
                this@RegisterActivity.dismissLoading()
                Toast.makeText(this@RegisterActivity, "登录失败，请重试", Toast.LENGTH_SHORT).show()
            })
    }

    //通过微信登录进行注册
    private fun registerWithWeChat(userInfo: WechatUserInfo) {
        // The openid serves as both username and password seed, with loginType "2" and the WeChat
        // nickname added.
        val realPassword = PasswordEncoder.encode(userInfo.openid)
        val params = RxHttp.postForm("api/doRegister")
        params.add("appid", "YOUR_APP_ID")
        params.add("username", userInfo.openid)
        params.add("pwd", realPassword)
        params.add("loginType", "2")
        params.add("nickName", userInfo.nickname)
        params.asClass(ApiModel::class.java).to(RxLife.toMain(this))
            .subscribe({
                // Dismissal happens inside the branches rather than up front so that the code 1
                // path keeps the dialog open while loginWithPassword runs.
                if (it.code == 200) {
                    this@RegisterActivity.dismissLoading()
                    Toast.makeText(this@RegisterActivity, "登录成功", Toast.LENGTH_LONG).show()
                    val user = it.obj
                    user.password = realPassword
                    UserManager.getInstance().saveUser(user)
                    //通知更新UI
                    EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                    // The screen finishes before the VIP check, in the opposite order from
                    // registerAccount.
                    activity?.finish()
                    if (buyFlow && user.isVip==0) {
                        startActivity<VipActivity>()
                    }
                } else if (it.code == 1) {//注册失败
                    // the account already exists, so log in with it instead
                    loginWithPassword(userInfo.openid,userInfo.openid)
                } else {
                    this@RegisterActivity.dismissLoading()
                    if (TextUtils.isEmpty(it.msg)) {
                        showDelayedInfoToast(ll_toast_area,"网络异常，请重试！")
                    } else {
                        showDelayedInfoToast(ll_toast_area,it.msg)
                    }
                }

            }, {
                this@RegisterActivity.dismissLoading()
                showDelayedInfoToast(ll_toast_area,"网络异常，请重试！")
            })
    }

    /**
     * Posts to api/dologin without a loginType and encodes the password itself, so callers pass
     * plain text. It dismisses the dialog left open by registerWithWeChat on every outcome.
     */
    private fun loginWithPassword(username: String, password: String) {
        val realPassword = PasswordEncoder.encode(password)
        val params = RxHttp.postForm("api/dologin")
        params.add("appid", "YOUR_APP_ID")
        params.add("username", username)
        params.add("pwd", realPassword)
        params.asClass(ApiModel::class.java).to(RxLife.toMain(this))
                .subscribe({
                    this@RegisterActivity.dismissLoading()
                    if (it.code == 200) {
                        Toast.makeText(this@RegisterActivity, "登录成功", Toast.LENGTH_LONG).show()
                        val user =
                                it.obj
                        // As on registration, the stored user keeps the encoded password.
                        user.password = realPassword
                        UserManager.getInstance().saveUser(user)
                        //通知更新UI
                        EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                        activity?.finish()
                        if (buyFlow && user.isVip==0) {
                            startActivity<VipActivity>()
                        }
                    } else if (TextUtils.isEmpty(it.msg)) {
                        showDelayedInfoToast(ll_toast_area,"网络异常，请重试！")
                    } else {
                        showDelayedInfoToast(ll_toast_area,it.msg)
                    }

                }, {
                    this@RegisterActivity.dismissLoading()
                    // A transport failure shows a login-specific message rather than the
                    // network-error text used elsewhere.
                    showDelayedInfoToast(ll_toast_area,"登录失败")
                })
    }
}
