/*
 * Walks the first launch under Robolectric and saves a screenshot of each step. Accepting the
 * consent dialog finishes the start screen and requests the launcher. The launcher then requests
 * the main screen, which must show three tabs.
 */
package com.almefen.to.text

import android.app.AlertDialog
import android.content.DialogInterface
import com.almefen.to.text.activity.LauncherActivity
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.activity.StartActivity
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import host.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Job 1, and the README's start command: consent, launcher, main screen with its three tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartTest {
    @Test
    fun consentOpensMainWithThreeTabs() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The consent dialog is the latest one the start screen's setup showed.
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        Screens.save(consent.window!!, "1-consent")
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the click's posted work run before isFinishing is checked.
        Screens.idle()
        assertTrue(start.isFinishing)

        // Robolectric records started intents instead of launching them, so each next screen is
        // built by hand from the recorded intent.
        val toLauncher = shadowOf(start).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, toLauncher.component!!.className)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, toLauncher).setup().get()
        val toMain = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        val tabs = main.findViewById<QMUITabSegment>(R.id.tabSegment)
        assertEquals(3, tabs.tabCount)
        assertEquals(listOf("首页", "文件", "我的"), (0..2).map { tabs.getTab(it).text.toString() })
        Screens.save(main, "2-home")
        // withIndex maps 3-files to tab 1 and 4-mine to tab 2. Tab 0 was already saved as 2-home.
        for ((i, name) in listOf("3-files", "4-mine").withIndex()) {
            tabs.selectTab(i + 1)
            Screens.save(main, name)
        }
    }
}
