/*
 * Shows three membership price cards, loads their names and prices from the server, lets the user
 * pick one, and pays for it through WeChat Pay before recording the upgrade on the server.
 * initData prepares the cards and calls fetchVipPrices, whose response fills vipList and, through
 * fillVipPrices, the card views. viewClick tracks the chosen card in curVipType and, on the open
 * button, passes findSelectedPrice into startWechatPay. A successful payment leads to vipUpgrade,
 * which retries on a one-second delay while retryCount lasts and ends in onVipOpened. vipList and
 * curVipType are the state all these steps share.
 */
package com.almefen.to.text.loginAndVip.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.text.TextUtils
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import com.almefen.to.text.App
import com.almefen.to.text.R
import com.almefen.to.text.ViewIds
import com.almefen.to.text.activity.PrivacyActivity
import com.almefen.to.text.ads.AdConfig
import com.almefen.to.text.base.BaseActivity
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.user.VipTypeUtils
import com.almefen.to.text.util.PriceUtils
import com.almefen.to.text.loginAndVip.model.ApiModel
import com.almefen.to.text.loginAndVip.model.User
import com.almefen.to.text.loginAndVip.model.VipConfigModel
import com.almefen.to.text.loginAndVip.model.VipGoodsModel
import com.almefen.to.text.loginAndVip.wechatpay.OnRequestListener
import com.almefen.to.text.loginAndVip.wechatpay.WechatModel
import com.almefen.to.text.loginAndVip.wechatpay.WechatPayTools
import io.reactivex.rxjava3.functions.Consumer
import rxhttp.wrapper.param.RxHttp

/**
 * 会员页面
 */
class VipActivity : BaseActivity() {
    /**
     * Goods returned by the price query, in server order; it is only appended to, never cleared,
     * so a reload adds to whatever an earlier response left here.
     */
    private val vipList = ArrayList<VipGoodsModel>()

    // 当前选中的会员类型
    private lateinit var curVipType: String

    /**
     * Remaining server-side upgrade retries for the current payment; startWechatPay resets it to
     * 3, so one payment allows up to four vipUpgrade calls in total.
     */
    private var retryCount = 3

    /**
     * Matches each loaded product to a card by its productName and writes its name, price and
     * original price into that card's views. The second branch also shows price divided by 365 and
     * the third price divided by 30, passing 2 as the last argument; for a price of "198" the raw
     * quotient by 365 is about 0.54. Afterwards the open button copies whichever card's price
     * matches curVipType, so this relies on initData having already set curVipType.
     */
    @SuppressLint("")
    private fun fillVipPrices() {
        for (i in vipList!!.indices) {
            val vipGoodsModel = vipList!![i]
            when (vipGoodsModel.productName) {
                "" -> {
                    val tv_monthVip = findViewById<View>(ViewIds.name1) as TextView
                    tv_monthVip.text = vipGoodsModel.productName
                    val tv_monthVipPrice = findViewById<View>(ViewIds.price1) as TextView
                    tv_monthVipPrice.text = "" + vipGoodsModel.productPrice
                    val tv_monthVipOldPrice = findViewById<View>(ViewIds.originalPrice1) as TextView
                    tv_monthVipOldPrice.text = "" + vipGoodsModel.productOriginalPrice
                }

                "" -> {
                    val tv_yearVip = findViewById<View>(ViewIds.name2) as TextView
                    tv_yearVip.text = vipGoodsModel.productName
                    val tv_yearVipPrice = findViewById<View>(ViewIds.price2) as TextView
                    tv_yearVipPrice.text = "" + vipGoodsModel.productPrice
                    val tv_yearVipOldPrice = findViewById<View>(ViewIds.originalPrice2) as TextView
                    tv_yearVipOldPrice.text = "" + vipGoodsModel.productOriginalPrice

                    val tv_yearVipPriceMonth = findViewById<View>(ViewIds.priceDesc2) as TextView
                    tv_yearVipPriceMonth.text =
                        PriceUtils.divide(vipGoodsModel.productPrice.toDouble(),365.0,2).toString() + ""

                }

                "" -> {
                    val tv_foreverVip = findViewById<View>(ViewIds.name3) as TextView
                    tv_foreverVip.text = vipGoodsModel.productName
                    val tv_foreverVipPrice = findViewById<View>(ViewIds.price3) as TextView
                    tv_foreverVipPrice.text = "" + vipGoodsModel.productPrice
                    val tv_foreverVipOldPrice = findViewById<View>(ViewIds.originalPrice3) as TextView
                    tv_foreverVipOldPrice.text = "" + vipGoodsModel.productOriginalPrice

                    val tv_foreverVipPriceMonth = findViewById<View>(ViewIds.priceDesc3) as TextView
                    tv_foreverVipPriceMonth.text =
                        PriceUtils.divide(vipGoodsModel.productPrice.toDouble(),30.0,2).toString() + ""

                }

                else -> {}
            }
        }
        // Reads the price back from the card view rather than from vipList, so the button shows
        // exactly what the card displays.
        when (curVipType) {
            "" -> {
                val tv_selectVipPriceCur = findViewById<View>(ViewIds.openVip) as TextView
                tv_selectVipPriceCur.text =
                    (findViewById<View>(ViewIds.price1) as TextView).text.toString() + ""
            }

            "" -> {
                val tv_selectVipPriceCur = findViewById<View>(ViewIds.openVip) as TextView
                tv_selectVipPriceCur.text =
                    (findViewById<View>(ViewIds.price2) as TextView).text.toString() + ""
            }

            "" -> {
                val tv_selectVipPriceCur = findViewById<View>(ViewIds.openVip) as TextView
                tv_selectVipPriceCur.text =
                    (findViewById<View>(ViewIds.price3) as TextView).text.toString() + ""
            }

            else -> {}
        }
    }

