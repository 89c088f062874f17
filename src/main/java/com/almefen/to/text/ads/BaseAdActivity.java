/*
 * Base activity that starts ad flows through AdManager and turns the global EventBus close events
 * into onAdClosed and onAdDialogClosed hooks for subclasses. It registers on the bus in onCreate
 * and unregisters in onDestroy, so the hooks fire only in between. Every registered instance
 * receives each event, so flags decide which instance reacts.
 */
package com.almefen.to.text.ads;

import android.os.Bundle;

import com.almefen.to.text.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAdActivity extends BaseActivity {

    protected boolean dialogPending = false;
    /**
     * Only one class name is held at a time; a later startAdFlow replaces it, and the next
     * AdCloseEvent then goes to that later class.
     */
    public static String adOwnerName;

    protected void showAd() {
        dialogPending = true;
        AdManager.getInstance()
                .setActivity(activity)
                .showInterstitialAd();
    }

    protected void startAdFlow(boolean needPlayAd, boolean canSkip){
        // Set before the call because checkAndShowAd can post AdCloseEvent straight away, for
        // example with ads disabled, and a main-thread post is delivered before it returns.
        // needPlayAd is passed on as checkAndShowAd's needCheckVip.
        adOwnerName = this.getClass().getName();
        AdManager.getInstance()
                .setActivity(activity)
                .checkAndShowAd(needPlayAd, canSkip);
    }

    protected void onAdClosed() {}

    protected void onAdDialogClosed() {}

    @Subscribe(threadMode = ThreadMode.MAIN)   //主线程执行
    public void adClose(AdCloseEvent info){
        // Matching by class name lets any live instance of the owner's class take the event;
        // clearing the name makes later AdCloseEvents ignored until the next startAdFlow.
        if (getClass().getName().equals(adOwnerName)){
            adOwnerName = null;
            onAdClosed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)   //主线程执行
    public void adDialogClose(AdDialogCloseEvent info){
        if (dialogPending){
            dialogPending = false;
            onAdDialogClosed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);//注册event事件
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);//取消注册
        super.onDestroy();
    }
}
