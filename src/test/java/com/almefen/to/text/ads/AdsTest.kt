/*
 * Drives the main screen through its ad flows under Robolectric. startMain sets AdConfig and opens
 * the main screen from the launcher's recorded intent. Each test then reads dialogs through
 * ShadowDialog and checks the started intents. The test subscribes itself to EventBus to count
 * AdDialogCloseEvent posts. adsBackOn restores the static AdConfig and TTAdNative flags and
 * unregisters, because those values outlive a single test.
 */
package com.almefen.to.text.ads

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.almefen.to.text.R
import com.almefen.to.text.Screens
import com.almefen.to.text.activity.LauncherActivity
import com.almefen.to.text.activity.LocalAudioActivity
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.activity.PickerAudioActivity
import com.almefen.to.text.activity.SoundRecordActivity
import com.bytedance.sdk.openadsdk.TTAdNative
import com.luck.picture.lib.PictureSelectorActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 2 and 18: home buttons through the ad prompt, the interstitial count, VIP without ads, the banner's dislike list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AdsTest {
    /**
     * AdConfig is static, so the enabled flag and the counter are reset before the launcher runs.
     * The launcher's recorded next intent then builds the main screen, as the app's start would.
     */
    private fun startMain(adsOn: Boolean = true): MainActivity {
        AdConfig.enabled = adsOn
        AdConfig.fullScreenAdCounter = 0
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        Screens.idle()
        return main
    }

    @After
    fun adsBackOn() {
        AdConfig.enabled = true
        TTAdNative.noFill = false
        EventBus.getDefault().unregister(this)
    }

    /**
     * Counts AdDialogCloseEvent posts received while this instance is registered. JUnit makes a
     * fresh instance per test, so it starts at zero each time.
     */
    private var dialogCloses = 0

    @Subscribe
    fun count(event: AdDialogCloseEvent) {
        dialogCloses++
    }

    /**
     * Only a dialog that is still showing counts, so a prompt that was dismissed reads as null.
     */
    private fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Collects every view under the dialog that findViewsWithText matches for the text. This lets
     * a test check that an answer exists and click exactly one.
     */
    private fun views(dialog: Dialog, text: String) =
        ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun homeButtonsOpenTheirScreensThroughThePrompt() {
        val main = startMain()
        main.findViewById<View>(R.id.btn_local_audio).performClick()
        assertNull(shown())
        assertEquals(LocalAudioActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // id, whether the prompt offers 跳过, the answer given
        val cases = listOf(
            Triple(R.id.btn_record, false, "观看广告"),
            Triple(R.id.btn_pick_audio, false, "观看广告"),
            Triple(R.id.btn_video_to_audio, true, "跳过"),
            Triple(R.id.btn_pick_audio_alt, true, "观看广告"),
        )
        // For each button, a prompt must appear and no screen may start before it is answered. The
        // chosen answer must close the prompt, and the intent it then starts is kept for the
        // checks below.
        val opened = cases.map { (id, canSkip, answer) ->
            main.findViewById<View>(id).performClick()
            val prompt = shown()!!
            assertEquals(canSkip, views(prompt, "跳过").isNotEmpty())
            assertNull(shadowOf(main).nextStartedActivity)
            views(prompt, answer).single().performClick()
            Screens.idle()
            assertFalse(prompt.isShowing)
            shadowOf(main).nextStartedActivity
        }
        val picker = PickerAudioActivity::class.java.name
        assertEquals(listOf(SoundRecordActivity::class.java.name, picker, PictureSelectorActivity::class.java.name, picker),
            opened.map { it.component!!.className })
        // Both picker entries open PickerAudioActivity. The flag extra, 1 for btn_pick_audio and 2
        // for btn_pick_audio_alt, tells them apart.
        assertEquals(listOf(1, 2), listOf(opened[1], opened[3]).map { it.getIntExtra("flag", 0) })
    }

    @Test
    fun interstitialLoadsOnceEverySixCallsAndNotWhenAdsAreOff() {
        startMain()
        assertEquals(1, AdConfig.fullScreenAdCounter) // the main screen's start made the first, loading call
        EventBus.getDefault().register(this)
        // Over calls two to seven the counter climbs to 5 and the sixth call resets it to 0, then
        // 1, giving one load per six calls.
        val counts = (2..7).map { AdManager.getInstance().showInterstitialAd(); AdConfig.fullScreenAdCounter }
        assertEquals(listOf(2, 3, 4, 5, 0, 1), counts)
        Screens.idle()
        assertEquals(6, dialogCloses) // the loading call's too, once its ad has closed
        AdConfig.enabled = false
        AdManager.getInstance().showInterstitialAd()
        // With ads off, the call leaves the counter at 1.
        assertEquals(1, AdConfig.fullScreenAdCounter)
    }

    @Test
    fun withNoAdToFillTheFlowsGoOn() {
        TTAdNative.noFill = true
        EventBus.getDefault().register(this)
        val main = startMain()
        // When no ad fills, the banner adds no view to the container.
        assertEquals(0, main.findViewById<ViewGroup>(R.id.adContainer).childCount)
        assertEquals(1, dialogCloses) // the start's interstitial failed to load
        main.findViewById<View>(R.id.btn_record).performClick()
        views(shown()!!, "观看广告").single().performClick()
        Screens.idle()
        assertEquals(SoundRecordActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun afterVipNoBannerNoPromptAndTheFeatureOpensAtOnce() {
        val main = startMain(adsOn = false)
        assertEquals(0, main.findViewById<ViewGroup>(R.id.adContainer).childCount)
        main.findViewById<View>(R.id.btn_pick_audio_alt).performClick()
        assertNull(shown())
        assertEquals(2, shadowOf(main).nextStartedActivity.getIntExtra("flag", 0))
    }

    @Test
    fun bannerDislikePickClosesTheListAndRemovesTheBanner() {
        val container = startMain().findViewById<ViewGroup>(R.id.adContainer)
        assertEquals(1, container.childCount)
        container.getChildAt(0).performClick()
        val dislike = shown() as DislikeDialog
        val list = dislike.findViewById<ListView>(R.id.lv_dislike_custom)
        // performItemClick needs a row view, which is taken here from the adapter for position 1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertFalse(dislike.isShowing)
        assertEquals(0, container.childCount)
    }
}
