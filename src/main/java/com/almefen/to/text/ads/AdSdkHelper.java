/*
 * Initialises the ad SDK once and hands out its manager. initAdSdk must run before getAdManager,
 * which throws otherwise; AdManager's constructor depends on that order. Each getAdManager call
 * also resets the allowed direct-download network types from AdConfig.adBlocked as it stands at
 * that moment.
 */
package com.almefen.to.text.ads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class AdSdkHelper {

    private static boolean initialized = false;

    private static TTAdConfig buildConfig() {
        return new TTAdConfig.Builder()
                .appId(AdConfig.getAppId())
                .useTextureView(true)
                .allowShowNotify(true)
                .debug(false)
                .supportMultiProcess(true)
                .needClearTaskReset()
                .build();
    }

    private static void initSdkOnce(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig());
            // Set only after init returns, so an exception from TTAdSdk.init leaves the flag false
            // and a later call tries again.
            initialized = true;
        }
    }

    public static TTAdManager getAdManager() {
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }

        TTAdManager adManager = TTAdSdk.getAdManager();
        // 设置允许直接下载的网络类型
        if (!AdConfig.adBlocked) {
            adManager.setDirectDownloadNetworkType(4, 5, 3);
        } else {
            adManager.setDirectDownloadNetworkType(2);
        }
        return adManager;
    }

    public static void initAdSdk(Context context) {
        initSdkOnce(context);
    }

}
