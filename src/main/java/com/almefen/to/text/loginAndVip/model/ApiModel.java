package com.almefen.to.text.loginAndVip.model;

/** Account server answer: code (200 = ok), msg and the user. */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
