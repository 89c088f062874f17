/*
 * Implements the login screen: it reads an account and password, checks them along with a consent
 * checkbox, and posts them to api/dologin with the password encoded by PasswordEncoder. On a 200
 * response it saves the user, posts a refresh event, and returns RESULT_OK. If the screen was
 * opened for a purchase and the user is not a VIP, it also opens VipActivity. Callers must create
 * a launcher with register before starting, then pass it to start. The isBuy extra is read into
 * buyFlag in initData and only consulted after a successful login.
 */
package com.almefen.to.text.loginAndVip.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.util.PasswordEncoder
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.loginAndVip.model.ApiModel
import io.reactivex.rxjava3.functions.Consumer
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpFormParam
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

class LoginActivity : BaseActivity() {
    /**
     * Created on first use and kept for the activity's lifetime. Because getOrPut treats a null
     * value as absent, an id that resolves to no view is looked up again on every call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Looks up views by id once and caches them
    fun findView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // The local copy shadows the nullable field so the lambda below works with a non-null map.
        val viewCache = viewCache!!
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_login
    }

    /**
     * True only when start passed isBuy true; decides whether a non-VIP user is sent to
     * VipActivity after logging in.
     */
    private var buyFlag = false

    override fun initData() {
        val topBar = findView(ViewIds.topBar) as? QMUITopBarLayout
        // The back button finishes without calling setResult, so the caller's register callback
        // never sees RESULT_OK and the caller stays open.
        topBar!!.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }
            })
        topBar.setBackgroundAlpha(0)
        buyFlag = intent.getBooleanExtra("isBuy", false)
    }

    override fun isLightStatusBar(): Boolean {
        return true
    }

    /**
     * Dispatches by comparing the clicked view's identity with each cached view; a view that
     * matches none of them does nothing.
     */
    fun onItemBtnClick(v: View) {
        if (v === (findView(ViewIds.passwordOp) as? QMUIAlphaImageButton)) {
            val passwordOpBtn = findView(ViewIds.passwordOp) as? QMUIAlphaImageButton
            // The selected state records visibility: selected means the password is shown as plain
            // text.
            passwordOpBtn!!.setSelected(!passwordOpBtn.isSelected())
            if (passwordOpBtn.isSelected()) {
                (findView(ViewIds.passwordOp) as? QMUIAlphaImageButton)!!.setImageResource(R.mipmap.login_password_show)
                (findView(ViewIds.etPassword) as? EditText)!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                (findView(ViewIds.passwordOp) as? QMUIAlphaImageButton)!!.setImageResource(R.mipmap.login_password_hide)
                (findView(ViewIds.etPassword) as? EditText)!!.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val etPassword = findView(ViewIds.etPassword) as? EditText
            // After the transformation method is swapped, this puts the cursor back at the end of
            // the text.
            etPassword!!.setSelection(etPassword.length())
        } else if (v === (findView(ViewIds.loginButton) as? QMUIAlphaImageButton)) {
            validateForm()
        } else if (v === (findView(ViewIds.agreeLayout) as? LinearLayout)) {
            val agree = findView(ViewIds.agree) as? ImageView
            // The checkbox's selected flag is the only record of consent; validateForm reads it
            // before any request is sent.
            agree!!.setSelected(!agree.isSelected())
            if (agree.isSelected()) {
                agree.setImageResource(R.mipmap.login_checkbox_sel)
            } else {
                agree.setImageResource(R.mipmap.login_checkbox_nor)
            }
        } else if (v === (findView(ViewIds.privacyLink) as? TextView)) {
            val agree = findView(ViewIds.agree) as? ImageView
            // Opening either document sets the checkbox to selected rather than toggling it, so
            // reading a document counts as agreeing.
            agree!!.isSelected = true
            agree.setImageResource(R.mipmap.login_checkbox_sel)
            // PrivacyActivity.start gets 0 here and 1 for the user-agreement link below.
            PrivacyActivity.start(this, 0)
        } else if (v === (findView(ViewIds.userAgreementLink) as? TextView)) {
            val agree = findView(ViewIds.agree) as? ImageView
            agree!!.isSelected = true
            agree.setImageResource(R.mipmap.login_checkbox_sel)
            PrivacyActivity.start(this, 1)
        }
    }

    /**
     * Checks the account, then the password, then consent. The first failure shows one toast
     * anchored to agreeLayout and stops. A whitespace-only field passes, because only emptiness is
     * checked.
     */
    private fun validateForm() {
        val etAccount = findView(ViewIds.etAccount) as? EditText
        val username = etAccount!!.text.toString()
        if (username.isEmpty()) {
            showDelayedErrorToast(
                findView(ViewIds.agreeLayout),
                "请输入账号"
            )
            return
        }
        val etPassword = findView(ViewIds.etPassword) as? EditText
        val plainPassword = etPassword!!.text.toString()
        if (plainPassword.isEmpty()) {
            showDelayedErrorToast(
                findView(ViewIds.agreeLayout),
                "请输入密码"
            )
            return
        }
        val agree = findView(ViewIds.agree) as? ImageView
        if (!agree!!.isSelected) {
            showDelayedErrorToast(
                findView(ViewIds.agreeLayout),
                "请阅读并勾选用户协议"
            )
            return
        }
        doLogin(username, plainPassword)
    }

    private fun doLogin(username: String, plainPassword: String) {
        showLoading("正在登录...")
        val password = PasswordEncoder.encode(plainPassword)
        val param: RxHttpFormParam = RxHttp.postForm("api/dologin")
        param.add("appid", "YOUR_APP_ID")
        param.add("username", username)
        param.add("pwd", password)
        // RxLife.toMain delivers results on the main thread and ties the subscription to this
        // activity's lifecycle, so the callbacks can safely touch views.
        param.asClass(ApiModel::class.java).to(RxLife.toMain(this)).subscribe(object :
            Consumer<ApiModel> {
            override fun accept(data: ApiModel) {
                dismissLoading()
                // Only code 200 counts as success. Any other code shows the server's msg, or a
                // generic network-retry message if msg is empty, and leaves the screen open.
                if (data.code == 200) {
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_LONG).show()
                    val user = data.obj
                    user.password = password
                    UserManager.getInstance().saveUser(user)
                    EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                    // Example: with isBuy true and isVip 0, VipActivity opens and this screen
                    // still finishes with RESULT_OK; with isVip 1, only the finish happens.
                    if (buyFlag && user.isVip == 0) {
                        AnkoInternals.internalStartActivity(this@LoginActivity, VipActivity::class.java, arrayOf())
                    }
                    // RESULT_OK is what triggers the callback built in register, which closes the
                    // calling screen.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    if (TextUtils.isEmpty(data.msg)) {
                        showDelayedInfoToast(
                            findView(ViewIds.agreeLayout),
                            "网络异常，请重试！"
                        )
                    } else {
                        showDelayedInfoToast(
                            findView(ViewIds.agreeLayout),
                            data.msg
                        )
                    }
                }
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                // A transport error hides the loading indicator, shows a generic failure toast,
                // and sets no result, so the user can try again.
                dismissLoading()
                showDelayedInfoToast(findView(ViewIds.agreeLayout), "登录失败")
            }
        })
    }

    companion object {
        /**
         * The launcher must come from register so that the result reaches the callback that
         * finishes the caller.
         */
        fun start(context: ComponentActivity, isBuy: Boolean, launcher: ActivityResultLauncher<Intent>) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("isBuy", isBuy)
            launcher.launch(intent)
        }

        // The caller registers this as a field, before it starts, as the result API requires
        fun register(context: ComponentActivity) =
            // Close the calling screen once the login screen returns RESULT_OK
            context.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // LoginActivity sets RESULT_OK only after a successful login. Back or any failure
                // leaves the caller open.
                if (it.resultCode == Activity.RESULT_OK) {
                    context.finish()
                }
            }
    }
}
