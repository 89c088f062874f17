/*
 * Static settings that gate and pace ads, read by AdManager and AdSdkHelper. The fields are public
 * and mutable, so changing enabled, adBlocked or the interstitial counter at runtime takes effect
 * on the next ad call.
 */
package com.almefen.to.text.ads;

import com.almefen.to.text.App;

public class AdConfig {


    /**
     * Loading this class calls App.getContext(), so the context must be ready before any AdConfig
     * member is first touched.
     */
    private static final String USER_RECORD_CHECK_NAME = App.getContext().getPackageName() + ".UseRecord";
    //总开关
    public static boolean enabled = true;
    public static boolean adBlocked = false;
    //全屏广告频率
    public static int fullScreenAdFrequency = 5;
    //全屏广告次数计数器
    public static int fullScreenAdCounter = 0;
    public static String getAppId() {
        return "YOUR_APP_ID";
    }
    public static String getBannerCodeId() {
        return "YOUR_BANNER_CODE_ID";
    }
    public static String getInterstitialCodeId() {
        return "YOUR_INTERSTITIAL_CODE_ID";
    }
    public static String getSplashCodeId() {
        return "YOUR_SPLASH_CODE_ID";
    }
    public static String getFullScreenCodeId() {
        return "YOUR_FULL_SCREEN_CODE_ID";
    }

}