    /**
     * Runs once the layout is set. It makes the top bar transparent with a white back button that
     * finishes the page, selects the first card, and strikes through the three original prices.
     * The price fetch comes last because its result handler reads curVipType, which must already
     * be assigned at that point.
     */
    @SuppressLint("")
    override fun initData() {
        val mQMUITopBarLayout = findViewById<View>(ViewIds.topBar) as QMUITopBarLayout
        mQMUITopBarLayout.setBackgroundAlpha(0);
        val mTopBarRight = mQMUITopBarLayout.addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
        mTopBarRight.setColorFilter(Color.WHITE)
        mTopBarRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Assigned here before fetchVipPrices so the lateinit field is initialised by the time
        // fillVipPrices or viewClick reads it.
        curVipType = ""

        val monthSelecter = findViewById<View>(ViewIds.vipLayout1) as LinearLayout
        // Matches the first card being the default choice for curVipType above.
        monthSelecter.isSelected = true

        val tv_monthVipOldPrice = findViewById<View>(ViewIds.originalPrice1) as TextView
        // ORs in the strike-through flag so any paint flags already on the view are kept.
        tv_monthVipOldPrice.paintFlags =tv_monthVipOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        val tv_yearVipOldPrice = findViewById<View>(ViewIds.originalPrice2) as TextView
        tv_yearVipOldPrice.paintFlags =tv_yearVipOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        val tv_foreverVipOldPrice = findViewById<View>(ViewIds.originalPrice3) as TextView
        tv_foreverVipOldPrice.paintFlags =tv_foreverVipOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        fetchVipPrices()
    }

