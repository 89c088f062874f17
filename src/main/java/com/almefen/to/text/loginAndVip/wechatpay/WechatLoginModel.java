package com.almefen.to.text.loginAndVip.wechatpay;

/** WeChat oauth2/access_token answer (Gson). */
public class WechatLoginModel {
    public String access_token;
    public String openid;
}
