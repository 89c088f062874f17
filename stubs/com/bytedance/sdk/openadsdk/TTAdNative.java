// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdNative (ad SDK not served): every load is filled, on the main looper,
// with an ad that carries no real content, unless a test sets noFill. A banner's dislike info offers two fixed reasons, as the server's list would.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TTAdNative {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set by tests: the network has no ad, so full-screen loads report an error and banner loads an empty list. */
    public static boolean noFill;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        mainHandler.post(() -> {
            if (noFill) {
                listener.onError(20001, "no fill");
                return;
            }
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            listener.onFullScreenVideoCached();
        });
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        mainHandler.post(() -> listener.onNativeExpressAdLoad(noFill ? Collections.emptyList() : Collections.singletonList(new TTNativeExpressAd(context, adSlot.expressViewHeight,
                new DislikeInfo(Arrays.asList(new FilterWord("不感兴趣"), new FilterWord("重复出现")))))));
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }
}
