/*
 * Runs LoginActivity under Robolectric against the AccountServerRule server. It covers three
 * cases: a successful login opened from RegisterActivity for a result, the two empty-field checks
 * plus the agreement check, and a refused password. Each test types into the fields and clicks,
 * then waits with until for the asynchronous login to settle. Only after that does it read toasts,
 * dialogs and UserManager's current user.
 */
package com.almefen.to.text.loginAndVip

import android.app.Activity
import com.almefen.to.text.R
import com.almefen.to.text.texts
import com.almefen.to.text.loginAndVip.ui.LoginActivity
import com.almefen.to.text.loginAndVip.ui.RegisterActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 15: password login from the register screen, its validation and the server's refusal. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val server = AccountServerRule()

    /**
     * Fills both fields, ticks the agreement only when agree is true, and presses login. It
     * returns the activity so the caller can tap again or check isFinishing.
     */
    private fun login(account: String, pwd: String, agree: Boolean) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            type(R.id.etAccount, account); type(R.id.etPassword, pwd)
            if (agree) click(R.id.agreeLayout)
            click(R.id.loginButton)
        }

    @Test
    fun loginFromRegisterSavesUserAndClosesBoth() {
        // Calling clearUser right after loggedIn means any user found saved later can only have
        // come from this login.
        loggedIn("tester1")
        UserManager.getInstance().clearUser()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.click(R.id.top_bar_right_text)
        // The login screen is started for a result. Its intent both builds LoginActivity and is
        // handed back to register with the result code.
        val intent = shadowOf(register).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(LoginActivity::class.java, intent.intent).setup().get()
        screen.type(R.id.etAccount, "tester1"); screen.type(R.id.etPassword, "secret1")
        screen.click(R.id.agreeLayout)
        screen.click(R.id.loginButton)
        until { screen.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals(PasswordEncoder.encode("secret1"), UserManager.getInstance().curUser.password)
        // Passes the login screen's own result code back to register, as the framework would on
        // return. Register's isFinishing is checked only after this.
        shadowOf(register).receiveResult(intent.intent, shadowOf(screen).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(register.isFinishing)
    }

    @Test
    fun validationAndRefusedLogin() {
        // Calling single() fails unless dialogTexts yields exactly one text, so each empty field
        // must raise exactly one tip.
        for ((f, message) in listOf(listOf("", "secret1") to "请输入账号", listOf("tester1", "") to "请输入密码")) {
            login(f[0], f[1], agree = true)
            assertEquals(message, dialogTexts().single())
        }
        login("tester1", "secret1", agree = false)
        assertEquals("请阅读并勾选用户协议", dialogTexts().single())

        loggedIn("tester1")
        UserManager.getInstance().clearUser()
        // The second tap is expected to bring its own refusal, so the wait counts two dialogs
        // carrying the wrong-password text.
        val screen = login("tester1", "wrong12", agree = true).apply { click(R.id.loginButton) } // a double tap
        until { ShadowDialog.getShownDialogs().count { "密码错误" in texts(it) } == 2 }
        assertFalse(screen.isFinishing || UserManager.getInstance().isLogin)
        // After the refusals, no progress dialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && "正在登录..." in texts(it) })
    }
}
