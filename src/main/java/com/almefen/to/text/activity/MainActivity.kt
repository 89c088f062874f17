/*
 * Hosts the three-tab main screen: a non-swipeable pager of home, file and mine fragments driven
 * by a QMUI tab segment. On start it wires up the tabs and pages, has AdManager preload a
 * full-screen ad and show a banner in adContainer, then asks for storage permission. The
 * permission result, granted or not, is posted over EventBus as a refresh event. Unless ads are
 * blocked, an ad is also shown and the ad SDK is asked for its own permissions. switchToFilePage
 * lets callers jump straight to the file tab.
 */
package com.almefen.to.text.activity

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.almefen.to.text.R
import com.almefen.to.text.ads.AdConfig
import com.almefen.to.text.ads.AdManager
import com.almefen.to.text.ads.AdSdkHelper
import com.almefen.to.text.ads.BaseAdActivity
import com.almefen.to.text.adapter.FragmentTabAdapter
import com.almefen.to.text.base.BaseFragment
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.fragment.AudioListFragment
import com.almefen.to.text.fragment.HomeFragment
import com.almefen.to.text.fragment.MinePageFragment
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.tab.QMUITab
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus

class MainActivity : BaseAdActivity() {

    override fun initData() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        initTabsAndPager()
        // AdManager is given this activity before each of its calls here.
        AdManager.getInstance().apply {
            setActivity(this@MainActivity)
            loadFullScreenAd(false)
        }
        AdManager.getInstance().apply {
            setActivity(this@MainActivity)
            showBannerAd(adContainer)
        }
        requestStoragePermission()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
    /**
     * 初始化 Tab 和页面
     */
    private fun initTabsAndPager() {
        // Tabs must exist before initPager links the segment to the pager, because that link keeps
        // the existing tabs.
        initTabSegment()
        initPager()
    }

    /**
     * 创建一个 Tab
     */
    private fun createTab(tabBuilder: QMUITabBuilder,
                          normalIconResId: Int,
                          selectIconResId: Int,
                          text: String): QMUITab {
        tabBuilder.setNormalDrawable(
                ContextCompat.getDrawable(
                        this,
                        normalIconResId
                )
        )
        tabBuilder.setSelectedDrawable(ContextCompat.getDrawable(this, selectIconResId))
        tabBuilder.setText(text)
        // Grey text for the normal state and blue text for the selected state.
        tabBuilder.setColor(Color.parseColor("#999999"), Color.parseColor("#76B3F9"))
        // Icons are not tinted, so the separate normal and selected drawables are shown as they
        // are.
        tabBuilder.setDynamicChangeIconColor(false)
        tabBuilder.skinChangeWithTintColor(false)
        return tabBuilder.build(this)
    }

    /**
     * 初始化 Tab
     */
    private fun initTabSegment() {
        pager.setSwipeable(false)
        // One builder is reused for all three tabs. createTab overwrites the icons, text and
        // colour each time, while the scale and text size set here are shared.
        val defaultBuilder = tabSegment.tabBuilder()
        defaultBuilder.setSelectedIconScale(1f)
        defaultBuilder.setTextSize(
                QMUIDisplayHelper.sp2px(this, 13),
                QMUIDisplayHelper.sp2px(this, 13)
        )
        defaultBuilder.setDynamicChangeIconColor(false)
        // Tab order must match the fragment order in initPager: index 0 is home, 1 is file and 2
        // is mine.
        tabSegment.addTab(createTab(defaultBuilder, R.mipmap.ic_main1, R.mipmap.ic_main1_select, "首页"))
        tabSegment.addTab(createTab(defaultBuilder, R.mipmap.ic_main2, R.mipmap.ic_main2_select, "文件"))
        tabSegment.addTab(createTab(defaultBuilder, R.mipmap.ic_main_mine, R.mipmap.ic_main_mine_select, "我的"))
        tabSegment.notifyDataChanged()
    }

    /**
     * 初始化页面
     */
    private fun initPager() {
        val fragments = arrayListOf<BaseFragment>(
                HomeFragment(),
                AudioListFragment(),
                MinePageFragment()
        )
        val adapter = FragmentTabAdapter(
                supportFragmentManager, fragments
        )
        pager.adapter = adapter
        // Setting the limit to the fragment count, 3, keeps every page alive instead of recreating
        // pages on tab switches.
        pager.offscreenPageLimit = fragments.size
        // Passing false keeps the tabs added in initTabSegment instead of rebuilding them from the
        // adapter's page titles.
        tabSegment.setupWithViewPager(pager, false)
    }

    fun switchToFilePage() {
        // Index 1 is the file page, and false jumps there without the scroll animation.
        pager.setCurrentItem(1, false)
    }

    private fun requestStoragePermission() {
        XXPermissions.with(activity)
                .apply {
                    permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    request(object : OnPermissionCallback {
                        override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                            // A denial still posts the refresh event, with false, so listeners
                            // learn that storage cannot be read.
                            EventBus.getDefault().post(MessageEvent.refreshMain2Event(false))
                            if (!AdConfig.adBlocked) {
                                showAd()
                                AdSdkHelper.getAdManager().requestPermissionIfNecessary(context)
                            }
                        }

                        override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                            //读取权限被授权
                            EventBus.getDefault().post(MessageEvent.refreshMain2Event(all))
                            if (!AdConfig.adBlocked) {
                                showAd()
                                AdSdkHelper.getAdManager().requestPermissionIfNecessary(context)
                            }
                        }
                    })
                }
    }
}
