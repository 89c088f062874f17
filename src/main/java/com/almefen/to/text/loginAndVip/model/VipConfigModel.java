package com.almefen.to.text.loginAndVip.model;

import java.util.List;

/** VIP price list answer: code (200 = ok) and the goods. */
public class VipConfigModel {
    private int code;
    private List<VipGoodsModel> obj;

    public int getCode() {
        return code;
    }

    public List<VipGoodsModel> getObj() {
        return obj;
    }
}
