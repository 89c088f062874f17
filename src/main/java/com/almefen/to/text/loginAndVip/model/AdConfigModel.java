package com.almefen.to.text.loginAndVip.model;

/** Account server answer that carries only a result code (200 = ok). */
public class AdConfigModel {
    private int code;

    public int getCode() {
        return code;
    }
}
