package com.almefen.to.text.loginAndVip.wechatpay;

/** One WeChat Pay order: trade number, fee in fen, description, package, notify URL. */
public class WechatModel {
    final String outTradeNo;
    final String totalFee;
    final String body;
    final String detail;
    final String notifyUrl;

    public WechatModel(String outTradeNo, String totalFee, String body, String detail, String notifyUrl) {
        this.outTradeNo = outTradeNo;
        this.totalFee = totalFee;
        this.body = body;
        this.detail = detail;
        this.notifyUrl = notifyUrl;
    }
}
