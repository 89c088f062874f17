package com.almefen.to.text.user;

/** VIP type codes: "1" month, "2" year, "0" lifelong; mapped from and to plan names. */
public class VipTypeUtils {

    public static String toVipType(String productName) {
        if (productName.contains("月")) {
            return "1";
        }
        if (productName.contains("年")) {
            return "2";
        }
        return "0";
    }

    public static String getVipTypeName(String vipType) {
        if ("1".equals(vipType)) {
            return "月度会员";
        }
        if ("2".equals(vipType)) {
            return "年度会员";
        }
        return "终身会员";
    }
}
