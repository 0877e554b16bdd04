/*
 * Static entry point for a game SDK; all state lives in static fields. initSdk first has initData
 * collect device and app details into the shared infoBean and build its post string, then posts
 * "init" through HttpHelper, and a GdHandler turns the reply into CallbackListener calls.
 * gameLogin hands login to GdChannel, then checkLogin checks the channel's login data with the
 * server, fills userInfoBean and reports it through userCallbackListener. gamePurchase signs and
 * posts an order, then either passes it to GdChannel or opens a web payment dialog.
 * sharedPreferences must be set before initData runs, and fragmentManager plus infoBean's metrics
 * and orientation must be set before the dialog helpers or dip2px are used.
 */
package com.soldetix.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.soldetix.init.bean.HttpBean;
import com.soldetix.init.bean.InfoBean;
import com.soldetix.init.bean.LoginInfoBean;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.bean.UserInfoBean;
import com.soldetix.init.fragment.WebViewDailogFragment;
import com.soldetix.init.utils.ApiLogUtils;
import com.soldetix.init.utils.CallbackListener;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.HttpCallbackListener;
import com.soldetix.init.utils.HttpHelper;
import com.soldetix.init.utils.IntenetUtil;
import com.soldetix.init.utils.LogUtil;
import com.soldetix.init.utils.LoginCallbackListener;
import com.soldetix.init.utils.LogoutCallbackListener;
import com.soldetix.init.utils.UserCallbackListener;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GdInit {
    /**
     * Init handler kept between initSdk calls. It is rebuilt only when a different listener
     * arrives, and onDestory clears its queued messages.
     */
    private static Handler gdHandler;
    /**
     * Listener that gdHandler was built for. initSdk compares it by identity to decide whether to
     * build a new handler.
     */
    private static CallbackListener gdHandlerListener;
    /**
     * Dereferenced with no null check by every dialog helper, closePayView and
     * checkFragmentsFromTag, so it must be assigned before any of them runs.
     */
    public static FragmentManager fragmentManager;
    public static LogoutCallbackListener appLogoutListener;
    public static UserCallbackListener userCallbackListener;
    public static String oaid;
    public static String oaidVer;
    public static int channelId;
    public static int gameId;
    public static int topGameId;
    public static String channelName;
    public static String channelVer;
    /**
     * While true, initSdk sends first=1. It is cleared and saved under the "isFrist" preference
     * key once an init reply succeeds.
     */
    public static boolean isFrist;
    /**
     * Read without a null check by initData and the id helpers, so it must be assigned before the
     * first initSdk or checkLogin.
     */
    public static SharedPreferences sharedPreferences;
    public static String mainActivity = "";
    public static String mainRun = "release";
    /**
     * When false, initImei skips the telephony lookup and sets the device id to empty.
     */
    public static boolean sdkPhonePermission = true;

    public static InfoBean infoBean = new InfoBean();
    public static String[] addPermissionList = new String[]{};
    /**
     * Replaced by a new bean on every checkLogin reply. gamePurchase and gameLog read uid, uname
     * and reg_time from whatever it holds at call time.
     */
    public static UserInfoBean userInfoBean = new UserInfoBean();
    public static boolean isPrivacy = true;
    public static String privacyUseragreement = "https://sdk.example/useragreement.html";
    public static String privacyPrivacypolicy = "https://sdk.example/privacypolicy.html";
    public static String antiAddictionNotice = "https://notice.example/anti_addiction_notice_sshx.html";

    public static String showPrivacyList = "存储权限：实现账号、图片的缓存和使用，图片的保存和分享；@@@@设备信息：读取设备唯一标识用于保护账号安全和福利发放；";
    /**
     * When non-empty, showPrivacyPrivacypolicy sends it as the i query parameter of the policy
     * page.
     */
    public static String thirdSdkList = "";

    /**
     * Written into the user agent string as sdkVersion.
     */
    public static final String version = "2.2.1";
    public static boolean isWriteLogToFile = false;
    /**
     * Reason for the most recent failed login check. It becomes the message of the dialog shown
     * once retries are used up.
     */
    private static String loginErrorMsg = "";
    /**
     * Blocks a second order while one is in flight. It is set just before the order post and
     * cleared as the first step of that post's callback, whatever the outcome.
     */
    private static boolean isPaying = false;

    /**
     * 初始化SDK
     *
     * @param context 活动上下文
     * @param initCalkbackListener 回调数据接口
     */
    public static void initSdk(final Activity context, final CallbackListener initCalkbackListener) {
        // initData runs first so that infoBean's device fields and post string are current before
        // the init request is built.
        initData(context);
        String params = "";

        // first=1 is sent on every attempt until one reply succeeds, including retries made from
        // the failure dialogs.
        if (isFrist) {
            params += "&first=1";
        }

        // The retry buttons pass the same listener back in, so a retry reuses the existing
        // handler. A new listener gets a new handler bound to the current activity.
        if (gdHandler == null || gdHandlerListener != initCalkbackListener) {
            gdHandlerListener = initCalkbackListener;
            // GdHandler uses Handler's no-argument constructor, so initSdk must be called on a
            // thread that has a Looper, normally the UI thread.
            gdHandler = new GdHandler(context, new CallbackListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject result = new JSONObject(data);
                        // A missing code counts as 0 and goes to the failure branch. Only 1 counts
                        // as success.
                        int code = result.optInt("code", 0);
                        if (code == 1) {
                            // On the first successful reply, the server's did becomes the device
                            // id. It is saved with the flag and the post string is rebuilt, so
                            // later requests carry it.
                            if (isFrist) {
                                JSONObject jsonObject = result.getJSONObject("result");
                                String imeId = jsonObject.optString("did", "");
                                sharedPreferences.edit().putBoolean("isFrist", false).putString("my_imei_data", imeId).apply();
                                isFrist = false;

                                infoBean.setImeiId(imeId);
                                // The post string already holds the old device id, so it is
                                // rebuilt after the new id is set.
                                initPostData(context);
                            }
                            initCalkbackListener.onSuccess(data);
                        } else {
                            initCalkbackListener.onFaild("初始化失败!" + code);
                        }
                    } catch (Exception e) {
                        // A malformed reply both tells the caller and, if the activity is still
                        // alive, shows a dialog that cannot be dismissed except by retrying.
                        e.printStackTrace();
                        initCalkbackListener.onFaild("解析初始化数据异常");
                        if (context != null && !context.isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("初始化失败");
                            builder.setMessage("解析初始化数据异常，请重试!");
                            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initSdk(context, initCalkbackListener);
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                }

                @Override
                public void onFaild(String e) {
                    // On transport failure only the retry dialog appears. The caller's listener is
                    // not called here, so it hears nothing until a later attempt ends.
                    if (context != null && !context.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("初始化失败");
                        builder.setMessage("网络异常，请检查网络后重试!");
                        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initSdk(context, initCalkbackListener);
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                }

                @Override
                public void onCannel() {

                }
            });
        }
        // The reply comes back as a Message whose what field handleMessage maps to onSuccess or
        // onFaild.
        HttpHelper.getInstance().post(gdHandler, "init", params);
    }

    /**
     * 设置App登出监听
     * @param activity 活动上下文
     * @param appLogoutListener 返回确定登出动作接口
     */
    public static void setAppLogoutListener(Activity activity, LogoutCallbackListener appLogoutListener) {
        // Kept here as well because loginCallback calls it when no user listener was registered.
        GdInit.appLogoutListener = appLogoutListener;
        GdChannel.setAppLogoutListener(activity, appLogoutListener);
    }

    /**
     * 游戏登录
     *
     * @param activity 活动上下文
     * @param userCallbackListener 回调数据接口
     */
    public static void gameLogin(final Activity activity, final UserCallbackListener userCallbackListener) {
        LogUtil.i("cp call GdInit.gameLogin method");
        GdInit.userCallbackListener = userCallbackListener;
        // Channel status 0 means the channel login succeeded and must still be checked by the
        // server. Any other status reports status 1 in the current userInfoBean without a server
        // call.
        GdChannel.gameLogin(activity, new LoginCallbackListener() {
            @Override
            public void callback(final LoginInfoBean loginInfoBean) {
                if (loginInfoBean.getStatus() == 0) {
                    // Moved to the UI thread because checkLogin builds GdHandler and AlertDialog,
                    // and both need a Looper thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Attempt counting starts at 1. checkLogin allows three requests
                            // before showing the failure dialog.
                            checkLogin(activity, loginInfoBean.getData(), loginInfoBean.getExtended(), 1);
                        }
                    });
                } else {
                    userInfoBean.setStatus(1);
                    GdInit.userCallbackListener.callback(userInfoBean);
                }
            }
        });

        // 全屏沉浸式显示，隐藏状态栏和导航栏
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("setStatusBarTranslucent");
                setStatusBarTranslucent(activity.getWindow());
            }
        });
    }

    /**
     * 检查登录
     *
     * @param activity 活动上下文
     * @param data 登录数据
     * @param extended 登录扩展字段
     * @param retryTime 重试次数
     */
    private static void checkLogin(final Activity activity, final String data, final String extended, final int retryTime) {
        // retryTime counts attempts. Calls 1, 2 and 3 send a request, and each failure calls again
        // with one more. The fourth call shows loginErrorMsg in a blocking dialog, and its button
        // starts over at 1.
        if (retryTime > 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("登录失败!!");
            builder.setMessage(loginErrorMsg);
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkLogin(activity, data, extended, 1);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
            return;
        }

        // data goes in as is. extended is appended right after it, so it must carry its own
        // leading ampersand.
        String params = "&data=" + data;
        if (!TextUtils.isEmpty(extended)) {
            params += extended;
        }

        // An empty post string means initData has not run yet in this process, so the device
        // fields are collected before the request.
        if (infoBean != null && infoBean.getPostData().equals("")) {
            initData(activity);
        }
        // Each attempt gets its own handler tied to this activity, and onDestory does not clear
        // it.
        HttpHelper.getInstance().post(new GdHandler(activity, new CallbackListener() {
            @Override
            public void onCannel() {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resultObject = new JSONObject(response);
                    // getInt throws when code is missing, and the catch below turns that into a
                    // retry.
                    int code = resultObject.getInt("code");
                    // The bean is replaced before the code is checked, so a rejected attempt
                    // leaves an empty userInfoBean until a later attempt succeeds.
                    userInfoBean = new UserInfoBean();
                    if (code == 1) {
                        JSONObject jsonObject = resultObject.getJSONObject("result");
                        userInfoBean.setUid(jsonObject.optInt("uid",0));
                        userInfoBean.setFailTime(jsonObject.optInt("fail_time", 0));
                        userInfoBean.setFcm(jsonObject.optInt("fcm",0));
                        userInfoBean.setUname(jsonObject.optString("uname",""));
                        userInfoBean.setGid(jsonObject.optInt("gid"));
                        userInfoBean.setTime(jsonObject.optInt("time"));
                        userInfoBean.setToken(jsonObject.optString("token",""));
                        userInfoBean.setRegTime(jsonObject.optInt("reg_time"));
                        userInfoBean.setStatus(0);
                        // jsonData is read from the top level of the reply, not from result. It
                        // may be null when absent.
                        JSONObject jsonData = resultObject.optJSONObject("jsonData");
                        userInfoBean.setJsonObject(jsonData);
                        loginCallback(activity);
                    } else {
                        loginErrorMsg = "系统繁忙，请稍后再试!!"+code;
                        checkLogin(activity, data, extended, retryTime + 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginErrorMsg = "登录数据解析异常!!";
                    checkLogin(activity, data, extended, retryTime + 1);
                    // Besides retrying, parse failures are reported through ApiLogUtils under the
                    // key channelName plus ".login.failed".
                    ApiLogUtils.getInstance().reportLogToServer(GdInit.channelName+".login.failed",e.getMessage(),null);
                }
            }

            @Override
            public void onFaild(String e) {
                loginErrorMsg = "网络异常，请检查网络后重试!!";
                checkLogin(activity, data, extended, retryTime + 1);
            }
        }), "checklogin", params);
    }

    /**
     * 登录回调
     *
     * @param activity 上下文
     */
    private static void loginCallback(Activity activity) {
        // With a registered listener the user is delivered and the channel is told. Without one
        // the user sees a toast and the app's logout listener is asked to return to its login
        // screen.
        if (userCallbackListener != null) {
            userCallbackListener.callback(userInfoBean);
            GdChannel.onLoginSucc(activity);
        } else {
            Toast.makeText(activity, "请登录后才能开始游戏!", Toast.LENGTH_SHORT).show();
            // 以处理登录错误逻辑，返回App登录界面
            if (appLogoutListener != null) {
                appLogoutListener.callback();
            }
        }
    }

    /**
     * 渠道登出
     *
     * @param activity 上下文
     */
    public static void gameLogout(Activity activity, LogoutCallbackListener logoutCallbackListener) {
        GdChannel.gameLogout(activity, logoutCallbackListener);
    }

    /**
     * SDK账号登出
     *
     * @param activity 上下文
     */
    public static void gdLogout(final Activity activity) {
        // Code 0 means the logout request got a reply. Any other code shows the failure toast.
        HttpHelper.getInstance().post("logout", "", new HttpCallbackListener() {
            @Override
            public void callback(HttpBean httpBean) {
                if (httpBean.getCode() == 0)
                    Toast.makeText(activity, "退出成功！", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "退出失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 下单
     *
     * @param activity 上下文
     * @param purchaseBean 购物数据
     */
    public static void gamePurchase(final Activity activity, final PurchaseBean purchaseBean) {
        // A purchase made while an order is pending is dropped with no callback or message.
        if (isPaying)
            return;

        // purchaseBean's string form opens the query, and the current user's uid, uname and
        // reg_time are appended after it.
        String params = purchaseBean.toString() + "&uid=" + userInfoBean.getUid() + "&uname=" + userInfoBean.getUname() +
                "&reg_time=" + userInfoBean.getRegTime();
        JSONObject extInfo = GdChannel.getPurchaseExtInfo(purchaseBean);
        LogUtil.i("call GdInit.gamePurchase method, purchaseBean:" + purchaseBean.toString() + ", extInfo:" + extInfo);
        // Channel-specific extra data is sent as raw JSON text in extInfo only when the channel
        // supplies some.
        if (extInfo != null) {
            params += "&extInfo=" + extInfo.toString();
        }
        Date date = new Date();
        String time = date.getTime() + "";
        // The signature is the lowercase hex MD5 of gameId, a dash, the millisecond time and a
        // fixed suffix. For example, gameId 12 and time 1000 hash "12-1000" followed by the
        // suffix. The same time is sent so that it can be checked.
        String sign = md5(gameId + "-" + time + "SIGN_SALT_PLACEHOLDER");
        params += "&sign=" + sign + "&time=" + time;

        // 标记正在支付
        isPaying = true;
        HttpHelper.getInstance().post("order", params, new HttpCallbackListener() {
            @Override
            public void callback(HttpBean httpBean) {
                isPaying = false;
                // HttpBean code 0 means the request got a reply. The order outcome comes from the
                // code inside the reply.
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject result = new JSONObject(httpBean.getReturnData());
                        int code = result.getInt("code");
                        // result is read before code is checked, so a reply without it goes to the
                        // parse-error toast whatever its code is.
                        JSONObject jsonObject = result.getJSONObject("result");
                        // Code 1 hands the filled order to the channel and code 2 opens the web
                        // payment dialog. Any other code does nothing visible.
                        if (code == 1) {
                            purchaseBean.setCallback(jsonObject.getString("callback"));
                            purchaseBean.setOrderId(jsonObject.getString("order_id"));
                            if (jsonObject.has("ext"))
                                purchaseBean.setExt(jsonObject.getString("ext"));
                            GdChannel.gamePurchase(activity, purchaseBean);
                        } else if (code == 2) {
                            WebViewDailogFragment webViewDailogFragment = new WebViewDailogFragment();
                            // Only one dialog may use this tag, so while any web dialog is open
                            // the payment page is not shown.
                            if (checkFragmentsFromTag("gdsdk_webview_fragment")) {
                                Bundle bundle = new Bundle();
                                // The query values are joined without URL encoding, so names with
                                // spaces or ampersands reach the page as they are.
                                bundle.putString("webUrl", infoBean.getSdkUrl() + "h5pay.php?amount=" + purchaseBean.getAmount() +
                                                                    "&name=" + purchaseBean.getGoodsName() +
                                                                    "&user=" + purchaseBean.getPlayerName() +
                                                                    "&order_id=" + jsonObject.optString("order_id", ""));
                                bundle.putInt("close_show", 1);
                                bundle.putInt("no_padding", 1);
                                // Pixel sizes come from dip2px, which needs infoBean's metrics to
                                // be set.
                                bundle.putInt("webWidth", dip2px(300));
                                bundle.putInt("webHeight", dip2px(260));
                                webViewDailogFragment.setArguments(bundle);
                                // commitAllowingStateLoss lets the dialog be added even after the
                                // activity has saved its state, which a late network callback can
                                // run into.
                                fragmentManager.beginTransaction().add(webViewDailogFragment, "gdsdk_webview_fragment").commitAllowingStateLoss();
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(activity, "支付数据解析异常!"+e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity, "网络异常，请检查网络后重试!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 展示防沉迷信息
     *
     * @param activity 上下文
     * @param fcmCallbackListener 接口回调
     */
    public static void gameShowFcm(final Activity activity, final FcmCallbackListener fcmCallbackListener) {
        GdChannel.gameShowFcm(activity, new FcmCallbackListener() {
            @Override
            public void callback(int status) {
                // Status 1 is also saved as the user's fcm value before being passed on to the
                // caller.
                if (status == 1) {
                    userInfoBean.setFcm(1);
                }
                fcmCallbackListener.callback(status);
            }
        });
    }

    /**
     * 给服务端上传游戏日志
     *
     * @param activity 上下文
     * @param reportingLogBean 游戏日志数据
     */
    public static void gameLog(Activity activity, final ReportingLogBean reportingLogBean) {
        LogUtil.i("cp call gameLog method, gameLog:" + reportingLogBean.toString());
        // Type 6 is not uploaded to the server but is still passed to the channel below.
        if (reportingLogBean.getType() != 6) {
            String params = reportingLogBean.toString();
            Date date = new Date();
            String time = date.getTime() + "";
            // Signed like an order, but the log type takes the place of gameId: for example type 3
            // and time 1000 hash "3-1000" plus the suffix.
            String sign = md5(reportingLogBean.getType() + "-" + time + "SIGN_SALT_PLACEHOLDER");
            params += "&uid=" + userInfoBean.getUid() + "&sign=" + sign + "&time=" + time;

            // The upload reply is ignored. Failures are not retried or reported.
            HttpHelper.getInstance().post("gamelog", params, new HttpCallbackListener() {
                @Override
                public void callback(HttpBean httpBean) {
                }
            });
        }
        GdChannel.gameLog(activity, reportingLogBean);
    }

    /**
     * 支付成功关闭界面
     *
     * @param activity 上下文
     */
    public static void onPurchase(final Activity activity, int level) {
        // Payment dialogs are closed before the channel hears about the purchase.
        closePayView();
        GdChannel.onPurchase(activity, level);
    }

    /**
     * 支付成功，关闭支付界面
     */
    public static void closePayView() {
        // The privacy, agreement and notice dialogs also use the webview tag, so closing the pay
        // view closes them too. Each fragment found is cast to DialogFragment.
        String[] submitFragments = new String[] {"gdsdk_webview_qrcode_fragment", "gdsdk_webview_fragment"};
        for(int i = 0; i < submitFragments.length; i++) {
            String fragmentTag = submitFragments[i];
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    /**
     * 判断是否初始化过，未初始化则进行初始化
     *
     * @param context 上下文
     */
    public static void checkInit(Activity context) {
        // The isCheckInit meta-data flag defaults to true, so automatic init stays on unless the
        // manifest sets it to false.
        boolean isCheckInit = GdInit.getApplicationMataData(context).getBoolean("isCheckInit", true);
        // The post string is empty only before initData's first run, so this starts init only once
        // per process. The listener ignores every outcome.
        if (infoBean != null && infoBean.getPostData().equals("") && isCheckInit) {
            GdInit.initSdk(context, new CallbackListener() {
                @Override
                public void onSuccess(String data) {
                }

                @Override
                public void onFaild(String e) {
                }

                @Override
                public void onCannel() {
                }
            });
        }
    }

    /**
     * 展示注册协议网页
     */
    public static void showPrivacyUseragreement() {
        WebViewDailogFragment webViewDailogFragment = new WebViewDailogFragment();
        // Dialog height is the screen height less 20dp. Width is 530dp, or 320dp in portrait (ori
        // 2). For example, at density 2 with a 1920px height, the size is 1060 by 1880 px.
        int hh = infoBean.getMetrics().heightPixels;
        int ww = GdInit.dip2px(530);
        // ori为2表示竖屏
        if (infoBean.getOri() == 2) {
            ww = GdInit.dip2px(320);
        }

        if(checkFragmentsFromTag("gdsdk_webview_fragment")) {
            Bundle bundle = new Bundle();
            // The current millisecond time is added so that each opening asks for a different URL.
            bundle.putString("webUrl", privacyUseragreement+"?time="+System.currentTimeMillis());
            bundle.putInt("close_show",1);
            bundle.putInt("no_padding",0);
            bundle.putInt("webWidth", ww);
            bundle.putInt("webHeight", hh-dip2px(20));
            webViewDailogFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(webViewDailogFragment, "gdsdk_webview_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * 展示隐私协议
     */
    public static void showPrivacyPrivacypolicy() {
        WebViewDailogFragment webViewDailogFragment = new WebViewDailogFragment();
        final int hh = infoBean.getMetrics().heightPixels;
        int ww = GdInit.dip2px(530);
        if (infoBean.getOri() == 2) {
            ww = GdInit.dip2px(320);
        }

        if(checkFragmentsFromTag("gdsdk_webview_fragment")) {
            Bundle bundle = new Bundle();
            String url = privacyPrivacypolicy;
            // Third-party list text is sent unencoded ahead of the time parameter.
            if(!"".equals(thirdSdkList)) {
                url += "?i="+thirdSdkList+ "&time=" +System.currentTimeMillis();
            } else {
                url += "?time="+System.currentTimeMillis();
            }
            bundle.putString("webUrl", url);
            bundle.putInt("close_show",1);
            bundle.putInt("no_padding",0);
            bundle.putInt("webWidth", ww);
            bundle.putInt("webHeight", hh-dip2px(20));
            webViewDailogFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(webViewDailogFragment, "gdsdk_webview_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * 展示防沉迷通知
     */
    public static void showAntiAddictionNotice() {
        WebViewDailogFragment webViewDailogFragment = new WebViewDailogFragment();
        // Same sizing as the other document dialogs: full height less 20dp, and 320dp wide in
        // portrait or 530dp otherwise.
        final int hh = infoBean.getMetrics().heightPixels;
        int ww = GdInit.dip2px(530);
        if (infoBean.getOri() == 2) {
            ww = GdInit.dip2px(320);
        }

        if(checkFragmentsFromTag("gdsdk_webview_fragment")) {
            Bundle bundle = new Bundle();
            bundle.putString("webUrl", antiAddictionNotice+"?time="+System.currentTimeMillis());
            bundle.putInt("close_show",1);
            bundle.putInt("no_padding",0);
            bundle.putInt("webWidth",ww);
            bundle.putInt("webHeight", hh-dip2px(20));
            webViewDailogFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(webViewDailogFragment, "gdsdk_webview_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * 显示二维码
     *
     * @param context 上下文
     * @param url 需要生成二维码的链接
     * @param type 二维码的类型
     */
    public static void showQrCode(final Context context, String url, final String type) {
        WebViewDailogFragment webViewDailogFragment = new WebViewDailogFragment();
        LogUtil.e("call GdInit.showQrCode method, url:" + url);
        // The QR dialog has its own tag, so it can open while another web dialog is showing, and
        // closePayView closes it too.
        if(checkFragmentsFromTag("gdsdk_webview_qrcode_fragment")) {
            Bundle bundle = new Bundle();
            // The target url is placed after the fragment marker gourl=, and the type goes in the
            // query.
            bundle.putString("webUrl", "https://sdk.example/sdk/qrcode/index.html?type="+type+"#gourl="+url);
            bundle.putInt("close_show", 1);
            bundle.putInt("no_padding", 1);
            bundle.putInt("isBackgroundColor", 1);
            bundle.putInt("isTimer", 150);
            bundle.putInt("webWidth", dip2px(290));
            bundle.putInt("webHeight", dip2px(320));
            webViewDailogFragment.setArguments(bundle);
            fragmentManager.beginTransaction().add(webViewDailogFragment, "gdsdk_webview_qrcode_fragment").commitAllowingStateLoss();
            // Type "wx" picks the first app name. Every other type picks the second.
            Toast.makeText(context, "没有安装"+(type.equals("wx") ? "微信":"支付宝") +"，请进行扫描支付！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 获取App注册的元数据
     *
     * @param context 上下文
     */
    public static Bundle getApplicationMataData(Context context) {
        // Returns null when the package lookup fails or the manifest declares no meta-data, and
        // callers reading it directly would then fail.
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return metaData;
    }

    /**
     * 重新打开游戏
     *
     * @param context 上下文
     */
    public static void reOpenGame(final Activity context, String title, String btnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(btnText);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The launch intent starts the app again before this process is killed. Without a
                // launch intent, the process is still killed.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
                Process.killProcess(Process.myPid());
            }
        });
        AlertDialog alertDialog = builder.create();
        // The dialog cannot be dismissed, so its only way out is the restart.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * 展示游戏退出框
     *
     * @param context 上下文
     */
    public static void showExitGameDialog(Activity context) {
        GdChannel.appLogout(context);
    }

    /**
     * 初始化基础信息
     *
     * @param context 上下文
     */
    public static void initData(Context context) {
        // Values saved earlier are restored first, so a device id from an earlier init reply or
        // IMEI read skips the telephony lookup.
        String cookieData = sharedPreferences.getString("my_cookie_data", "");
        if (!"".equals(cookieData)) {
            infoBean.setCookieStr(cookieData);
        }
        // 获取IMEI
        String imei = sharedPreferences.getString("my_imei_data", "");
        if (!"".equals(imei)) {
            infoBean.setImeiId(imei);
        }

        // 仅在 API 23 至 28 之间读取IMEI
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 28) {
            initImei(context);
        }
        initAndroidId(context);
        // initAgent reads infoBean's metrics and orientation, so initScale and initOri need to
        // have run first.
        initAgent(context);
        // Runs last because the post string reads the device id and android id set above.
        initPostData(context);
    }

    /**
     *　初始化分辨率
     *
     * @param context 上下文
     */
    public static void initScale(Activity context) {
        DisplayMetrics dm = new DisplayMetrics();
        // Full display metrics are stored for later dialog sizing, dip2px, sp2px and the
        // resolution field of the user agent.
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        infoBean.setMetrics(dm);
    }

    /**
     * 初始化屏幕方向
     *
     * @param context 上下文
     */
    public static void initOri(Activity context) {
        Configuration mConfiguration = context.getResources().getConfiguration(); // 获取设置的配置信息
        int ori = mConfiguration.orientation; // 获取屏幕方向
        // Stored values are 1 for landscape, 2 for portrait and 0 for anything else. Dialog widths
        // test for 2, and the user agent records the value.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            infoBean.setOri(1);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            infoBean.setOri(2);
        } else {
            infoBean.setOri(0);
        }
    }

    /**
     * 全屏沉浸式显示，隐藏状态栏和导航栏
     *
     * @param window Window
     */
    public static void setStatusBarTranslucent(Window window) {
        //全屏展示，隐藏状态栏
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 28 the window may draw into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //设置窗口延伸显示区域到刘海区域
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        View decorView = window.getDecorView();
        // Hides the status and navigation bars and lays content out beneath them.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // From API 21 the bars are also made translucent. Sticky immersive makes them reappear
        // briefly on a swipe and then hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            option = option | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(option);
    }

    /**
     * 初始化IMEI信息
     *
     * @param context 上下文
     */
    private static void initImei(Context context) {
        // Skipped when topGameId is 3 or more, for the three listed channel ids, or when a device
        // id is already known from preferences or the init reply.
        if (topGameId < 3 && channelId != 18 && channelId != 75 && channelId != 9 && infoBean.getImeiId().equals("")) {
            String imeiStr = null;
            if(sdkPhonePermission) {
                TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    if (phoneManager != null) {
                        // getImei is used from API 26 on, and getDeviceId below that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imeiStr = phoneManager.getImei();
                        } else {
                            imeiStr = phoneManager.getDeviceId();
                        }
                    }
                    if (imeiStr != null) {
                        sharedPreferences.edit().putString("my_imei_data", imeiStr.trim()).apply();
                        infoBean.setImeiId(imeiStr.trim());
                    } else {
                        infoBean.setImeiId("");
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else {
                infoBean.setImeiId("");
            }
        }
    }

    /**
     * 校验fragment是否不存在
     *
     * @param tag fragment标志
     */
    public static boolean checkFragmentsFromTag(String tag) {
        // Returns true when no fragment has the tag. Callers show a dialog only then, so at most
        // one dialog per tag is open.
        return fragmentManager.findFragmentByTag(tag) == null;
    }

    public static int dip2px(float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 300dp at density 2.75 gives
        // 825.5, which becomes 825.
        return (int) (dpValue * infoBean.getMetrics().density + 0.5f);
    }

    public static int sp2px(float spValue) {
        // scaledDensity includes the user's font scale, so text sizes follow system font settings.
        return (int) (spValue * infoBean.getMetrics().scaledDensity + 0.5f);
    }

    /**
     * 获取AndroidId
     *
     * @param context 上下文
     */
    private static void initAndroidId(Context context) {
        // Runs only while no android id is held. A saved value is preferred over asking the system
        // again.
        if ("".equals(infoBean.getAndroidId())) {
            String android_id_data = sharedPreferences.getString("my_android_id_data", "");
            if (android_id_data != null && !android_id_data.equals("")) {
                infoBean.setAndroidId(android_id_data);
            } else {
                try {
                    String androidId = Settings.System.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The trimmed value is saved, and the value as read goes into infoBean.
                    if (androidId != null) {
                        sharedPreferences.edit().putString("my_android_id_data", androidId.trim()).apply();
                        infoBean.setAndroidId(androidId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化userAgent
     *
     * @param context 上下文
     */
    private static void initAgent(Context context) {
        // Built only once per process, so network type, orientation and resolution are captured at
        // the first initData call.
        if ("".equals(infoBean.getAgent())) {
            int netNum = IntenetUtil.getNetworkState(context);
            String net = "未知";
            // Any code not listed keeps the 未知 label.
            switch (netNum) {
                case 0:
                    net = "未连接";
                    break;
                case 1:
                    net = "WIFI";
                    break;
                case 2:
                    net = "2G";
                    break;
                case 3:
                    net = "3G";
                    break;
                case 4:
                    net = "4G";
                    break;
                case 5:
                    net = "5G";
                    break;
                case 10:
                    net = "有线";
                    break;
            }
            DisplayMetrics dm = infoBean.getMetrics();
            // Output looks like "sdkVersion/2.2.1 appName/X appVersionCode/5 appVersionName/1.0
            // (android/12; manufacturer/M; model/N; network/WIFI; ori/1; resolution/1080*2400)".
            String userAgent = "sdkVersion/" + GdInit.version + " appName/" + getAppName(context) + " appVersionCode/" + getVersionCode(context)
                    + " appVersionName/" + getVersionName(context) + " (android/" + Build.VERSION.RELEASE + "; manufacturer/" + Build.MANUFACTURER
                    + "; model/" + Build.MODEL + "; network/" + net + "; ori/" + infoBean.getOri() + "; resolution/" + dm.widthPixels + "*" + dm.heightPixels + ")";
            infoBean.setAgent(userAgent);
        }
    }

    /**
     * 内部私有类-消息处理器
     */
    private static class GdHandler extends Handler {
        /**
         * Handler that maps HttpHelper result messages to one CallbackListener, on the thread
         * whose Looper it was built on.
         */
        private WeakReference<Activity> mActivityWeakReference;
        private CallbackListener mCallbackListener;

        /**
         * GdHandler
         *
         * @param activity 上下文
         * @param mCallbackListener 回调接口
         */
        GdHandler(Activity activity, CallbackListener mCallbackListener) {
            this.mActivityWeakReference = new WeakReference<>(activity);
            this.mCallbackListener = mCallbackListener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be non-null, since toString is called on it whatever the code.
            String message = msg.obj.toString();
            // 0: 成功, 1: 网络状态出错, 2: 请求失败
            switch (msg.what) {
                case 0:
                    mCallbackListener.onSuccess(message);
                    break;
                case 1:
                    mCallbackListener.onFaild("网络状态出错!" + message);
                    break;
                case 2:
                    mCallbackListener.onFaild("请求失败!" + message);
                    break;
            }
        }
    }

    /**
     * md5加密文本
     *
     * @param plainText 加密文本
     */
    private static String md5(String plainText) {
        // Empty or null input returns an empty string without hashing.
        if (TextUtils.isEmpty(plainText)) {
            return "";
        }
        try {
            //获取md5加密对象
            MessageDigest instance = MessageDigest.getInstance("MD5");
            //对字符串进行加密
            byte[] digest = instance.digest(plainText.getBytes());
            //声明字符缓冲区
            StringBuilder sb = new StringBuilder();
            //循环将每个字节拼接成16进制的形式
            for (byte b : digest) {
                //获取b的后8位并转换为16进制
                String shaHex = Integer.toHexString(b & 0xFF);
                //如果为1位，在前面补0
                if (shaHex.length() == 1) {
                    sb.append("0");
                }
                sb.append(shaHex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取版本code
     *
     * @param context 上下文
     */
    private static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        int versionCode = 0;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Stays 0 when the package lookup fails.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取版本名
     *
     * @param context 上下文
     */
    private static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionNmae = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionNmae = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionNmae;
    }

    /**
     * 初始化上传post相关数据
     *
     * @param context 上下文
     */
    public static void initPostData(Context context) {
        // Every "quick_" in the name is changed to "quick-", so "quick_abc" is sent as
        // "quick-abc". The static field itself is changed, so later calls find nothing left to
        // replace.
        if (!TextUtils.isEmpty(channelName) && channelName.startsWith("quick_")) {
            channelName = channelName.replace("quick_", "quick-");
        }
        // Fields are joined without URL encoding. mac_addr is always empty and device_type and
        // sdk_type are fixed at 1.
        String postData = "device_id=" + infoBean.getImeiId();
        postData += "&phone_type=" + getPhoneType(context);
        postData += "&mac_addr=";
        postData += "&android_id=" + infoBean.getAndroidId();
        postData += "&device_type=" + 1;
        postData += "&sdk_type=1";
        postData += "&game_id=" + gameId;
        postData += "&top_game_id=" + topGameId;
        postData += "&channel_id=" + channelId;
        postData += "&channel_name=" + channelName;
        // A null oaid is sent as an empty value instead of the text "null".
        postData += "&oaid=" + (oaid == null ? "" : oaid);

        infoBean.setPostData(postData);
    }

    /**
     * 获取卡网络运营商
     *
     * @param context 上下文
     */
    private static int getPhoneType(Context context) {
        int phoneType = infoBean.getPhoneType();
        // Any non-negative cached value is returned without asking the telephony service again.
        if (phoneType >= 0) {
            return phoneType;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC and MNC digits, which are matched against the fixed
        // lists below.
        String phoneTypeStr = telephonyManager.getSimOperator();
        if ("46000".equals(phoneTypeStr) || "46002".equals(phoneTypeStr) || "46007".equals(phoneTypeStr) ||
                "46008".equals(phoneTypeStr) || "45412".equals(phoneTypeStr)) {
            // 中国移动
            phoneType = 0;
        } else if ("46001".equals(phoneTypeStr) || "46006".equals(phoneTypeStr) || "46009".equals(phoneTypeStr)) {
            // 中国联通
            phoneType = 1;
        } else if ("46003".equals(phoneTypeStr) || "46005".equals(phoneTypeStr) || "46011".equals(phoneTypeStr) ||
                "45502".equals(phoneTypeStr) || "45507".equals(phoneTypeStr)) {
            // 中国电信
            phoneType = 2;
        }
        // An unmatched operator keeps the value read from infoBean. If that value is negative, the
        // lookup runs again on every call.
        infoBean.setPhoneType(phoneType);
        return phoneType;
    }

    /**
     * 获取当前应用的名字
     */
    private static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // An app whose label is not a resource makes getString fail, and the catch then
            // returns an empty name.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            return "";
        }
    }

    public static void onDestory() {
        if (gdHandler != null) {
            // Only the init handler's queue is cleared. Handlers built by checkLogin keep any
            // pending messages.
            gdHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     *  访问渠道是否支持某功能
     *
     * @param methodName 功能的方法名
     */
    public static boolean isSupport(String methodName) {
        return GdChannel.isSupport(methodName);
    }

    /**
     * 打开论坛社区
     *
     * @param context 上下文
     */
    public static void openCommunity(Activity context) {
        GdChannel.openCommunity(context);
    }

    /**
     * 调用扩展方法
     *
     * @param context      上下文
     * @param methodName   方法名
     * @param params       调用参数
     * @param callBackInfo 回调信息
     */
    public static void callExtendMethod(Activity context, String methodName, HashMap<String, String> params, CallbackListener callBackInfo) {
        // Like isSupport and openCommunity, this passes the call straight to GdChannel and does
        // nothing else here.
        GdChannel.callExtendMethod(context, methodName, params, callBackInfo);
    }
}