    /** 判断用户点击到了某个会员选项  */
    @SuppressLint("")
    fun viewClick(v: View) {
        // Dispatches by comparing the clicked view with each card, the open button and the privacy
        // link. A card click stores its type in curVipType, copies its price into the open button,
        // and sets isSelected and the checked background on that card alone. Any view matching
        // none of these is ignored.
        val selectType: TextView
        if (v == findViewById<View?>(ViewIds.vipLayout1)) {
            curVipType = ""

            selectType = findViewById<View>(ViewIds.openVip) as TextView
            selectType.text = (findViewById<View>(ViewIds.price1) as TextView).text.toString() + ""

            val monthSelecter = findViewById<View>(ViewIds.vipLayout1) as LinearLayout
            monthSelecter.isSelected = true

            val yearSelecter = findViewById<View>(ViewIds.vipLayout2) as LinearLayout
            yearSelecter.isSelected = false

            val foreverSelecter = findViewById<View>(ViewIds.vipLayout3) as LinearLayout
            foreverSelecter.isSelected = false

            // Each card gets its own pair of background images, so the first card uses the "1"
            // variants while the other two share the plain ones.
            val monthLayout = findViewById<LinearLayout>(ViewIds.vipLayout1)
            monthLayout.setBackgroundResource(R.mipmap.login_vip_price_check1)

            val yearLayout = findViewById<LinearLayout>(ViewIds.vipLayout2)
            yearLayout.setBackgroundResource(R.mipmap.login_vip_price_normal)

            val foreverLayout = findViewById<LinearLayout>(ViewIds.vipLayout3)
            foreverLayout.setBackgroundResource(R.mipmap.login_vip_price_normal)
        } else if (v == findViewById<View?>(ViewIds.vipLayout2)) {
            curVipType = ""

            selectType = findViewById<View>(ViewIds.openVip) as TextView
            selectType.text = (findViewById<View>(ViewIds.price2) as TextView).text.toString() + ""

            val monthSelecter = findViewById<View>(ViewIds.vipLayout1) as LinearLayout
            monthSelecter.isSelected = false

            val yearSelecter = findViewById<View>(ViewIds.vipLayout2) as LinearLayout
            yearSelecter.isSelected = true

            val foreverSelecter = findViewById<View>(ViewIds.vipLayout3) as LinearLayout
            foreverSelecter.isSelected = false

            val monthLayout = findViewById<LinearLayout>(ViewIds.vipLayout1)
            monthLayout.setBackgroundResource(R.mipmap.login_vip_price_normal1)

            val yearLayout = findViewById<LinearLayout>(ViewIds.vipLayout2)
            yearLayout.setBackgroundResource(R.mipmap.login_vip_price_check)

            val foreverLayout = findViewById<LinearLayout>(ViewIds.vipLayout3)
            foreverLayout.setBackgroundResource(R.mipmap.login_vip_price_normal)
        } else if (v == findViewById<View?>(ViewIds.vipLayout3)) {
            curVipType = ""

            selectType = findViewById<View>(ViewIds.openVip) as TextView
            selectType.text = (findViewById<View>(ViewIds.price3) as TextView).text.toString() + ""

            val monthSelecter = findViewById<View>(ViewIds.vipLayout1) as LinearLayout
            monthSelecter.isSelected = false

            val yearSelecter = findViewById<View>(ViewIds.vipLayout2) as LinearLayout
            yearSelecter.isSelected = false

            val foreverSelecter = findViewById<View>(ViewIds.vipLayout3) as LinearLayout
            foreverSelecter.isSelected = true

            val monthLayout = findViewById<LinearLayout>(ViewIds.vipLayout1)
            monthLayout.setBackgroundResource(R.mipmap.login_vip_price_normal1)

            val yearLayout = findViewById<LinearLayout>(ViewIds.vipLayout2)
            yearLayout.setBackgroundResource(R.mipmap.login_vip_price_normal)

            val foreverLayout = findViewById<LinearLayout>(ViewIds.vipLayout3)
            foreverLayout.setBackgroundResource(R.mipmap.login_vip_price_check)
        } else if (v == findViewById<View?>(ViewIds.openVip)) {
            // Already-VIP users are stopped before any price lookup or payment starts.
            if (UserManager.getInstance().isVip()) {//用户是会员时不能点击开通
                showDelayedErrorToast(findViewById<View>(ViewIds.topBar) as QMUITopBarLayout, "您已经是会员了")
                return
            }

            // Null when vipList has no product whose name equals curVipType, for example when the
            // price load failed or returned nothing.
            val price = findSelectedPrice()
            if (price == null || price.isEmpty()) {
                showDelayedInfoToast(findViewById<View>(ViewIds.topBar) as QMUITopBarLayout, "会员数据加载失败")
            } else {
                // productPrice must be a whole-number string in yuan, because toInt throws on text
                // such as "9.9"; "68" becomes 6800 fen.
                startWechatPay(price.toInt() * 100) //微信支付单位为分
            }
        } else if (v == findViewById<View?>(ViewIds.privacy)) {
            // The 2 is handed to PrivacyActivity.start as it stands.
            PrivacyActivity.start(this@VipActivity, 2) //跳转隐私政策
        }
    }

