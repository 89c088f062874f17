/*
 * Tests RegisterActivity against the AccountServerRule server, at a fixed w360dp-h740dp screen
 * size. One test starts from MainActivity's third tab and checks that a successful registration
 * shows up in the header view main already holds. Another test walks the input checks in order,
 * then tests the agreement tip, the auto-closing of tips and an account that already exists. A
 * third test covers the switch to LoginActivity and the WeChat button. The asynchronous server
 * calls are awaited with until.
 */
package com.almefen.to.text.loginAndVip

import android.widget.TextView
import com.almefen.to.text.R
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.loginAndVip.ui.LoginActivity
import com.almefen.to.text.loginAndVip.ui.RegisterActivity
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.util.PasswordEncoder
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import com.almefen.to.text.ads.AdSdkHelper
import host.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Job 14 (and job 11's header): register from 我的, its validation, an existing account, 密码登录, WeChat login. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class RegisterTest {
    @get:Rule val server = AccountServerRule()

    /**
     * Fills account, password and repeat, ticks ll_toast_area only when agree is true, then
     * presses tv_register. It returns the activity for further taps or checks.
     */
    private fun register(account: String, pwd: String, again: String, agree: Boolean) =
        Robolectric.buildActivity(RegisterActivity::class.java).setup().get().apply {
            type(R.id.et_account, account); type(R.id.et_password, pwd); type(R.id.et_password1, again)
            if (agree) click(R.id.ll_toast_area)
            click(R.id.tv_register)
        }

    @Test
    fun registerFromMineShowsNameInHeader() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        AdSdkHelper.initAdSdk(RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 2 is the third tab. Its header tv_personal reads 登录/注册 while nobody is logged
        // in.
        main.findViewById<QMUITabSegment>(R.id.tabSegment).selectTab(2)
        com.almefen.to.text.Screens.idle()
        val header = main.findViewById<TextView>(R.id.tv_personal)
        assertEquals("登录/注册", header.text.toString())
        header.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)

        // The screen is built from the intent that main started, so it is the registration reached
        // through the header.
        val screen = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        screen.type(R.id.et_account, "newuser1"); screen.type(R.id.et_password, "secret1"); screen.type(R.id.et_password1, "secret1")
        screen.click(R.id.ll_toast_area)
        screen.click(R.id.tv_register)
        until { screen.isFinishing }
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        assertEquals(PasswordEncoder.encode("secret1"), UserManager.getInstance().curUser.password)
        // The header is the view taken from main before registering, so this checks that main
        // updates it in place without being rebuilt.
        assertEquals("newuser1", header.text.toString())
    }

    @Test
    fun validationInOrderAndExistingAccount() {
        // Each row breaks one rule that the rows above it pass, so the order shows which check
        // wins first. For example, "abcde" has 5 characters against the 6-character minimum.
        // "abcdef" has exactly 6 and passes on to the password checks, where "12345" fails on
        // length.
        val cases = listOf(
            listOf("", "secret1", "secret1") to "请输入账号",
            listOf("abcde", "secret1", "secret1") to "账号的长度不能少于6个字符",
            listOf("abcdef", "", "") to "请输入密码",
            listOf("abcdef", "12345", "12345") to "密码的长度不能少于6个字符",
            listOf("abcdef", "secret1", "secret2") to "密码不一致",
        )
        for ((f, message) in cases) {
            register(f[0], f[1], f[2], agree = true)
            assertEquals(message, dialogTexts().single())
        }
        register("abcdef", "secret1", "secret1", agree = false)
        assertEquals("请阅读并勾选用户协议", dialogTexts().single())
        // Two tips within a second: each closes a second after it showed.
        register("", "", "", agree = true).click(R.id.tv_register)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        // The account abcdef is set up and the local session dropped. That leaves the existing
        // account as the only reason for the refusal awaited below.
        loggedIn("abcdef")
        UserManager.getInstance().clearUser()
        val screen = register("abcdef", "other12", "other12", agree = true)
        until { dialogTexts().contains("账号已存在") }
        assertTrue(!screen.isFinishing && !UserManager.getInstance().isLogin)
    }

    @Test
    fun passwordLoginAndWeChatLogin() {
        val screen = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        screen.click(R.id.top_bar_right_text)
        // Here the login screen is started with nextStartedActivity, without a result being handed
        // back.
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.click(R.id.iv_wechat_login)
        // Without the agreement ticked, WeChat login gives only the agreement tip. After ticking
        // it, the test expects the 登录失败 toast.
        assertEquals("请阅读并勾选用户协议", dialogTexts().single())
        screen.click(R.id.ll_toast_area)
        screen.click(R.id.iv_wechat_login)
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast())
    }
}
