/*
 * Wraps the openadsdk ad library behind one shared instance that loads and shows interstitial,
 * full-screen video and banner ads for whichever activity was last passed to setActivity. Rather
 * than return results, each flow reports its end by posting on the default EventBus:
 * AdDialogCloseEvent for the interstitial path and AdCloseEvent for the full-screen path, which
 * BaseAdActivity and BaseAdFragment listen for. Gating reads the static switches and counter in
 * AdConfig. One full-screen ad cached in fullScreenAd lets showFullScreenAd play without waiting,
 * and every full-screen close starts a preload of the next one.
 */
package com.almefen.to.text.ads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.almefen.to.text.App;
import com.almefen.to.text.loginAndVip.ui.AdPromptDialog;
import com.almefen.to.text.loginAndVip.ui.AdPromptListener;
import com.almefen.to.text.loginAndVip.ui.RegisterActivity;
import com.almefen.to.text.loginAndVip.ui.VipActivity;
import com.almefen.to.text.user.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class AdManager {

    private static AdManager instance;
    /**
     * Holds at most one preloaded full-screen ad; set by loadFullScreenAd(false) and cleared when
     * that ad closes in showFullScreenAd.
     */
    private TTFullScreenVideoAd fullScreenAd;
    private TTAdNative adNative;
    /**
     * Read when each SDK callback runs, not when the request starts, so a setActivity call made
     * while an ad is loading changes where that ad is shown.
     */
    private Activity activity;

    private AdManager() {
        // AdSdkHelper.getAdManager throws unless AdSdkHelper.initAdSdk ran first, so the first
        // getInstance call must come after SDK init.
        adNative = AdSdkHelper.getAdManager().createAdNative(App.getContext());
    }

    /**
     * Both helpers post empty events; each receiver decides from its own flags whether the event
     * belongs to it.
     */
    private void postAdCloseEvent() {
        EventBus.getDefault().post(new AdCloseEvent());
    }

    private void postAdDialogCloseEvent() {
        EventBus.getDefault().post(new AdDialogCloseEvent());
    }

    public static AdManager getInstance() {
        if (null == instance) {
            instance = new AdManager();
        }
        // Recreates adNative on the existing instance when it is null, so each getInstance call
        // retries instead of keeping an empty field.
        if (instance.adNative == null) {
            instance.adNative = AdSdkHelper.getAdManager().createAdNative(App.getContext());
        }
        return instance;
    }

    /**
     * Returns this so calls chain, as in getInstance().setActivity(a).showInterstitialAd(); the
     * activity stays stored for every later callback.
     */
    public AdManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * With frequency 5, call 1 loads an ad and calls 2 to 6 only count and post
     * AdDialogCloseEvent. Call 6 resets the counter to 0, so calls 7, 13 and so on load: one ad
     * per frequency + 1 calls. A loading call posts AdDialogCloseEvent when its ad closes or fails.
     */
    public void showInterstitialAd() {
        if (adNative != null && AdConfig.enabled && !AdConfig.adBlocked) {
            // 计数为0时才加载插屏广告，之后每 fullScreenAdFrequency 次重新归零
            if (AdConfig.fullScreenAdCounter == 0) {
                // Counting before the asynchronous load means calls made while it is still loading
                // take the counting branch rather than start a second load.
                AdConfig.fullScreenAdCounter++;
                // Asks for an express view of 500 by 500 with deep links allowed.
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(AdConfig.getInterstitialCodeId())
                        .setExpressViewAcceptedSize(500, 500)
                        .setSupportDeepLink(true)
                        .setOrientation(1)
                        .build();
                adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int i, String s) {
                        Log.i("AdManager", "插屏广告，" + i + " : " + s);
                        postAdDialogCloseEvent();
                    }

                    @Override
                    public void onFullScreenVideoCached() {

                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                        ttFullScreenVideoAd.showFullScreenVideoAd(activity);
                        ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onAdVideoBarClick() {
                            }

                            @Override
                            public void onAdClose() {
                                // Only closing posts here; the show, click, complete and skip
                                // callbacks do nothing.
                                postAdDialogCloseEvent();
                            }

                            @Override
                            public void onVideoComplete() {
                            }

                            @Override
                            public void onSkippedVideo() {
                            }
                        });
                    }
                });
            } else {
                AdConfig.fullScreenAdCounter++;
                if (AdConfig.fullScreenAdCounter == AdConfig.fullScreenAdFrequency + 1) {
                    AdConfig.fullScreenAdCounter = 0;
                }
                postAdDialogCloseEvent();
            }
        } else {
            // With ads disabled or blocked, this branch still posts AdDialogCloseEvent, so a
            // waiting caller carries on without an ad.
            postAdDialogCloseEvent();
        }
    }

    /**
     * With playNow false the loaded ad is cached in fullScreenAd for showFullScreenAd; with true
     * it is shown at once. A failed load that was to be shown at once posts AdCloseEvent, so the
     * flow waiting for the ad goes on.
     */
    public void loadFullScreenAd(boolean playNow) {
        // Uses only the full-screen code ID, without the size, deep-link and orientation options
        // the interstitial slot sets.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getFullScreenCodeId())
                .build();
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                Log.i("AdManager", "全屏视频广告，" + i + " : " + s);
                // With playNow false a failed preload posts nothing and leaves fullScreenAd null,
                // so the next showFullScreenAd falls back to loading with playNow true.
                if (playNow) {
                    postAdCloseEvent();
                }
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                if (!playNow) {
                    // A later preload result replaces any ad already cached here.
                    fullScreenAd = ttFullScreenVideoAd;
                } else {
                    // Played at once and never stored, so fullScreenAd is left as it was.
                    ttFullScreenVideoAd.showFullScreenVideoAd(activity);
                    ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            Log.d("AdManager", "Callback --> FullVideoAd show");
                        }

                        @Override
                        public void onAdVideoBarClick() {
                            Log.d("AdManager", "Callback --> FullVideoAd bar click");
                        }

                        @Override
                        public void onAdClose() {
                            Log.d("AdManager", "Callback --> FullVideoAd close");
                            // Posts first so the waiting screen resumes, then preloads the next ad
                            // into fullScreenAd for the following showFullScreenAd.
                            postAdCloseEvent();
                            loadFullScreenAd(false);

                        }

                        @Override
                        public void onVideoComplete() {
                            Log.d("AdManager", "Callback --> FullVideoAd complete");
                        }

                        @Override
                        public void onSkippedVideo() {
                            Log.d("AdManager", "Callback --> FullVideoAd skipped");
                        }
                    });

                }

            }
        });
    }

    /**
     * Asks for three banner ads but uses only the first; its view reaches container only after the
     * SDK reports a successful render.
     */
    public void showBannerAd(final ViewGroup container){
        // When ads are disabled or blocked nothing is requested and the container keeps its
        // current views.
        if (AdConfig.enabled && !AdConfig.adBlocked) {
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(AdConfig.getBannerCodeId())
                    .setSupportDeepLink(true)
                    .setAdCount(3)
                    .setExpressViewAcceptedSize(1080,60)
                    .build();
            adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int i, String s) {
                    // A failed load is only logged; container is left unchanged and no event is
                    // posted.
                    Log.d("DML", "showBannerBottom code==" + i + ", message = " + s);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                    // An empty list or a null first entry ends here with nothing rendered.
                    if (list.isEmpty() || list.get(0) == null) return;
                    TTNativeExpressAd ad = list.get(0);
                    // 15 * 1000 gives 15000 ms for the slide interval.
                    ad.setSlideIntervalTime(15 * 1000);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int i) {
                        }

                        @Override
                        public void onAdShow(View view, int i) {
                        }

                        @Override
                        public void onRenderSuccess(View view, float v, float v1) {
                            if ( container != null) {
                                // Clearing before adding leaves exactly this banner view in the
                                // container.
                                container.removeAllViews();
                                container.addView(view);
                            }
                        }

                        @Override
                        public void onRenderFail(View view, String s, int i) {
                        }
                    });
                    //******** 使用自定义 Dialog 示例 ********
                    DislikeInfo dislikeInfo = ad.getDislikeInfo();
                    // The custom dislike dialog is built only when the ad offers at least one
                    // filter word.
                    if (dislikeInfo != null) {
                        List<FilterWord> filterWords = dislikeInfo.getFilterWords();
                        if (filterWords != null && !filterWords.isEmpty()) {
                            // Uses the activity held at the moment the banner load returns.
                            DislikeDialog dislikeDialog = new DislikeDialog(activity, dislikeInfo);
                            dislikeDialog.setDislikeListener(new DislikeDialog.DislikeListener() {
                                @Override
                                public void onFilterWordSelected(FilterWord filterWord) {
                                    // Choosing any reason removes the banner from container.
                                    container.removeAllViews();
                                }
                            });
                            dislikeDialog.setDislikeCallback(new DislikeDialog.DislikeCallback() {
                            });
                            ad.setDislikeDialog(dislikeDialog);
                        }
                    }
                    // Rendering starts only after the listeners and dislike dialog are attached,
                    // so onRenderSuccess is caught.
                    ad.render();
                }
            });
        }

    }

    /**
     * Plays the cached ad if one is ready, else loads one and plays it at once; either way
     * AdCloseEvent is posted when the ad closes, and the load path also posts it when the load
     * fails.
     */
    public void showFullScreenAd() {
        if (fullScreenAd == null) {
            loadFullScreenAd(true);
        } else {
            fullScreenAd.showFullScreenVideoAd(activity);
            fullScreenAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d("AdManager", "Callback --> FullVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d("AdManager", "Callback --> FullVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d("AdManager", "Callback --> FullVideoAd close");
                    // Clearing the cache before preloading makes each cached ad play once and lets
                    // loadFullScreenAd(false) store the next.
                    fullScreenAd = null;
                    postAdCloseEvent();
                    loadFullScreenAd(false);

                }

                @Override
                public void onVideoComplete() {
                    Log.d("AdManager", "Callback --> FullVideoAd complete");
                }

                @Override
                public void onSkippedVideo() {
                    Log.d("AdManager", "Callback --> FullVideoAd skipped");
                }
            });

        }
    }

    /**
     * Trace with enabled true: adBlocked false shows the prompt dialog; adBlocked true and
     * needCheckVip false posts AdCloseEvent; adBlocked true and needCheckVip true sends a
     * logged-out user to RegisterActivity and a logged-in one to VipActivity, and neither of those
     * two paths posts AdCloseEvent here. With enabled false it posts AdCloseEvent at once.
     */
    public void checkAndShowAd(boolean needCheckVip, boolean canSkipAd) {

        if (AdConfig.enabled && !AdConfig.adBlocked) {
            AdPromptDialog
                    .show(activity, new AdPromptListener() {
                        @Override
                        public void onSkip() {
                            // Skipping counts as the ad ending, so the caller resumes just as
                            // after a watched ad.
                            postAdCloseEvent();
                        }

                        @Override
                        public void onWatchAd() {
                            // showFullScreenAd posts AdCloseEvent itself on close or on a failed
                            // immediate load.
                            showFullScreenAd();
                        }
                    }, canSkipAd);
            return;
        } else {
            // Reached only with ads disabled or blocked; the !AdConfig.enabled test makes a
            // disabled switch end the flow at once, whatever needCheckVip is.
            if (!needCheckVip || !AdConfig.enabled) {
                postAdCloseEvent();
                return;
            }
            // 未登录先去注册，已登录则打开会员页
            UserManager userManager = UserManager.getInstance();
            if (!userManager.isLogin()) {
                RegisterActivity.launch(activity, true);
                return;
            }
            activity.startActivity(new Intent(activity, VipActivity.class));
        }
    }
}
