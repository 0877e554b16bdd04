/*
 * SDK account record filled in through setters. uid and gid are stored as ints but returned as
 * decimal strings, so an unset id reads as "0" rather than null, while token and uname start
 * empty. GdChannel.gameShowFcm reads fcm from the instance held in GdInit.userInfoBean.
 */
package com.soldetix.init.bean;

import org.json.JSONObject;

/**
 * SDK账号信息：status 为 0 表示登录成功
 */
public class UserInfoBean {
    private int uid;
    private int gid;
    private String token = "";
    private String uname = "";
    private int status;
    private int fcm;
    private int time;
    private int regTime;
    private int failTime;
    private JSONObject jsonObject;

    public String getUid() {
        // String.valueOf on an int, so 12345 becomes "12345" and the result is never null.
        return String.valueOf(uid);
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getGid() {
        return String.valueOf(gid);
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFcm() {
        return fcm;
    }

    public void setFcm(int fcm) {
        this.fcm = fcm;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getRegTime() {
        return regTime;
    }

    public void setRegTime(int regTime) {
        this.regTime = regTime;
    }

    public void setFailTime(int failTime) {
        this.failTime = failTime;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
