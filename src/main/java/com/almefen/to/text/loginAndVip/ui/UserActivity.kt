/*
 * Shows the signed-in user's account and membership state and runs the account actions. initData
 * sets up the top bar and then draws both sections through refreshUserInfo and refreshVipInfo,
 * which each read the current user from UserManager. btnClick routes taps by comparing the tapped
 * view with each looked-up view. Renewal opens VipActivity through vipLauncher and redraws
 * membership on RESULT_OK. Logout clears the user, posts a refresh event on EventBus and finishes;
 * account deletion does the same only after a confirmation dialog and a successful server reply.
 */
package com.almefen.to.text.loginAndVip.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.rxjava.rxlife.RxLife
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.user.VipTypeUtils
import com.almefen.to.text.loginAndVip.model.AdConfigModel
import com.almefen.to.text.loginAndVip.model.User
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpFormParam
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class UserActivity : BaseActivity() {

    // Registered before the activity is started, as the result API requires
    private val vipLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only RESULT_OK redraws the membership rows; any other result leaves them as they
            // were.
            refreshVipInfo()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_userinfo
    }

    /**
     * Posts the current user's username and password to api/delAccount and parses the reply as
     * AdConfigModel, of which only the code field is read; RxLife.toMain delivers the callbacks on
     * the main thread, bound to this activity's lifecycle.
     */
    private fun deleteAccount() {
        showLoading("")
        val request: RxHttpFormParam = RxHttp.postForm("api/delAccount")
        request.add("username", UserManager.getInstance().getCurUser().username)
        request.add("appid", "YOUR_APP_ID")
        request.add("password", UserManager.getInstance().getCurUser().password)
        request.asClass(AdConfigModel::class.java).to(RxLife.toMain(this))
            .subscribe({model ->
                dismissLoading()
                // Only code 200 counts as success; any other code, like a request error, shows the
                // failure toast and keeps the screen open.
                if (model.code == 200) {
                    // The user is cleared before the refresh event is posted, so the stored user
                    // is already gone when the event goes out.
                    UserManager.getInstance().clearUser()
                    EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                    Toast.makeText(activity, "注销成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    Toast.makeText(activity, "注销失败，请重试", Toast.LENGTH_SHORT).show()
                }
            }, {
                    // The error path must also hide the loading indicator, or it would stay on
                    // screen after a failed request.
                    dismissLoading()
                    Toast.makeText(activity, "注销失败，请重试", Toast.LENGTH_SHORT).show()
                }

            )
    }

    private fun showDeleteAccountDialog() {
        val dialog = QMUIDialog.MessageDialogBuilder(context)
        dialog.setTitle("1.注销账号不是退出登录，注销后不可恢复。\n" +
                "2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复\n" +
                "3.因您注销账号造成的会员权益损失，由用户个人承担。")
        // Cancel does nothing but close the dialog.
        dialog.addAction("取消", DismissClickListener)
        // Confirming closes the dialog first, then starts the request, which shows its own loading
        // indicator.
        dialog.addAction("注销") { actionDialog, index ->
            actionDialog.dismiss()
            deleteAccount()
        }
        dialog.show()
    }

    private fun refreshUserInfo() {
        val user: User = UserManager.getInstance().getCurUser()
        // A loginType of "1" shows the username and enables password change and deletion; any
        // other value, null included, shows nickName and hides both.
        if ("1" == user.loginType) {
            findViewById<TextView>(ViewIds.username).setText(user.username)
            findViewById<TextView>(ViewIds.nick).setText(user.username)
            findViewById<RelativeLayout>(ViewIds.changePassword).setVisibility(View.VISIBLE)
            findViewById<TextView>(ViewIds.delAccount).setVisibility(View.VISIBLE)
        } else {
            findViewById<TextView>(ViewIds.username).setText(user.nickName)
            findViewById<TextView>(ViewIds.nick).setText(user.nickName)
            findViewById<RelativeLayout>(ViewIds.changePassword).setVisibility(View.GONE)
            findViewById<TextView>(ViewIds.delAccount).setVisibility(View.GONE)
        }
    }

    private fun refreshVipInfo() {
        val user: User = UserManager.getInstance().getCurUser()
        // For members, vipType "0" gets a fixed label; other types show the days row only when
        // vipDay is set. Non-members get the renewal button and zero days.
        if (UserManager.getInstance().isVip()) {
            findViewById<TextView>(ViewIds.continueVip).visibility = View.GONE
            findViewById<TextView>(ViewIds.vipState).setText("已开通会员")
            findViewById<TextView>(ViewIds.vipType).setText(VipTypeUtils.getVipTypeName(user.vipType))
            if ("0" == user.vipType) {
                //终身会员
                findViewById<TextView>(ViewIds.vipAvailableDays).setText("长期")
            } else {
                // isEmpty is true for both null and "", and either hides the whole days row.
                if (TextUtils.isEmpty(user.vipDay)) {
                    findViewById<RelativeLayout>(ViewIds.limitDayLayout).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(ViewIds.limitDayLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.vipAvailableDays).setText(user.vipDay)
                }
            }
        } else {
            findViewById<TextView>(ViewIds.continueVip).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.vipState).setText("未开通会员")
            findViewById<TextView>(ViewIds.vipType).setText("普通用户")
            findViewById<TextView>(ViewIds.vipAvailableDays).setText("0")
        }
    }

    override fun initData() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).apply {
            setTitle("个人中心")
            addLeftBackImageButton().setOnClickListener {
                finish()
            }
        }

        refreshUserInfo()
        refreshVipInfo()
    }

    fun btnClick(view: View) {
        // Each branch looks its view up again and compares it with the tapped one; a view matching
        // none of them does nothing.
        when (view) {
            findViewById<RelativeLayout>(ViewIds.changePassword) -> {
                //修改密码
                startActivity<ChangePasswordActivity>()
            }
            findViewById<TextView>(ViewIds.continueVip) -> {
                //续费会员
                vipLauncher.launch(Intent(this, VipActivity::class.java))
            }
            findViewById<TextView>(ViewIds.logout) -> {
                // Same steps as a successful deletion, but with no server call.
                UserManager.getInstance().clearUser()
                EventBus.getDefault().post(MessageEvent.refreshUserEvent())
                Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show()
                finish()
            }
            findViewById<TextView>(ViewIds.delAccount) -> {
                showDeleteAccountDialog()
            }
        }
    }
}
