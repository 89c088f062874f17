/*
 * Fragment counterpart of the ad base activity. It tracks a pending ad flow per instance, so only
 * fragments that called startAdFlow react to the next AdCloseEvent, and subclasses must implement
 * both hooks. It stays registered on EventBus from onCreate to onDestroy.
 */
package com.almefen.to.text.ads;

import android.os.Bundle;

import com.almefen.to.text.base.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAdFragment extends BaseFragment {

    private boolean adClosePending = false;
    private boolean adDialogClosePending = false;

    @Subscribe(threadMode = ThreadMode.MAIN)   //主线程执行
    public void adClose(AdCloseEvent info) {
        // The flag is cleared before the hook runs, so one flow triggers the hook once.
        if (adClosePending) {
            adClosePending = false;
            onAdClosed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)   //主线程执行
    public void adDialogClose(AdDialogCloseEvent info) {
        // Cleared before the hook, in the same way as adClosePending.
        if (adDialogClosePending) {
            adDialogClosePending = false;
            onAdDialogClosed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void startAdFlow(boolean needPlayAd, boolean canSkip) {
        // Set before the call because checkAndShowAd may post AdCloseEvent synchronously on the
        // main thread, as when ads are disabled; setting it afterwards would miss that event.
        adClosePending = true;
        AdManager.getInstance()
                .setActivity(getActivity())
                .checkAndShowAd(needPlayAd, canSkip);
    }

    protected abstract void onAdClosed();

    protected abstract void onAdDialogClosed();
}
