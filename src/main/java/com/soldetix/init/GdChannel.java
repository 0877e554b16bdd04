/*
 * Static bridge between the SDK and the mumu channel's Init class. Lifecycle events, login, logout
 * and purchase calls are forwarded to Init unchanged. The other methods answer locally: there is
 * no extra order info and no extension method, and the anti-addiction check is answered from the
 * stored account.
 */
package com.soldetix.init;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.mumu.Init;
import com.soldetix.init.utils.CallbackListener;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.LoginCallbackListener;
import com.soldetix.init.utils.LogoutCallbackListener;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * SDK与渠道（mumu）之间的桥接
 */
public class GdChannel {

    public static void appCreate(Context context) {
        Init.appCreate(context);
    }

    public static void activityCreate(Activity activity) {
        Init.activityCreate(activity);
    }

    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return Init.onKeyDown(activity, keyCode, event);
    }

    public static void onDestroy(Activity activity) {
        Init.onDestroy(activity);
    }

    public static void setAppLogoutListener(Activity activity, LogoutCallbackListener logoutCallbackListener) {
        Init.setAppLogoutListener(activity, logoutCallbackListener);
    }

    public static void gameLogin(Activity activity, LoginCallbackListener loginCallbackListener) {
        Init.gameLogin(activity, loginCallbackListener);
    }

    public static void gameLogout(Activity activity, LogoutCallbackListener logoutCallbackListener) {
        Init.gameLogout(activity, logoutCallbackListener);
    }

    public static void gamePurchase(Activity activity, PurchaseBean purchaseBean) {
        Init.gamePurchase(activity, purchaseBean);
    }

    public static void appLogout(Activity activity) {
        Init.appLogout(activity);
    }

    /** 渠道没有额外的下单信息 */
    public static JSONObject getPurchaseExtInfo(PurchaseBean purchaseBean) {
        // Always null, so the order request carries no channel-specific fields and callers must
        // accept a null result.
        return null;
    }

    /** 渠道没有防沉迷界面，回调账号当前的防沉迷状态 */
    public static void gameShowFcm(Activity activity, FcmCallbackListener fcmCallbackListener) {
        // Reports the fcm value from GdInit.userInfoBean at once, on the calling thread; if that
        // bean is not set yet, this line throws a NullPointerException.
        fcmCallbackListener.callback(GdInit.userInfoBean.getFcm());
    }

    public static boolean isSupport(String methodName) {
        // Answers false for every name, which matches callExtendMethod always failing.
        return false;
    }

    public static void callExtendMethod(Activity activity, String methodName, HashMap<String, String> params, CallbackListener callbackListener) {
        // Fails synchronously through onFaild with the requested name in the message; onSuccess
        // and onCannel are never called.
        callbackListener.onFaild("渠道不支持该方法：" + methodName);
    }

    // 以下调用渠道无需处理
    public static void onLoginSucc(Activity activity) {
    }

    public static void gameLog(Activity activity, ReportingLogBean reportingLogBean) {
    }

    public static void onPurchase(Activity activity, int level) {
    }

    public static void openCommunity(Activity activity) {
    }
}
