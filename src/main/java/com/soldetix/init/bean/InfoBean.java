/*
 * Mutable holder of device and request details that HttpHelper reads on every call: the base URL,
 * the User-Agent, the common post body and the cookie. HttpHelper also replaces the cookie from
 * responses. Strings start empty rather than null, so the request code can concatenate and compare
 * them directly; orientation and metrics are left for other code to fill.
 */
package com.soldetix.init.bean;

import android.util.DisplayMetrics;

/**
 * 设备与请求的基础信息
 */
public class InfoBean {
    private String imeiId = "";
    private String androidId = "";
    private String agent = "";
    /**
     * Common form parameters placed first in every request body; HttpHelper appends the request's
     * own params, each starting with '&', directly after this value.
     */
    private String postData = "";
    /**
     * While this is empty, no Cookie header is sent.
     */
    private String cookieStr = "";
    private String sdkUrl = "https://sdk.example/";
    private int ori;
    // 负数表示运营商未知，getPhoneType 会重新读取
    private int phoneType = -1;
    private DisplayMetrics metrics;

    public String getImeiId() {
        return imeiId;
    }

    public void setImeiId(String imeiId) {
        this.imeiId = imeiId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getCookieStr() {
        return cookieStr;
    }

    public void setCookieStr(String cookieStr) {
        this.cookieStr = cookieStr;
    }

    public String getSdkUrl() {
        return sdkUrl;
    }

    public void setSdkUrl(String sdkUrl) {
        this.sdkUrl = sdkUrl;
    }

    public int getOri() {
        return ori;
    }

    public void setOri(int ori) {
        this.ori = ori;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public DisplayMetrics getMetrics() {
        return metrics;
    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }
}
