/*
 * Singleton that posts a tag and a message to the server's "log" action through HttpHelper; the
 * listener is called later on the main thread.
 */
package com.soldetix.init.utils;

/**
 * 把SDK的异常日志上报给服务端
 */
public class ApiLogUtils {
    private static final ApiLogUtils instance = new ApiLogUtils();

    public static ApiLogUtils getInstance() {
        return instance;
    }

    public void reportLogToServer(String tag, String message, HttpCallbackListener listener) {
        HttpHelper.getInstance().post("log", HttpHelper.param("tag", tag) + HttpHelper.param("message", message), listener);
    }
}
