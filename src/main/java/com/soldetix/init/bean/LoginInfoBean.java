/*
 * Login result handed to a LoginCallbackListener, carrying the channel's login data as JSON text.
 */
package com.soldetix.init.bean;

import org.json.JSONObject;

/**
 * 渠道登录结果：status 为 0 表示成功，data 为交给服务端校验的登录数据
 */
public class LoginInfoBean {
    private int status;
    private String data = "";
    private String extended = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(JSONObject data) {
        // The JSON is turned into text at once; a null argument throws a NullPointerException
        // here.
        this.data = data.toString();
    }

    public String getExtended() {
        return extended;
    }
}
