/*
 * Robolectric tests of the "mine" tab and the screens it leads to. Each test builds its activities
 * with Robolectric and checks what they start, show or load. The row test reaches the main screen
 * through the launcher and reads each started intent off the shadow activity, while the other
 * tests start the feedback, about and privacy screens directly. The logged-in case saves a user in
 * the UserManager singleton and clears it in a finally block, so that login state does not carry
 * into other tests.
 */
package com.almefen.to.text.mine

import android.content.Intent
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.R
import com.almefen.to.text.Screens
import com.almefen.to.text.activity.AboutUsActivity
import com.almefen.to.text.activity.FeedbackActivity
import com.almefen.to.text.activity.LauncherActivity
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.config.AppConfig
import com.almefen.to.text.idleUntil
import com.almefen.to.text.loginAndVip.model.User
import com.almefen.to.text.loginAndVip.ui.RegisterActivity
import com.almefen.to.text.loginAndVip.ui.UserActivity
import com.almefen.to.text.user.UserManager
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import host.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Jobs 11, 12 and 13: the 我的 list, feedback, about us, and the bundled HTML pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class MineTest {
    @Test
    fun mineRowsOpenTheirPages() {
        // Registers the test MediaProvider under the "media" authority before any activity runs,
        // so content queries made during setup reach it.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get() // starts the ad SDK
        // MainActivity is built from the intent the launcher started, so it receives whatever
        // extras the launcher put on that intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // Tab index 2 is the third tab, which is the one holding recycler_mine.
        main.findViewById<QMUITabSegment>(R.id.tabSegment).selectTab(2)
        // The test idles before looking up rows, because findViewHolderForAdapterPosition returns
        // null for rows that are not yet laid out.
        Screens.idle()
        val rows = main.findViewById<RecyclerView>(R.id.recycler_mine)
        // Clicks one row and returns the intent it started; nextStartedActivity also removes that
        // intent from the shadow's queue, so each call sees only the intent from its own click.
        fun open(row: Int): Intent {
            rows.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            return shadowOf(main).nextStartedActivity
        }
        // Rows 0 to 4 are clicked in order with nobody logged in, so row 0 leads to registration.
        val opened = (0..4).map { open(it) }
        assertEquals(listOf(RegisterActivity::class.java, FeedbackActivity::class.java, AboutUsActivity::class.java,
                PrivacyActivity::class.java, PrivacyActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        // The last two rows both open PrivacyActivity and differ only in the int extra "type", 0
        // and 1, which the third test maps to the privacy policy and user agreement pages.
        assertEquals(listOf(0, 1), opened.drop(3).map { it.getIntExtra("type", -1) })

        // A saved default User counts as logged in, so row 0 now opens UserActivity instead of
        // RegisterActivity.
        UserManager.getInstance().saveUser(User())
        try {
            assertEquals(UserActivity::class.java.name, open(0).component!!.className)
        } finally {
            UserManager.getInstance().clearUser()
        }
    }

    @Test
    fun feedbackThanksAndCloses_aboutShowsLogoVersionAndQq() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Submitting with nothing typed in is still expected to show the thanks toast and finish
        // the activity.
        feedback.findViewById<TextView>(R.id.btnSubmit).performClick()
        assertEquals("谢谢您的宝贵意见~", ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)

        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V1.1", about.findViewById<TextView>(R.id.tv_app_version).text.toString())
        assertEquals("客服QQ: ${AppConfig.CUSTOMER_SERVICE_QQ}", about.findViewById<TextView>(R.id.tv_customer_service).text.toString())
        // The logo may arrive only after setup returns, so the test waits on idleUntil until the
        // ImageView has a drawable.
        idleUntil(10) { about.findViewById<ImageView>(R.id.logo).drawable != null }
    }

    @Test
    fun typeChoosesPageAndTitle_purchaseNoticeAlsoGetsVipContentAndQq() {
        // Builds one PrivacyActivity for each type 0, 1 and 2, each from an explicit intent
        // carrying the type extra.
        val pages = (0..2).map { type ->
            val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyActivity::class.java).putExtra("type", type)
            Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        }
        // The type picks the top bar title: 0 is the privacy policy, 1 the user agreement and 2
        // the purchase notice.
        assertEquals(listOf("隐私政策", "用户协议", "购买须知"),
                pages.map { it.findViewById<QMUITopBarLayout>(R.id.topBar).topBar.title.toString() })
        val webs = pages.map { it.findViewById<WebView>(R.id.webView) }
        // The type also picks the bundled asset page: 0 loads privacy_policy.html, 1 loads
        // user_agreement.html and 2 loads vip.html.
        assertEquals(listOf("privacy_policy", "user_agreement", "vip").map { "file:///android_asset/$it.html" },
                webs.map { shadowOf(it).lastLoadedUrl })
        // Robolectric runs no JavaScript: finish the loads by hand and see the last call each page gets.
        webs.forEach { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
        // lastEvaluatedJavascript keeps only the latest call. So only the final call of each page
        // is checked: the same setQQ call for the first two pages, and setqq (lower-case q) with
        // the AppConfig number for the purchase page.
        assertEquals(listOf("setQQ('support@mail.example')", "setQQ('support@mail.example')", "setqq('${AppConfig.CUSTOMER_SERVICE_QQ}')"),
                webs.map { shadowOf(it).lastEvaluatedJavascript })
    }
}
