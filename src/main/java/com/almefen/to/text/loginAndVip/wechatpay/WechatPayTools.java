/*
 * Builds a WeChat Pay request from the app id, the merchant id and the order's trade number, and
 * sends it to the WeChat app. Failures found here come back at once through the listener as
 * negative codes; a sent request gets no callback from this method.
 */
package com.almefen.to.text.loginAndVip.wechatpay;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** Hands an order to the WeChat app through the open SDK; without the app it answers unpaid. */
public class WechatPayTools {

    public static void wechatPayUnifyOrder(Context context, String appId, String mchId, String key,
                                           WechatModel order, OnRequestListener listener) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            listener.onCallback(-1, "未安装微信，无法支付");
            return;
        }
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = mchId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = String.valueOf(System.nanoTime());
        // Seconds, not milliseconds: 12345678 ms becomes "12345".
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.extData = order.outTradeNo;
        if (!api.sendReq(req)) {
            listener.onCallback(-2, "支付失败，请重试");
        }
    }
}
