/*
 * Shows a four-column grid of local images, videos or audio for the user to pick from, and returns
 * the chosen items to the caller. initData reads the picker parameters from the launching intent,
 * builds the adapter with any earlier selection, then asks for storage access. Once access is
 * granted, a MediaLoader call fills the adapter and updateListVisibility swaps the empty view for
 * the list. onResume repeats the load whenever access is held, so returning from the permission
 * settings screen refreshes the grid. The confirm button checks the selection count against the
 * parameters' minimum before finishing with a result.
 */
package com.almefen.to.text.activity

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.ads.AdManager
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.adapter.MediaPickerAdapter
import com.almefen.to.text.entity.MediaModel
import com.almefen.to.text.entity.PickerMediaParameter
import com.almefen.to.text.util.MediaLoader
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

class PickerMediaActivity : BaseActivity() {

    /**
     * Assigned only in initData; every loader callback and confirmSelection reads it, so none of
     * them may run before initData.
     */
    private lateinit var adapter: MediaPickerAdapter
    private lateinit var pickerMediaParameter: PickerMediaParameter
    /**
     * The media noun chosen from the type, reused in the bar title, the empty-view text and every
     * toast.
     */
    private lateinit var title: String

    /**
     * 更新列表可见性
     */
    private fun updateListVisibility() {
        // The else branch leaves the RecyclerView's visibility untouched; it only replaces the
        // empty view's content with a no-items message and no loading spinner (first argument
        // false).
        if (adapter.itemCount > 0) {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).hide()
            findViewById<RecyclerView>(ViewIds.recycler_picker_media).visibility = View.VISIBLE
        } else {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(false, "暂无$title", null, null, null)
        }
    }

    /**
     * 加载音频
     */
    private fun loadAudios() {
        MediaLoader.loadAudios(this, object : MediaLoader.MediaLoadCallback {
            override fun onMediaLoaded(mediaList: ArrayList<MediaModel>) {
                // Same callback as the image and video loaders: the loaded list goes to the
                // adapter, then the empty view is updated from the adapter's new item count.
                adapter.setList(mediaList)
                updateListVisibility()
            }
        })
    }

    /**
     * 根据媒体类型加载媒体
     */
    private fun loadMediaByType() {
        // Any type value other than picture or video falls through to audio.
        when (pickerMediaParameter.type) {
            PickerMediaParameter.TYPE_PICTURE -> loadImages()
            PickerMediaParameter.TYPE_VIDEO -> loadVideos()
            else -> loadAudios()
        }
    }

    /**
     * 加载图片
     */
    private fun loadImages() {
        MediaLoader.loadImages(this, object : MediaLoader.MediaLoadCallback {
            override fun onMediaLoaded(mediaList: ArrayList<MediaModel>) {
                adapter.setList(mediaList)
                updateListVisibility()
            }
        })
    }

    /**
     * 加载视频
     */
    private fun loadVideos() {
        MediaLoader.loadVideos(this, object : MediaLoader.MediaLoadCallback {
            override fun onMediaLoaded(mediaList: ArrayList<MediaModel>) {
                adapter.setList(mediaList)
                updateListVisibility()
            }
        })
    }

    /**
     * 处理确认选择
     */
    private fun confirmSelection() {
        // Emptiness is checked before the minimum, so a selection of nothing is rejected even when
        // min is 0. For example, min 3 with 2 pictures selected fails the second check and shows
        // the minimum toast with the 张 unit; other types use 个.
        if (adapter.getSelectedItems().isEmpty()) {
            showDelayedInfoToast(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请选择$title")
            return
        } else if (adapter.getSelectedItems().size < pickerMediaParameter.min) {
            val unit = if (pickerMediaParameter.type == PickerMediaParameter.TYPE_PICTURE) "张" else "个"
            showDelayedInfoToast(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "最少${pickerMediaParameter.min}$unit$title")
            return
        }

        val intent = Intent()
        // The caller reads the selection back under the same PICKER_MEDIA key that carried the
        // parameters in, with the result code taken from PickerMediaParameter rather than
        // Activity.
        intent.putExtra(PickerMediaParameter.PICKER_MEDIA, adapter.getSelectedItems())
        setResult(PickerMediaParameter.RESULT_OK, intent)
        finish()
    }

    /**
     * 显示权限请求UI
     */
    private fun showPermissionRequest() {
        // Shown after a denial; the button opens the system permission page, and onResume loads
        // media once the user comes back with access granted.
        findViewById<QMUIEmptyView>(ViewIds.empty_view).show(false, "未授予访问存储权限，无法访问本地$title！", "", "去授权", object :
            View.OnClickListener {
            override fun onClick(v: View) {
                XXPermissions.startPermissionActivity(this@PickerMediaActivity, "android.permission.MANAGE_EXTERNAL_STORAGE")
            }
        })
    }

    override fun initData() {

        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightTextButton("确定", R.id.top_bar_right_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    confirmSelection()
                }
            })

        // A missing parameter extra falls back to a default-constructed PickerMediaParameter
        // instead of failing.
        pickerMediaParameter = intent.getParcelableExtra<PickerMediaParameter>(PickerMediaParameter.PICKER_MEDIA)
            ?: PickerMediaParameter()
        title = when (pickerMediaParameter.type) {
            PickerMediaParameter.TYPE_PICTURE -> "图片"
            PickerMediaParameter.TYPE_VIDEO -> "视频"
            else -> "音频"
        }
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("选择$title")
        val selectedList =
            intent.getParcelableArrayListExtra<MediaModel>(
                PickerMediaParameter.PICKER_MEDIA_DATA
            )

        // A null or empty earlier selection uses the two-argument constructor; otherwise the
        // earlier items are handed to the adapter as a third argument. Both start with an empty
        // list that the loaders fill later.
        adapter = if (selectedList == null || selectedList.isEmpty()) {
            MediaPickerAdapter(ArrayList<MediaModel>(), pickerMediaParameter.max)
        } else {
            MediaPickerAdapter(
                ArrayList<MediaModel>(),
                pickerMediaParameter.max,
                selectedList
            )
        }
        // The handler ignores what changed and always shows the maximum-count toast, e.g. "最多9张图片"
        // for max 9 with pictures.
        adapter.setOnSelectionChangeListener(object : MediaPickerAdapter.OnSelectionChangeListener {
            override fun onSelectionChanged() {
                val unit = if (pickerMediaParameter.type == PickerMediaParameter.TYPE_PICTURE) "张" else "个"
                showDelayedInfoToast(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "最多${pickerMediaParameter.max}$unit$title")
            }
        })
        findViewById<RecyclerView>(ViewIds.recycler_picker_media).layoutManager = GridLayoutManager(this, 4)
        // Change animations are then turned off so a cell rebound in place is redrawn without the
        // default cross-fade.
        findViewById<RecyclerView>(ViewIds.recycler_picker_media).adapter = adapter
        (findViewById<RecyclerView>(ViewIds.recycler_picker_media).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        val permissionRequest = XXPermissions.with(this)
        permissionRequest.permission("android.permission.MANAGE_EXTERNAL_STORAGE")
        // Both a partial grant and a denial lead to the permission prompt in the empty view; only
        // a full grant loads media here.
        permissionRequest.request(object : OnPermissionCallback {
            override fun onGranted(
                permissions: List<String?>?,
                allGranted: Boolean
            ) {
                if (allGranted) {
                    loadMediaByType()
                } else {
                    showPermissionRequest()
                }
            }

            override fun onDenied(
                permissions: List<String?>?,
                doNotAskAgain: Boolean
            ) {
                showPermissionRequest()
            }
        })

        // The banner is placed into the layout's banner container after the list and permission
        // setup.
        AdManager.getInstance().setActivity(this).showBannerAd(findViewById<FrameLayout>(ViewIds.banner_container))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_picker_media
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume; when access is held, the empty view shows a loading spinner
        // (first argument true) until a loader callback calls updateListVisibility.
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            findViewById<QMUIEmptyView>(ViewIds.empty_view).show(true, "正在加载...", null, null, null)
            loadMediaByType()
        }
    }
}
