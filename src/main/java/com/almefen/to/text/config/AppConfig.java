package com.almefen.to.text.config;

/** App-wide settings. */
public final class AppConfig {
    /** Customer service QQ shown on 关于我们 and the purchase notice: set the real number here. */
    public static final String CUSTOMER_SERVICE_QQ = "000000000";
}
