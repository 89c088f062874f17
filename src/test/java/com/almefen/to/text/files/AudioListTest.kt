/*
 * Exercises the 文件 tab of MainActivity against WAV files made by DeviceAudio. Files in the app's
 * audio folder are listed, while one under Music only arrives through import. Helpers find rows by
 * name, read the latest dialog, and idle the main looper until posted work records the next
 * started intent. openFiles waits for a row count, so files must be added before it runs.
 */
package com.almefen.to.text.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.almefen.to.text.App
import com.almefen.to.text.DeviceAudio
import com.almefen.to.text.R
import com.almefen.to.text.activity.CutterAudioActivity
import com.almefen.to.text.activity.MainActivity
import com.almefen.to.text.activity.PickerAudioActivity
import com.almefen.to.text.activity.ToTextActivity
import com.almefen.to.text.entity.MediaModel
import com.qmuiteam.qmui.widget.tab.QMUITabSegment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Job 7: the 文件 tab of MainActivity, on the app's own audio folder only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AudioListTest {
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView
    private val own get() = App.getContext().audioPath
    private fun row(name: String) = DeviceAudio.row(list, name)
    private fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_item1).text.toString() }
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Waits until an intent is recorded, then consumes it, leaving none behind for the next check.
     */
    private fun started(): Intent {
        DeviceAudio.until { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    /** MainActivity with the 文件 tab selected, once it lists [rows] files. */
    private fun openFiles(rows: Int) {
        // The controller is kept so the end of the test can drive the screen through destroy.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        main.findViewById<QMUITabSegment>(R.id.tabSegment).selectTab(1)
        list = main.findViewById(R.id.recycler_main2)
        DeviceAudio.until { list.childCount == rows }
    }

    @Test
    fun listsPlaysExpandsConvertsSharesCutsDeletesImports() {
        DeviceAudio.host()
        val a = DeviceAudio.add(own, "a.wav", 3000)
        DeviceAudio.add(own, "b.wav", 2000)
        val song = DeviceAudio.add(Environment.getExternalStorageDirectory().path + "/Music", "song.wav", 4000)
        openFiles(2)
        // Only the two files in the app's folder are listed, not song.wav. Sorting makes the check
        // independent of row order.
        assertEquals(listOf("a.wav", "b.wav"), names().sorted())

        // The play button's drawable is compared by the resource it was created from: pause while
        // playing, play after the second click.
        fun icon() = shadowOf(row("a.wav").findViewById<ImageView>(R.id.iv_item1).drawable).createdFromResId
        row("a.wav").findViewById<View>(R.id.iv_item1).performClick(); DeviceAudio.idle()
        assertEquals(R.mipmap.ic_pause, icon())
        row("a.wav").findViewById<View>(R.id.iv_item1).performClick(); DeviceAudio.idle()
        assertEquals(R.mipmap.ic_play, icon())

        row("a.wav").findViewById<View>(R.id.ll_item1).performClick(); DeviceAudio.idle()
        assertTrue(row("a.wav").findViewById<View>(R.id.ll_item2).isShown)
        // 转文字 goes through the ad prompt first. The ToText intent then carries a MediaModel whose
        // path is this file.
        DeviceAudio.click(row("a.wav"), "转文字"); DeviceAudio.click(dialog(), "观看广告")
        val toText = started()
        assertEquals(ToTextActivity::class.java.name, toText.component!!.className)
        assertEquals(a.path, (toText.getSerializableExtra("model") as MediaModel).path)
        DeviceAudio.click(row("a.wav"), "分享"); DeviceAudio.click(dialog(), "跳过")
        // Sharing goes through a chooser, so the stream Uri sits inside the wrapped EXTRA_INTENT
        // and must come from the app's file provider.
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf("com.almefen.to.text.fileprovider", "a.wav"), listOf(shared.authority, shared.lastPathSegment))
        DeviceAudio.click(row("a.wav"), "裁剪"); DeviceAudio.click(dialog(), "观看广告")
        assertEquals(CutterAudioActivity::class.java.name, started().component!!.className)
        // 删除 asks for confirmation. After idling, the file is gone from disk and from the list.
        DeviceAudio.click(row("a.wav"), "删除"); DeviceAudio.click(dialog(), "确定"); DeviceAudio.idle()
        assertFalse(a.exists())
        assertEquals(listOf("b.wav"), names())

        DeviceAudio.click(main.window.decorView, "导入音频")
        // Import starts the picker for a result. The picker is built from that intent, its single
        // row is selected and confirmed, and its result intent is handed back to the main screen
        // by hand.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(PickerAudioActivity::class.java, pick).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.recyclerAudio)
        DeviceAudio.until { grid.childCount == 1 }
        grid.getChildAt(0).findViewById<View>(R.id.iv_item2).performClick()
        picker.findViewById<View>(R.id.top_bar_right_image).performClick()
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        DeviceAudio.until { list.childCount == 2 }
        val imported = names().first { it != "b.wav" }
        // The import gets a new name of the form import_ plus digits plus .wav and a byte-for-byte
        // copy of song.wav.
        assertTrue(imported.matches(Regex("import_\\d+\\.wav")))
        assertArrayEquals(song.readBytes(), File(own, imported).readBytes())

        // Leaving while an import copies: the copy ends without the screen, and no thread dies.
        var crash: Throwable? = null
        // Any uncaught exception on another thread during the second import is captured, and the
        // previous handler is restored afterwards.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        DeviceAudio.click(main.window.decorView, "导入音频")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        // The screen is destroyed right after the result arrives, while the copy may still be
        // running. The sleep gives that work time to end.
        screen.pause().stop().destroy()
        Thread.sleep(2500)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertNull(crash)
    }

    @Test
    fun renameRulesAndThreeMinuteLimit() {
        DeviceAudio.host()
        // 180001 ms is one millisecond over three minutes, so 转文字 must refuse with a notice
        // instead of the ad prompt.
        val a = DeviceAudio.add(own, "a.wav", 180001)
        openFiles(1)
        row("a.wav").findViewById<View>(R.id.ll_item1).performClick(); DeviceAudio.idle()
        DeviceAudio.click(row("a.wav"), "转文字")
        assertNotNull(DeviceAudio.find(dialog(), "非常抱歉，暂时只支持3分钟以内的音频转文字！"))
        DeviceAudio.click(dialog(), "确定")
        assertNull(shadowOf(main).nextStartedActivity)

        fun rename(name: String) {
            DeviceAudio.click(row("a.wav"), "重命名")
            dialog().findViewById<EditText>(R.id.et_rename).setText(name)
            DeviceAudio.click(dialog(), "确定")
        }
        // An empty name is refused with a toast, and the dialog stays open.
        rename("")
        assertEquals("请输入文件名！", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog().isShown)
        DeviceAudio.click(dialog(), "取消")
        // With the source removed the rename fails. The bytes are kept so the file can be restored
        // afterwards.
        val bytes = a.readBytes()
        a.delete()
        rename("会议")
        assertEquals("重命名失败！", ShadowToast.getTextOfLatestToast())
        a.writeBytes(bytes)
        File(own, "会议.wav").writeText("kept") // a file of that name is kept: the rename is refused
        rename("会议")
        // The existing 会议.wav keeps its 4 bytes, so it was not overwritten.
        assertEquals(4L, File(own, "会议.wav").length())
        File(own, "会议.wav").delete()
        // With the target gone the rename succeeds. The list updates later, hence the wait before
        // checking the files.
        rename("会议")
        DeviceAudio.until { names() == listOf("会议.wav") }
        assertFalse(a.exists())
        assertTrue(File(own, "会议.wav").exists())
    }
}
