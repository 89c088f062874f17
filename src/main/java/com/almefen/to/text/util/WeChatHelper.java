/*
 * Holds one open-SDK handle registered with the app id; init must run before getInstance, which
 * returns null until then, and a later init replaces the handle.
 */
package com.almefen.to.text.util;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat sign-in through the open SDK; without the WeChat app the callback reports an error. */
public class WeChatHelper {
    private static WeChatHelper instance;
    private final IWXAPI api;

    public interface WeChatCallback {
        void onSuccess(String code);

        void onCancel();

        void onError();
    }

    private WeChatHelper(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        api.registerApp(appId);
    }

    public static void init(Context context, String appId) {
        instance = new WeChatHelper(context, appId);
    }

    public static WeChatHelper getInstance() {
        return instance;
    }

    /**
     * Reports only failures directly: onError when WeChat is missing or when sendReq returns
     * false.
     */
    public void login(WeChatCallback callback) {
        if (!api.isWXAppInstalled()) {
            callback.onError();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for profile access, not only the openid.
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        if (!api.sendReq(req)) {
            callback.onError();
        }
    }
}