    /**
     * Shows a loading indicator and posts a form to api/queryVipPriceByKey. RxLife.toMain delivers
     * the result on the main thread and ties the subscription to this activity's lifecycle. Only a
     * code of 200 with a non-empty list that leaves vipList at exactly three entries fills the
     * cards; every other outcome, including a network error, dismisses the loading indicator and
     * opens the failure dialog.
     */
    private fun fetchVipPrices() {
        showLoading("")
        val request = RxHttp.postForm("api/queryVipPriceByKey")
        request.add("key", "")
        request.asClass(VipConfigModel::class.java).to(RxLife.toMain(this@VipActivity))
            .subscribe(object : Consumer<VipConfigModel> {
                @Throws(Exception::class)
                override fun accept(model: VipConfigModel) {
                    if (model.code == 200) {
                        val tmpList = model.obj
                        if (!tmpList.isEmpty()) {
                            vipList!!.addAll(tmpList)
                            // Checks the accumulated size, not just this response, so after a
                            // retry two earlier entries plus two new ones give 4 and still count
                            // as a failure.
                            if (vipList!!.size == 3) {
                                this@VipActivity.fillVipPrices()
                            } else {
                                this@VipActivity.showLoadFailedDialog()
                            }
                        } else {
                            this@VipActivity.showLoadFailedDialog()
                        }
                        dismissLoading()
                    } else {
                        dismissLoading()
                        this@VipActivity.showLoadFailedDialog()
                    }
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(error: Throwable) {
                    dismissLoading()
                    this@VipActivity.showLoadFailedDialog()
                }
            })
    }

    /**
     * Builds a dialog that cannot be cancelled, so the user must pick one of its two actions: the
     * first closes the page, the second dismisses the dialog and calls fetchVipPrices again.
     */
    private fun showLoadFailedDialog() {
        val builder = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(this@VipActivity)
        builder.setTitle("")
        builder.setMessage("会员数据加载失败")
        builder.setCancelable(false)
        builder.addAction("", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
            override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                dialog.dismiss()
                finish()
            }
        })
        builder.addAction(0, "", 0, object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
            override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                dialog.dismiss()

                this@VipActivity.fetchVipPrices()
            }
        })
        builder.create(R.style.QMUI_Dialog).show()
    }

    /** 拿到当前选中的会员价格  */
    private fun findSelectedPrice(): String? {
        // A linear scan that returns the price of the first product whose name equals curVipType,
        // or null once the list is exhausted.
        val size = vipList!!.size
        for (i in 0 until size) {
            val vipGoodsModel = vipList!![i]
            if (curVipType == vipGoodsModel.productName) {
                return vipGoodsModel.productPrice
            }
        }

        return null
    }

    /**
     * Tells the base activity that this page does not use a light status bar.
     */
    override fun isLightStatusBar(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_vip
    }

    /**
     * Builds the merchant order number from the current time in milliseconds, a four-digit random
     * number and the channel string. Math.random is in [0,1), so (r*9+1)*1000 lies in
     * [1000,10000); r=0.5 gives 5500. The result looks like "<millis>_5500_<channel>".
     */
    private fun buildOrderNo(): String {
        val random = ((Math.random() * 9 + 1) * 1000).toInt()
        return System.currentTimeMillis().toString() + "_" + random + "_" + getString(R.string.channel)
    }

    /**
     * Returns this app's package name as reported by the package manager, or null after printing
     * the stack trace if the lookup throws.
     */
    private fun getAppPackageName(): String? {
        try {
            return App.getContext().packageManager.getPackageInfo(App.getContext().packageName, 0).packageName
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Takes the amount in fen, builds the order and pay settings for the card matching curVipType,
     * and starts a WeChat unified order. If no branch matches, paySettings stays null, and the
     * page finishes with a "member info could not be loaded" toast.
     */
    private fun startWechatPay(payPrice: Int) {
        val outTradeNo = buildOrderNo()
        if (TextUtils.isEmpty(outTradeNo)) {
            this@VipActivity.finish()
            Toast.makeText(this@VipActivity, "", Toast.LENGTH_SHORT).show()
            return
        }

        var paySettings: WechatModel? = null

        when (curVipType) {
            "" -> {
                val tv_monthVip = findViewById<View>(ViewIds.name1) as TextView
                // The product name shown in the payment is the card's displayed name joined to the
                // app name with a dash.
                val mchName = tv_monthVip.text.toString() + "-" + getString(R.string.app_name)
                paySettings = WechatModel(
                    outTradeNo,
                    "" + payPrice,
                    mchName,
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            "" -> {
                val tv_yearVip = findViewById<View>(ViewIds.name2) as TextView
                val mchName = tv_yearVip.text.toString() + "-" + getString(R.string.app_name)
                paySettings = WechatModel(
                    outTradeNo,
                    "" + payPrice,
                    mchName,
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            "" -> {
                val tv_foreverVip = findViewById<View>(ViewIds.name3) as TextView
                val mchName = tv_foreverVip.text.toString() + "-" + getString(R.string.app_name)
                paySettings = WechatModel(
                    outTradeNo,
                    "" + payPrice,
                    mchName,
                    getAppPackageName(),
                    "https://www.baidu.com/"
                )
            }

            else -> {}
        }

        if (paySettings == null) {
            this@VipActivity.finish()
            Toast.makeText(this@VipActivity, "会员信息获取失败", Toast.LENGTH_SHORT).show()
            return
        }
        showLoading("正在支付，请稍后...")
        // Resets the budget here so each new payment gets the full three upgrade retries, whatever
        // an earlier payment used.
        retryCount = 3

        WechatPayTools.wechatPayUnifyOrder(this@VipActivity, "", "", "", paySettings,
            object : OnRequestListener {
                @Throws(Exception::class)
                override fun onCallback(code: Int, msg: String) {
                    // Moves the handling onto the main thread, whatever thread delivers the
                    // callback, because it touches views and the loading indicator.
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // Only code 0 counts as a paid order and moves on to the server
                            // upgrade; any other code ends the flow with the returned message as a
                            // toast.
                            if (code == 0) {
                                vipUpgrade(outTradeNo!!)
                            } else {
                                dismissLoading()
                                showDelayedInfoToast(
                                    findViewById<View>(ViewIds.topBar) as QMUITopBarLayout,
                                    msg
                                )
                            }
                        }
                    })
                }
            })
    }

    /**
     * Posts the current user's credentials, the chosen type as converted by
     * VipTypeUtils.toVipType, and the order number to api/updateVip. On code 200 the returned user
     * replaces the local one. A failed response or an error retries after one second while
     * retryCount is above zero. Both paths draw on the same counter, so mixed failures share the
     * three retries.
     */
    private fun vipUpgrade(orderNo: String) {
        val request = RxHttp.postForm("api/updateVip")

        request.add("appid", "")
        request.add("username", UserManager.getInstance().curUser.username)
        request.add("", UserManager.getInstance().curUser.password)
        request.add("vipType", VipTypeUtils.toVipType(curVipType))
        request.add("orderNo", orderNo)

        request.asClass(ApiModel::class.java).to(RxLife.toMain(this@VipActivity))
            .subscribe(object : Consumer<ApiModel> {
                @Throws(Exception::class)
                override fun accept(model: ApiModel) {
                    this@VipActivity.dismissLoading()
                    if (model.code == 200) {
                        val user = model.obj
                        // Carries the locally held password over to the returned user before it is
                        // saved, keeping the stored credentials intact.
                        user.password = UserManager.getInstance().curUser.password
                        onVipOpened(user)
                    } else if (retryCount > 0) {
                        retryCount--
                        val retryUpdateTask = Runnable {
                            this@VipActivity.vipUpgrade(
                                orderNo
                            )
                        }

                        val mQMUITopBarLayout =
                            findViewById<View>(ViewIds.topBar) as QMUITopBarLayout
                        // The top bar's handler schedules the retry, so it runs on the main thread
                        // one second later.
                        mQMUITopBarLayout.postDelayed(retryUpdateTask, 1000)
                    } else {
                        // Once retries are used up, the local user is still marked as a VIP of the
                        // chosen type with this order number, and setOpenVipFaild(true) records
                        // that the server update did not succeed.
                        this@VipActivity.dismissLoading()
                        val user = UserManager.getInstance().curUser
                        user.setIsVip(1)
                        user.setVipType(VipTypeUtils.toVipType(curVipType))
                        user.setOrderNo(orderNo)
                        user.setOpenVipFaild(true)
                        onVipOpened(user)
                    }
                }
            }, object : Consumer<Throwable> {
                @Throws(Exception::class)
                override fun accept(error: Throwable) {
                    this@VipActivity.dismissLoading()
                    if (retryCount > 0) {
                        retryCount--
                        val retryUpdateTask =
                            Runnable { this@VipActivity.vipUpgrade(orderNo) }
                        val mQMUITopBarLayout =
                            findViewById<View>(ViewIds.topBar) as QMUITopBarLayout
                        mQMUITopBarLayout.postDelayed(retryUpdateTask, 1000)
                    } else {
                        this@VipActivity.dismissLoading()
                        val user = UserManager.getInstance().curUser
                        user.setIsVip(1)
                        user.setVipType(VipTypeUtils.toVipType(curVipType))
                        user.setOrderNo(orderNo)
                        user.setOpenVipFaild(true)
                        onVipOpened(user)
                    }
                }
            })
    }

    /**
     * Final step of every upgrade path: saves the user through UserManager, turns ads off by
     * setting AdConfig.enabled, and finishes with RESULT_OK so the caller can react to the
     * upgrade.
     */
    private fun onVipOpened(user: User) {
        Toast.makeText(this@VipActivity, "会员开通成功", Toast.LENGTH_SHORT).show()
        UserManager.getInstance().saveUser(user)

        AdConfig.enabled = false

        this@VipActivity.setResult(RESULT_OK)
        this@VipActivity.finish()
    }

}
