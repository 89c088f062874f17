/*
 * Shows the "mine" page: a name line at the top, a VIP icon and a list of five icon rows. Whether
 * a user is logged in, read from UserManager, decides if the personal and VIP taps open their own
 * screens or the register screen. initViews registers the fragment with EventBus, and onDestroy
 * unregisters it. While registered, a refresh-user message re-reads the name line. lazyLoad fills
 * the name for the first time and wires every click listener.
 */
package com.almefen.to.text.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import com.almefen.to.text.R
import com.almefen.to.text.activity.AboutUsActivity
import com.almefen.to.text.activity.FeedbackActivity
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.adapter.MineAdapter
import com.almefen.to.text.base.BaseFragment
import com.almefen.to.text.entity.MessageEvent
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.loginAndVip.ui.RegisterActivity
import com.almefen.to.text.loginAndVip.ui.UserActivity
import com.almefen.to.text.loginAndVip.ui.VipActivity
import kotlinx.android.synthetic.main.fragment_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity
import java.util.ArrayList

class MinePageFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    /**
     * EventBus calls this on the main thread, so the TextView can be set directly. Null events and
     * events without isRefreshUser are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(message: MessageEvent?) {
        if (message == null)
            return
        if (message.isRefreshUser) {
            refreshUserName()
        }
    }

    /**
     * openVipPage differs from this method only in the flag it passes to RegisterActivity.launch:
     * false here, true there.
     */
    private fun openPersonalPage() {
        if (UserManager.getInstance().isLogin) {
            startActivity<UserActivity>()
        } else {
            RegisterActivity.launch(context, false)
        }
    }

    private fun openVipPage() {
        if (UserManager.getInstance().isLogin) {
            startActivity<VipActivity>()
        } else {
            RegisterActivity.launch(context, true)
        }
    }

    private fun refreshUserName() {
        if (UserManager.getInstance().isLogin) {
            val user = UserManager.getInstance().curUser
            // Only a loginType of exactly "1" shows username. Any other value, null included,
            // shows nickName.
            if ("1" == user.loginType) {
                tv_personal.text = user.username
            } else {
                tv_personal.text = user.nickName
            }
        } else {
            tv_personal.text = "登录/注册"
        }
    }

    override fun initViews() {
        // The isRegistered check stops a repeated initViews call from registering the fragment
        // twice, which EventBus refuses with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The synthetic view references used here need the fragment's layout to be inflated first.
     * Until lazyLoad runs, the name line shows whatever the layout gives it.
     */
    override fun lazyLoad() {
        refreshUserName()
        tv_personal.setOnClickListener { openPersonalPage() }

        iconVip.setOnClickListener { openVipPage() }

        val datas: ArrayList<Int> = ArrayList()
        datas.add(R.mipmap.ic_mine_personal)
        datas.add(R.mipmap.icon_set_feedback)
        datas.add(R.mipmap.icon_set_about_us)
        datas.add(R.mipmap.icon_set_privacy_policy)
        datas.add(R.mipmap.icon_set_user_agreement)
        val mAdapter = MineAdapter(datas)
        // Positions follow the icon order above
        mAdapter.setOnItemClickListener { _, _, position ->
            when (position) {
                0 -> {
                    openPersonalPage()
                }
                1 -> {
                    startActivity<FeedbackActivity>()
                }
                2 -> {
                   startActivity<AboutUsActivity>()
                }
                // Positions 3 and 4 open the same activity and differ only in the second argument.
                // A position outside 0..4 matches no branch and does nothing.
                3 -> {
                    PrivacyActivity.start(context, 0)
                }
                4 -> {
                    PrivacyActivity.start(context, 1)
                }
            }
        }

        recycler_mine.layoutManager = LinearLayoutManager(context)
        recycler_mine.adapter = mAdapter
    }
}
