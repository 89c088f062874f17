/*
 * Robolectric tests of the media picker, driven through PickerMediaContract. The contract builds
 * the intent that starts PickerMediaActivity and later parses the result code and intent the
 * picker leaves behind. Before each test, the media provider is registered, all-files access is
 * granted and the ad SDK is started. A test then fills the provider's tables, opens the picker and
 * waits for the grid to lay out the expected cells. It clicks cells, presses the confirm text and
 * reads the tips from the newest dialog. Result code 1000 together with a non-empty list is what
 * the contract counts as a pick.
 */
package com.almefen.to.text.picker

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.R
import com.almefen.to.text.activity.PickerMediaActivity
import com.almefen.to.text.ads.AdSdkHelper
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.entity.PickerMediaParameter
import com.almefen.to.text.idleUntil
import com.almefen.to.text.texts
import com.almefen.to.text.view.PickerMediaContract
import host.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 19: PickerMediaActivity lists the media store's images, videos or audio, keeps min/max and returns the pick. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class PickerMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single contract both builds the picker's intent and parses its result, so both sides use
     * the same extras.
     */
    private val contract = PickerMediaContract()

    @Before
    fun mediaStore() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        // Granted up front, so a check on this permission already passes when the picker opens.
        shadowOf(app).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE")
        AdSdkHelper.initAdSdk(app) // as LauncherActivity does at app start
    }

    /**
     * Inserts one row per path into the given media table, with a fixed size and duration.
     * date_added is the path's index, so later paths are newer: with a.mp3 and b.mp3, b.mp3 gets 1
     * and comes first in a newest-first list.
     */
    private fun add(table: Uri, vararg paths: String) = paths.forEachIndexed { i, path ->
        app.contentResolver.insert(table, ContentValues().apply {
            put("_data", path); put("_display_name", path.substringAfterLast('/')); put("_size", 1000); put("duration", 3000); put("date_added", i)
        })
    }

    /** Opens the picker the contract starts, once the grid shows [count] cells. */
    private fun open(param: PickerMediaParameter, count: Int): PickerMediaActivity {
        val picker = Robolectric.buildActivity(PickerMediaActivity::class.java, contract.createIntent(app, param)).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recycler_picker_media)
        // With count 0 this returns at once, since an empty grid has no cell to wait for.
        // Otherwise it waits for the last cell's view holder, which exists only once the list is
        // loaded and laid out.
        idleUntil { count == 0 || grid.findViewHolderForAdapterPosition(count - 1) != null }
        return picker
    }

    private fun tap(picker: Activity, vararg cells: Int) = cells.forEach {
        picker.findViewById<RecyclerView>(R.id.recycler_picker_media).findViewHolderForAdapterPosition(it)!!.itemView.performClick()
    }

    private fun confirm(picker: Activity): List<String> {
        // The top bar's right text is the confirm button. Its tips appear in dialogs, so this
        // returns the texts of the latest dialog, which is an older dialog if this click opened
        // none.
        picker.findViewById<android.view.View>(R.id.top_bar_right_text).performClick()
        return texts(ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickedAudioComesBackThroughTheContract() {
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/a.mp3", "/sdcard/b.mp3")
        // Picks audio, at most two items, with request code 7; the contract hands that code back
        // in its result.
        val picker = open(PickerMediaParameter().audio().max(2).requestCode(7), 2)
        tap(picker, 1) // newest first: a.mp3 is second
        confirm(picker)
        val result = contract.parseResult(shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(7, result.requestCode)
        assertTrue(result.isPicker)
        assertEquals(listOf("/sdcard/a.mp3"), result.resultData.map { it.path })
    }

    @Test
    fun tipsForNothingPickedTooFewAndTooMany_preselectionCounts() {
        // An empty video grid: confirming with nothing picked is expected to show the "please
        // choose a video" tip.
        assertTrue("请选择视频" in confirm(open(PickerMediaParameter().video(), 0)))

        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/1.png", "/sdcard/2.png", "/sdcard/3.png")
        // 3.png is passed as a preselection. The grid lists newest first (3.png, 2.png, 1.png), so
        // 3.png is cell 0 and already counts as one pick.
        val chosen = MediaModel("/sdcard/3.png", "3.png", "", 0, "", "image/png")
        val picker = open(PickerMediaParameter().picture().min(2).max(2).pickerData(listOf(chosen)), 3)
        // One preselected item against min 2 gives the "at least 2" tip.
        assertTrue("最少2张图片" in confirm(picker))
        // Cell 1 (2.png) makes two picks. Cell 2 (1.png) would make three, over max 2, so it
        // brings the "at most 2" tip and the picks stay 3.png and 2.png.
        tap(picker, 1, 2)
        assertTrue("最多2张图片" in texts(ShadowDialog.getLatestDialog()))
        confirm(picker)
        // 1000 is the result code the contract reads as a pick, as the last test checks.
        assertEquals(1000, shadowOf(picker).resultCode)
        assertEquals(listOf("/sdcard/3.png", "/sdcard/2.png"),
                contract.parseResult(1000, shadowOf(picker).resultIntent).resultData.map { it.path })
    }

    @Test
    fun contractReadsOnlyCode1000WithPickedItems() {
        // parseResult needs both code 1000 and a non-empty PICKER_MEDIA list; RESULT_OK, an empty
        // list or a null intent each give isPicker false.
        val picked = Intent().putExtra(PickerMediaParameter.PICKER_MEDIA, arrayListOf(MediaModel("/a", "a", "", 0, "", "")))
        assertTrue(contract.parseResult(1000, picked).isPicker)
        assertFalse(contract.parseResult(Activity.RESULT_OK, picked).isPicker)
        assertFalse(contract.parseResult(1000, Intent().putExtra(PickerMediaParameter.PICKER_MEDIA, arrayListOf<MediaModel>())).isPicker)
        assertFalse(contract.parseResult(1000, null).isPicker)
    }
}
