/*
 * Passes the game's login, logout, purchase, back-key and quit calls to an external SDK reached
 * through Api.getInstance(). appCreate must run with the Application. activityCreate registers one
 * HubAction whose callbacks return results, and onDestroy unregisters it. Login results travel
 * through the listener stored by gameLogin, while SDK-side logouts go to GdInit.appLogoutListener,
 * which setAppLogoutListener sets.
 */
package com.soldetix.init.mumu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.KeyEvent;

import com.soldetix.init.GdInit;
import com.soldetix.init.bean.LoginInfoBean;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.utils.LogUtil;
import com.soldetix.init.utils.LoginCallbackListener;
import com.soldetix.init.utils.LogoutCallbackListener;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mumu相关实现
 */
public class Init {

    /**
     * Stored by gameLogin and called from the HubAction when a login succeeds; it is shared static
     * state, so the latest gameLogin caller wins.
     */
    private static LoginCallbackListener mLoginCallbackListener;
    /**
     * Kept so that onDestroy can unregister the same instance that activityCreate registered.
     */
    private static HubAction mHubAction;
    /**
     * Read from the application meta-data key YOFUN_APP_ID and sent with every login result.
     */
    private static String mAppId;

    public static void appCreate(Context gdApp) {

        // The Context is cast to Application, so callers must pass the Application; the attach
        // step runs before MultiDex.install and the create step after it.
        Api.getInstance().applicationAttach((Application)gdApp);
        mAppId = GdInit.getApplicationMataData(gdApp).getString("YOFUN_APP_ID");
        MultiDex.install((Application)gdApp);
        Api.getInstance().applicationCreate((Application)gdApp);
        LogUtil.i("call Init.appCreate method, mumu appId:"+mAppId);
    }

    public static void activityCreate(final Activity activity) {
        LogUtil.i("call Init.activityCreate method");


        mHubAction = new HubAction() {
            @Override
            public void onSplash() {

            }

            @Override
            public void onLogin(int statusCode, String sessionId, UserInfo info) {
                // Only status 0 produces a result; any other status sends nothing to the login
                // listener.
                if (statusCode == 0) {
                    String userId = info.getUid();
                    String token = info.getToken();
                    
                    LoginInfoBean loginInfoBean = new LoginInfoBean();
                    loginInfoBean.setStatus(0);
                    // The listener receives app_id, user_id and token; a JSONException only leaves
                    // the remaining keys out.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("app_id",mAppId);
                        data.put("user_id",userId);
                        data.put("token",token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loginInfoBean.setData(data);
                    mLoginCallbackListener.callback(loginInfoBean);
                }
            }

            @Override
            public void onLogout() {
                // Posted to the activity's UI thread, and skipped when no logout listener is set.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(GdInit.appLogoutListener!=null){
                            GdInit.appLogoutListener.callback();
                        }
                    }
                });

            }

            @Override
            public void onPay(int statusCode, String msg, PayInfo info) {
                LogUtil.i("mumu sdk pay result, code:"+statusCode+",msg:"+msg);
            }

            @Override
            public void onInit(int statusCode, String msg) {
                LogUtil.i("mumu sdk init success");
            }

            @Override
            public void onQuit(boolean exit) {
                // On a confirmed quit the activity is finished and the process ends; exit false
                // keeps the game running.
                if (exit) {
                    activity.finish();
                    System.exit(0);
                }
            }

        };
        Api.getInstance().register(mHubAction);
        Api.getInstance().setDebugMode(false);

    }

    public static void gameLogin(final Activity activity,LoginCallbackListener loginCallbackListener) {
        LogUtil.i("call Init.gameLogin method");
        mLoginCallbackListener = loginCallbackListener;
        // 执行登录
        Api.getInstance().login(activity);
    }

    public static void gameLogout(final Activity activity,LogoutCallbackListener logoutCallbackListener ) {
        LogUtil.i("call Init.gameLogout method");
        Api.getInstance().logout(activity);
        // The listener fires right after the logout request, without waiting for the SDK's
        // onLogout.
        logoutCallbackListener.callback();
    }


    public static void gamePurchase(Activity activity,PurchaseBean purchaseBean) {
        LogUtil.i("call Init.gamePurchase method");
        String notifyUrl;
        // Unless the configured SDK base equals the fixed default base, the notify address is that
        // base with "checkpay/mumu" appended; otherwise a fixed address is used.
        if(!"https://sdk.example/".equals(GdInit.infoBean.getSdkUrl())){
            notifyUrl = GdInit.infoBean.getSdkUrl()+"checkpay/mumu";
        } else {
            notifyUrl = "https://data.example/checkpay/mumu";
        }
        LogUtil.i("notifyUrl:"+notifyUrl);
        PayInfo info = new PayInfo();
        info.setGameOrderId(purchaseBean.getOrderId());// 游戏自己的订单ID，不能重复
        info.setGoodsId(purchaseBean.getGoodsId());
        info.setGoodsName(purchaseBean.getGoodsName());// 商品名称
        info.setGoodsCount(1);// 商品总数
        // With a count of 1 the three prices are equal; for example, an amount of 6 becomes 600 in
        // each.
        info.setGoodsPrice(purchaseBean.getAmount()*100);// 商品单价，以分为单位
        info.setOrderPrice(purchaseBean.getAmount()*100);// 商品总价
        info.setActualPrice(purchaseBean.getAmount()*100);// 实际支付价格
        info.setCurrency("CNY"); // 支持人民币
        info.setNotifyUrl(notifyUrl);
        // The game's callback value is carried along in the reserved field.
        info.setReserved(purchaseBean.getCallback());
        Api.getInstance().pay(activity, info);
    }


    public static boolean onKeyDown(Activity activity,int keyCode, KeyEvent event) {
        LogUtil.i("call Init.onKeyDown method");

        // Back is consumed and turned into the SDK quit flow, whose answer arrives in onQuit;
        // other keys return false and get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quitTip(activity);
            return true;
        }
        return false;
    }

    public static void setAppLogoutListener(Activity activity,LogoutCallbackListener logoutCallbackListener) {
        LogUtil.i("call Init.setAppLogoutListener method");
        GdInit.appLogoutListener = logoutCallbackListener;
    }
    public static void appLogout(Activity activity) {
        LogUtil.i("call Init.appLogout method");
        // Shares quitTip with the back key, so this path also ends in onQuit.
        quitTip(activity);
    }

    private static void quitTip(Activity activity) {
        LogUtil.i("call Init.quitTip method");
        Api.getInstance().quit(activity);
    }


    public static void onDestroy(Activity activity) {
        LogUtil.i("call Init.onDestroy method");
        if(mHubAction!=null){
            Api.getInstance().unregister(mHubAction);
        }
    }
}
