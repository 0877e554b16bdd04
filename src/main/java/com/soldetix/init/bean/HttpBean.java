/*
 * Immutable pair of a result code and text built by HttpHelper.request: 0 carries the server
 * reply, 1 means no network, and 2 means a failed request with its error text.
 */
package com.soldetix.init.bean;

/**
 * 网络请求结果：code 为 0 表示请求成功，returnData 为服务端返回的内容
 */
public class HttpBean {
    private final int code;
    private final String returnData;

    public HttpBean(int code, String returnData) {
        this.code = code;
        this.returnData = returnData;
    }

    public int getCode() {
        return code;
    }

    public String getReturnData() {
        return returnData;
    }
}
