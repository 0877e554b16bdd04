/*
 * Sends every SDK server request as a form POST on a new background thread. The result goes either
 * to a listener on the main thread or as a Message to a given Handler. Both routes share request,
 * which checks connectivity first and then posts the common data from GdInit.infoBean followed by
 * the caller's params to the base URL plus action. request turns every outcome into an HttpBean
 * with code 0, 1 or 2. A Set-Cookie in a response replaces the stored cookie, so later requests
 * send it back.
 */
package com.soldetix.init.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.soldetix.init.GdApplication;
import com.soldetix.init.GdInit;
import com.soldetix.init.bean.HttpBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * SDK服务端请求：在子线程 POST 到 infoBean.getSdkUrl() + action，请求体为公共参数加上 params
 */
public class HttpHelper {
    private static final HttpHelper instance = new HttpHelper();

    public static HttpHelper getInstance() {
        return instance;
    }

    /** 一个请求参数 "&name=value"，value 经过 URL 编码 */
    public static String param(String name, Object value) {
        try {
            // Null becomes an empty value; for example, name "level" with value "a b" gives
            // "&level=a+b", since URLEncoder turns spaces into '+'.
            return "&" + name + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached; it is rethrown
            // unchecked so that param needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 结果以 HttpBean 在主线程回调：code 0 成功，1 无网络，2 请求失败
     */
    public void post(final String action, final String params, final HttpCallbackListener listener) {
        // The handler is created on the calling thread but bound to the main Looper, so the
        // callback always runs on the main thread, whichever thread calls post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpBean httpBean = request(action, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed; the request still runs and its result is
                        // dropped.
                        if (listener != null) {
                            listener.callback(httpBean);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 结果发给 handler：what 0 带返回内容，1 无网络，2 请求失败
     */
    public void post(final Handler handler, final String action, final String params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpBean httpBean = request(action, params);
                // The HttpBean code becomes Message.what and the reply or error text becomes obj.
                // sendMessage is called on the worker thread, and the handler receives the message
                // on its own Looper.
                handler.sendMessage(Message.obtain(handler, httpBean.getCode(), httpBean.getReturnData()));
            }
        }).start();
    }

    private HttpBean request(String action, String params) {
        // With no active connection, the request is skipped entirely and code 1 is returned
        // without touching the network.
        if (IntenetUtil.getNetworkState(GdApplication.application) == 0) {
            return new HttpBean(1, "no network");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(GdInit.infoBean.getSdkUrl() + action).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", GdInit.infoBean.getAgent());
            // The Cookie header is sent only once a cookie has been stored, either from an earlier
            // response or through setCookieStr.
            if (!"".equals(GdInit.infoBean.getCookieStr())) {
                conn.setRequestProperty("Cookie", GdInit.infoBean.getCookieStr());
            }
            OutputStream os = conn.getOutputStream();
            // Common post data comes first and the params follow; for example "a=1" plus "&b=2"
            // gives the body "a=1&b=2".
            os.write((GdInit.infoBean.getPostData() + params).getBytes("UTF-8"));
            os.close();
            // Any status other than 200, including other 2xx codes, gives code 2 with text such as
            // "HTTP 500", and the body is not read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new HttpBean(2, "HTTP " + conn.getResponseCode());
            }
            String cookie = conn.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // The received value replaces the previous cookie both in memory and in the
                // "gdsdk" preferences under the key my_cookie_data.
                GdInit.infoBean.setCookieStr(cookie);
                GdInit.sharedPreferences.edit().putString("my_cookie_data", cookie).apply();
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The body is read in 1024-byte chunks until end of stream and decoded as UTF-8 in one
            // piece, so multi-byte characters split across chunks stay intact.
            while ((len = is.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            is.close();
            conn.disconnect();
            String response = body.toString("UTF-8");
            LogUtil.i("http " + action + " response:" + response);
            return new HttpBean(0, response);
        } catch (Exception e) {
            LogUtil.e("http " + action + " failed:" + e);
            return new HttpBean(2, String.valueOf(e.getMessage()));
        }
    }
}
