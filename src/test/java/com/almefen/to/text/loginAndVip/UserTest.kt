/*
 * Checks UserActivity and ChangePasswordActivity for a logged-in tester1 against the
 * AccountServerRule server. The user centre reads whatever user UserManager holds when it is
 * built. The VIP case therefore saves the user returned by the server's updateVip, then builds a
 * new screen. The password change and account deletion are checked both locally and with direct
 * api calls. Those calls show the server itself accepted the new password or forgot the account.
 */
package com.almefen.to.text.loginAndVip

import android.view.View
import android.widget.TextView
import com.almefen.to.text.R
import com.almefen.to.text.loginAndVip.ui.ChangePasswordActivity
import com.almefen.to.text.loginAndVip.ui.UserActivity
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.util.PasswordEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 16: user centre with its VIP state, change password, log out, delete account. */
@RunWith(RobolectricTestRunner::class)
class UserTest {
    @get:Rule val server = AccountServerRule()

    /**
     * Reads a TextView's text as a String, so that a list of ids can be compared with one
     * assertEquals.
     */
    private fun UserActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun userCentreShowsStateAndLogsOut() {
        loggedIn("tester1")
        var screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        // For a fresh account, username and nick both show the name, and the three VIP fields show
        // non-member values with 0 days.
        assertEquals(listOf("tester1", "tester1", "未开通会员", "普通用户", "0"),
            listOf(R.id.username, R.id.nick, R.id.vipState, R.id.vipType, R.id.vipAvailableDays).map { screen.text(it) })

        // The password is copied from the current user before saving, so the stored user keeps the
        // same encoded password after the upgrade.
        val vip = api("updateVip", "username" to "tester1", "vipType" to "2", "orderNo" to "t1").obj
        vip.password = UserManager.getInstance().curUser.password
        UserManager.getInstance().saveUser(vip)
        // A new UserActivity is built because the first one read the user before the upgrade. The
        // test expects vipType "2" to show 年度会员 with 365 days and to hide continueVip.
        screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        assertEquals(listOf("已开通会员", "年度会员", "365"), listOf(R.id.vipState, R.id.vipType, R.id.vipAvailableDays).map { screen.text(it) })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.continueVip).visibility)

        screen.click(R.id.logout)
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing && !UserManager.getInstance().isLogin)
    }

    @Test
    fun changePasswordChecksInOrderThenSaves() {
        loggedIn("tester1")
        val user = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        user.click(R.id.changePassword)
        val intent = shadowOf(user).nextStartedActivity
        assertEquals(ChangePasswordActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, intent).setup().get()
        // Fills old, new and repeat passwords and presses btn_login. All three fields are
        // overwritten on every call, so no case inherits text from the one before.
        fun change(old: String, new: String, again: String) {
            screen.type(R.id.et_password, old); screen.type(R.id.et_password1, new); screen.type(R.id.et_password2, again)
            screen.click(R.id.btn_login)
        }
        // The rows follow the screen's check order: a missing old password, a missing new one, a
        // new one under 6 characters ("abc12" has 5), then a mismatch.
        val cases = listOf(
            listOf("", "newpass1", "newpass1") to "请输入旧密码",
            listOf("secret1", "", "") to "请输入新密码",
            listOf("secret1", "abc12", "abc12") to "新密码的长度不能少于6个字符",
            listOf("secret1", "newpass1", "newpass2") to "密码不一致",
        )
        for ((f, message) in cases) {
            change(f[0], f[1], f[2])
            assertEquals(message, dialogTexts().single())
        }
        // This input passes every local check, so only the server can refuse the wrong old
        // password. The screen has to stay open.
        change("wrong12", "newpass1", "newpass1")
        until { dialogTexts().contains("旧密码错误") }
        assertFalse(screen.isFinishing)

        change("secret1", "newpass1", "newpass1")
        until { screen.isFinishing }
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast())
        val saved = PasswordEncoder.encode("newpass1")
        assertEquals(saved, UserManager.getInstance().curUser.password)
        // The server accepts the encoded new password, which shows the change reached it and not
        // only the local user.
        assertEquals(200, api("dologin", "username" to "tester1", "pwd" to saved).code)
    }

    @Test
    fun deleteAccountAfterDialog() {
        // The returned user holds the encoded password that the later dologin call reuses.
        val user = loggedIn("tester1")
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        screen.click(R.id.delAccount)
        clickDialog("注销")
        until { screen.isFinishing }
        assertEquals("注销成功", ShadowToast.getTextOfLatestToast())
        assertFalse(UserManager.getInstance().isLogin)
        // The old credentials now get 账号不存在 from the server, so the account was removed there as
        // well as logged out locally.
        assertEquals("账号不存在", api("dologin", "username" to "tester1", "pwd" to user.password).msg)
    }
}
