package com.almefen.to.text.loginAndVip.wechatpay;

/** Pay result: code 0 = paid, anything else = not paid, with a message. */
public interface OnRequestListener {
    void onCallback(int code, String msg);
}
