/*
 * Changes the logged-in user's password from a form with three fields: old password, new password
 * and new password again. Each field has a show/hide toggle, and the form has a submit button.
 * onItemBtnClick handles all four buttons. Submit runs checkInput, which stops at the first
 * invalid field, and only then calls submitChange. submitChange posts the encoded old and new
 * passwords along with the current username. On a 200 reply it stores the returned user with the
 * new encoded password in UserManager and closes the screen. A user must already be stored in
 * UserManager, because the request reads its username.
 */
package com.almefen.to.text.loginAndVip.ui

import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.ObservableLife
import com.rxjava.rxlife.RxLife
import com.almefen.to.text.R
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.util.PasswordEncoder
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.loginAndVip.model.ApiModel
import io.reactivex.rxjava3.functions.Consumer
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpFormParam

class ChangePasswordActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.login_activity_change_password
    }

    override fun isLightStatusBar(): Boolean {
        return true
    }

    override fun initData() {

        findViewById<QMUITopBarLayout>(R.id.top_bar).addLeftImageButton(
            R.mipmap.login_back,
            R.id.top_bar_left_image
        ).setOnClickListener { finish() }
        // Alpha 0 makes the top bar's background fully transparent, leaving only the back button
        // visible.
        findViewById<QMUITopBarLayout>(R.id.top_bar).setBackgroundAlpha(0)
    }

    // Toggles the visibility of one of the three password fields, or submits the form
    fun onItemBtnClick(v: View) {
        // Buttons are matched by identity against the looked-up views. Each toggle's selected
        // state is the only record of visibility: selected means the text is shown plainly,
        // unselected means it is masked. Tapping flips the state and then applies the matching
        // icon and transformation.
        if (v === findViewById<QMUIAlphaImageButton>(R.id.passwordOp)) {
            findViewById<QMUIAlphaImageButton>(R.id.passwordOp).setSelected(!findViewById<QMUIAlphaImageButton>(R.id.passwordOp).isSelected())
            if (findViewById<QMUIAlphaImageButton>(R.id.passwordOp).isSelected())
            {
                findViewById<QMUIAlphaImageButton>(R.id.passwordOp).setImageResource(R.mipmap.login_password_show)
                findViewById<EditText>(R.id.et_password).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            }
            else
            {
                findViewById<QMUIAlphaImageButton>(R.id.passwordOp).setImageResource(R.mipmap.login_password_hide)
                findViewById<EditText>(R.id.et_password).setTransformationMethod(PasswordTransformationMethod.getInstance())
            }
            // This puts the cursor back at the end of the text after the transformation is
            // switched.
            findViewById<EditText>(R.id.et_password).setSelection(findViewById<EditText>(R.id.et_password).getText().length)
        }
        else if (v === findViewById<QMUIAlphaImageButton>(R.id.password1Op))
        {
            findViewById<QMUIAlphaImageButton>(R.id.password1Op).setSelected(!findViewById<QMUIAlphaImageButton>(R.id.password1Op).isSelected())
            if (findViewById<QMUIAlphaImageButton>(R.id.password1Op).isSelected())
            {
                findViewById<QMUIAlphaImageButton>(R.id.password1Op).setImageResource(R.mipmap.login_password_show)
                findViewById<EditText>(R.id.et_password1).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            }
            else
            {
                findViewById<QMUIAlphaImageButton>(R.id.password1Op).setImageResource(R.mipmap.login_password_hide)
                findViewById<EditText>(R.id.et_password1).setTransformationMethod(PasswordTransformationMethod.getInstance())
            }
            findViewById<EditText>(R.id.et_password1).setSelection(findViewById<EditText>(R.id.et_password1).getText().length)
        }
        else if (v === findViewById<QMUIAlphaImageButton>(R.id.password2Op))
        {
            findViewById<QMUIAlphaImageButton>(R.id.password2Op).setSelected(!findViewById<QMUIAlphaImageButton>(R.id.password2Op).isSelected())
            if (findViewById<QMUIAlphaImageButton>(R.id.password2Op).isSelected())
            {
                findViewById<QMUIAlphaImageButton>(R.id.password2Op).setImageResource(R.mipmap.login_password_show)
                findViewById<EditText>(R.id.et_password2).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            }
            else
            {
                findViewById<QMUIAlphaImageButton>(R.id.password2Op).setImageResource(R.mipmap.login_password_hide)
                findViewById<EditText>(R.id.et_password2).setTransformationMethod(PasswordTransformationMethod.getInstance())
            }
            findViewById<EditText>(R.id.et_password2).setSelection(findViewById<EditText>(R.id.et_password2).getText().length)
        }
        else if (v === findViewById<QMUIAlphaImageButton>(R.id.btn_login))
        {
                checkInput()
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one toast appears: empty
     * old password, empty new password, new password under 6 characters, repeat mismatch. For
     * example, a new password of "abc12" (5 characters) fails the length check before the repeat
     * is read. The old password only has to be non-empty.
     */
    private fun checkInput() {
        val oldPsw: String = findViewById<EditText>(R.id.et_password).getText().toString()

        if (oldPsw.length == 0) {
            showDelayedErrorToast(findViewById<QMUITopBarLayout>(R.id.top_bar), "请输入旧密码")
            return
        }

        val newPsw: String = findViewById<EditText>(R.id.et_password1).getText().toString()
        if (newPsw.length == 0) {
            showDelayedErrorToast(findViewById<QMUITopBarLayout>(R.id.top_bar), "请输入新密码")
            return
        }
        if (newPsw.length < 6) {
            showDelayedErrorToast(findViewById<QMUITopBarLayout>(R.id.top_bar), "新密码的长度不能少于6个字符")
            return
        }
        val newPsw1: String = findViewById<EditText>(R.id.et_password2).getText().toString()
        // The comparison is exact. A repeat of "abc123 " with a trailing space does not match
        // "abc123".
        if (newPsw1 != newPsw) {
            showDelayedErrorToast(findViewById<QMUITopBarLayout>(R.id.top_bar), "密码不一致")
            return
        }
        submitChange(oldPsw, newPsw)
    }


    private fun submitChange(oldPsw: String, plainNewPsw: String) {
        // Every outcome below, success, server error or thrown error, calls dismissLoading, so the
        // loading dialog never stays up.
        showLoading("请稍后...")
        // The new password is encoded once and the same value is both sent and saved on the user,
        // so the two always agree.
        val newPsw = PasswordEncoder.encode(plainNewPsw)
        val param: RxHttpFormParam = RxHttp.postForm("api/updatePsw")
        param.add("appid", "YOUR_APP_ID")
        param.add("username", UserManager.getInstance().getCurUser().getUsername())
        param.add("oldPsw", PasswordEncoder.encode(oldPsw))
        param.add("newPsw", newPsw)
        // RxLife.toMain delivers the result on the main thread and ties the subscription to this
        // activity's lifecycle. That lets the callbacks touch views and call finish directly.
        param.asClass<ApiModel>(ApiModel::class.java)
            .to<ObservableLife<ApiModel>>(RxLife.toMain<ApiModel>(this))
            .subscribe(Consumer<ApiModel> { model ->
                dismissLoading()
                if (model.code == 200) {
                    Toast.makeText(this, "密码修改成功", Toast.LENGTH_LONG).show()
                    // The user object returned by the server replaces the stored one. Its password
                    // field is overwritten with the encoded new password before saving.
                    val user = model.obj
                    user.password = newPsw
                    UserManager.getInstance().saveUser(user)
                    finish()
                } else if (TextUtils.isEmpty(model.msg)) {
                    showDelayedInfoToast(
                        findViewById<QMUITopBarLayout>(R.id.top_bar),
                        "网络异常，请重试！"
                    )
                } else {
                    showDelayedInfoToast(findViewById<QMUITopBarLayout>(R.id.top_bar), model.msg)
                }
            }, Consumer<Throwable> {
                // Request or parsing errors end here with a fixed failure toast. The stored user
                // is left unchanged and the screen stays open for another try.
                dismissLoading()
                showDelayedInfoToast(findViewById<QMUITopBarLayout>(R.id.top_bar), "密码修改失败")
            })
    }


}
