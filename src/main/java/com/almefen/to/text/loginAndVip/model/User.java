/*
 * Plain data object filled and written by Gson field by field, so the field names are the JSON
 * keys and renaming one breaks reading both saved and received data.
 */
package com.almefen.to.text.loginAndVip.model;

/** The signed-in account as the server sends it and UserManager stores it (Gson). */
public class User {
    private String username;
    private String password;
    private String nickName;
    private String loginType;
    /**
     * UserManager.isVip treats exactly 1 as VIP; any other value, including the default 0, is not.
     */
    private int isVip;
    private String vipType;
    /**
     * Kept as text just as it arrives; nothing here parses it.
     */
    private String vipDay;
    private String orderNo;
    private boolean openVipFaild;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickName() {
        return nickName;
    }

    public String getLoginType() {
        return loginType;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public String getVipType() {
        return vipType;
    }

    public void setVipType(String vipType) {
        this.vipType = vipType;
    }

    public String getVipDay() {
        return vipDay;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setOpenVipFaild(boolean openVipFaild) {
        this.openVipFaild = openVipFaild;
    }
}
