package com.almefen.to.text.loginAndVip.wechatpay;

/** WeChat sns/userinfo answer (Gson); errcode is set only on failure. */
public class WechatUserInfo {
    public String errcode;
    public String openid;
    public String nickname;
}
