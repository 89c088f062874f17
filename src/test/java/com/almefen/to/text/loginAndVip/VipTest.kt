/*
 * Tests VipActivity against the AccountServerRule server with tester1 logged in. The plans load
 * asynchronously, so each test waits for price1 to fill or for the error dialog. Only then does it
 * press 开通. The test expects the payment path to end in the WeChat-missing dialog without making
 * the user VIP. It also expects the purchase notice to open PrivacyActivity, an existing VIP to be
 * refused, and a stopped server to bring up the load-failure dialog.
 */
package com.almefen.to.text.loginAndVip

import android.widget.TextView
import com.almefen.to.text.R
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.loginAndVip.ui.VipActivity
import com.almefen.to.text.user.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 17: the VIP page loads the plans, 开通 goes to WeChat Pay (absent: unpaid), the purchase notice. */
@RunWith(RobolectricTestRunner::class)
class VipTest {
    @get:Rule val server = AccountServerRule()

    @Test
    fun plansLoadAndPaymentAnswersUnpaid() {
        loggedIn("tester1")
        val screen = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        until { screen.findViewById<TextView>(R.id.price1).text.isNotEmpty() }
        // The first plan's price shows on both price1 and openVip, with 398 as its original price.
        assertEquals(listOf("128", "398", "128"), listOf(R.id.price1, R.id.originalPrice1, R.id.openVip).map { screen.findViewById<TextView>(it).text.toString() })
        screen.click(R.id.openVip)
        until { dialogTexts().contains("未安装微信，无法支付") }
        assertFalse(UserManager.getInstance().isVip)
        screen.click(R.id.privacy)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component!!.className)
        // The notice passes the int extra type as 2. The -1 is only the fallback if the extra were
        // missing.
        assertEquals(2, intent.getIntExtra("type", -1))
    }

    @Test
    fun vipCannotBuyAgain() {
        loggedIn("tester1")
        // The user is made VIP on the server and saved locally before the screen is built, so the
        // purchase check sees a VIP.
        val vip = api("updateVip", "username" to "tester1", "vipType" to "1").obj
        UserManager.getInstance().saveUser(vip)
        val screen = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        until { screen.findViewById<TextView>(R.id.price1).text.isNotEmpty() }
        screen.click(R.id.openVip)
        assertEquals("您已经是会员了", dialogTexts().single())
    }

    @Test
    fun failedLoadShowsRetryDialog() {
        loggedIn("tester1")
        // Stopping the server before the activity is built makes the plan request fail.
        server.stop()
        Robolectric.buildActivity(VipActivity::class.java).setup()
        until { dialogTexts().contains("会员数据加载失败") }
    }
}
