// Stand-in for Pangle's com.bytedance.sdk.openadsdk.TTAdManager (ad SDK not served).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }

    public TTAdManager setDirectDownloadNetworkType(int... types) {
        return this;
    }

    /** The stand-in serves no ads, so it needs no extra permissions and asks for none. */
    public void requestPermissionIfNecessary(Context context) {
    }
}
