/*
 * Hosts an Egret native game runtime inside an Android activity and links it to the
 * GdInit/GdActivity SDK for login, purchases, role reports and lifecycle events. onCreate stacks
 * three layers: a gray background with a centered, scaled image, then the runtime's root frame,
 * then a full-screen loading view. It then builds the game URL from intent extras, starts the game
 * and finally starts the SDK, which asks for a login. The game sends JSON such as
 * {"cmd":...,"params":[...]} through the "sendToNative" interface, and native code answers through
 * "sendToJS". A login reply is sent only once the game has asked for it and the SDK has produced a
 * result, whichever of the two comes second.
 */
package com.telvivo.moling;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.soldetix.init.GdActivity;
import com.soldetix.init.GdInit;
import com.soldetix.init.bean.PurchaseBean;
import com.soldetix.init.bean.ReportingLogBean;
import com.soldetix.init.bean.UserInfoBean;
import com.soldetix.init.utils.LogUtil;
import com.soldetix.init.utils.LogoutCallbackListener;
import com.soldetix.init.utils.UserCallbackListener;
import com.smarx.notchlib.utils.ScreenUtil;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private final String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    private LoadView loadView;
    private ImageView imgBg;
    /**
     * Holds this activity; the error paths use it as the Toast context.
     */
    private MainActivity me;
    private boolean isInit = false;
    /**
     * Last successful SDK login result, kept until tryCallbackLogin sends it to the game and
     * clears it.
     */
    private UserInfoBean loginParam;
    /**
     * Set once the game sends "login" and never reset here, so every later successful SDK login,
     * such as the one after a logout, is sent to the game at once.
     */
    private boolean isNeedLoginBack = false;
    /**
     * Most recent role report that reached GdInit.gameLog without a parse error.
     */
    ReportingLogBean lastGameRoleInfo;
    private static final int WRITE_STORAGE_REQUEST_CODE = 111;
    private static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Added first in onCreate, so the runtime frame and loading view added later draw above it;
     * setBgByContentView scales the image afterwards.
     */
    public void addBgBordernew() {
        imgBg = new ImageView(this);
        imgBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgBg.setImageResource(R.drawable.kuan);
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.GRAY);
        // The same MATCH_PARENT params size the RelativeLayout and are passed to addContentView.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);
        rl.addView(imgBg);
        addContentView(rl, lp);

        // 设置矩形空白容器中心
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgBg.setLayoutParams(rlParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        addBgBordernew();
        // If either the GL ES check or initialize fails, a toast is shown and onCreate returns,
        // leaving only the background; initSdk is then never reached.
        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        // 可以使用RuntimeConfig类进行初始配置
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;

        Intent intent = getIntent();
        nativeAndroid.config.preloadPath = intent.getStringExtra("preloadPath");

        // Handlers are registered before initialize is called with the URL, so they are in place
        // when the runtime starts.
        setExternalInterfaces();

        String gameUrl = intent.getStringExtra("gameUrl");
        // Example: gameUrl "index.html?a=1" with version "1.2" and no hotUpdateCode extra becomes
        // "index.html?a=1&packVersion=1.2&sdkType=<CHANNEL_CODE>&hotUpdateCode=1&packageName=com.telvivo.moling&supportReload=1".
        String packVersion = "packVersion=" + getPackageVersion();
        // The "?" check picks the separator, so packVersion either starts the query or extends an
        // existing one; every later parameter then uses "&".
        if (gameUrl.contains("?")) {
            gameUrl = gameUrl + "&" + packVersion;
        } else {
            gameUrl = gameUrl + "?" + packVersion;
        }
        gameUrl = gameUrl + "&sdkType=" + Define.CHANNEL_CODE;
        gameUrl = gameUrl + "&hotUpdateCode=" + intent.getIntExtra("hotUpdateCode", 1);
        gameUrl = gameUrl + "&packageName=" + getPackageName();
        gameUrl = gameUrl + "&supportReload=1";
        if (!nativeAndroid.initialize(gameUrl)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addContentView(nativeAndroid.getRootFrameLayout(), layoutParams);
        // Called after the runtime frame is added; it reads the window size to pick the background
        // scale.
        setBgByContentView();
        // The loading view is added last, so it covers the runtime until the game sends
        // "removeLoad".
        startGame();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SDK start comes last; it requests a login right away.
        initSdk();
    }

    private void startGame() {
        loadView = new LoadView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        loadView.setLayoutParams(layoutParams);
        addContentView(loadView, layoutParams);
        // Elements 0 and 1 of the returned array become the Point's x and y, which the loading
        // view lays out against.
        int[] screenArr = ScreenUtil.getScreenSize(this);
        Point size = new Point(screenArr[0], screenArr[1]);
        loadView.initView(size);
    }

    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "Get message: " + message);
                try {
                    JSONObject msg = new JSONObject(message);
                    // A missing "cmd", a missing "params" or a wrong element type throws
                    // JSONException; the catch below only prints it, and nothing is sent back to
                    // the game.
                    String cmd = msg.getString("cmd");
                    JSONArray params;
                    switch (cmd) {
                        case "removeLoad":
                            // 通知切换界面
                            gameStartEnd();
                            break;
                        case "updateProgress":
                            // 进度显示
                            params = msg.getJSONArray("params");
                            // params[0] is read as text and params[1] as a whole number; a value
                            // that can't be read so throws JSONException.
                            String text = params.getString(0);
                            int progress = params.getInt(1);
                            loadView.setProgress(text, progress);
                            break;
                        case "login":
                            // 登录，直接回调
                            isNeedLoginBack = true;
                            tryCallbackLogin();
                            break;
                        case "pay":
                            params = msg.getJSONArray("params");
                            // Unlike sdkReport, params[0] here is a string holding JSON that is
                            // parsed a second time, e.g.
                            // {"cmd":"pay","params":["{\"productId\":\"p1\",...}"]}.
                            String paramsObjStr = params.getString(0);
                            JSONObject paramsObj = new JSONObject(paramsObjStr);
                            pay(paramsObj);
                            break;
                        case "sdkReport":
                            // 角色上报
                            params = msg.getJSONArray("params");
                            // params[0] must be a nested object here, not a JSON string.
                            doReport(params.getJSONObject(0));
                            break;
                        // 调起QQ聊天
                        case "openQQ":
                            params = msg.getJSONArray("params");
                            openQQChat(params.getString(0));
                            break;
                        // 复制文字
                        case "copyText":
                            paramsObjStr = msg.getJSONArray("params").getString(0);
                            copyText(paramsObjStr);
                            break;
                        case "reportPurchase":
                            params = msg.getJSONArray("params");
                            // params[0] is read as a whole number.
                            int money = params.getInt(0);
                            reportPurchase(money);
                            break;
                        case "reload":
                            reload();
                            break;
                        case "showAgreement":
                            showAgreement();
                            break;
                        case "showYinsi":
                            showYinsi();
                            break;
                        default:
                            // Unknown commands are echoed back to the game with a "Get message: "
                            // prefix.
                            nativeAndroid.callExternalInterface("sendToJS", "Get message: " + message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // State, error and script-error notices from the runtime are only logged.
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The SDK is told before the runtime pauses; onResume keeps the same order.
        GdActivity.onPause(this);
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GdActivity.onResume(this);
        nativeAndroid.resume();
    }

    // 屏蔽回退键，仅输出日志
    @Override
    public void onBackPressed() {
        // super is not called, so this method does not finish the activity.
        log("onBackPressed called");
    }

    public void gameStartEnd() {
        // GONE takes the loading view out of layout, leaving the runtime frame visible beneath it.
        loadView.setVisibility(View.GONE);
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        log("initSdk");
        // soldetix.init 调用
        // 注：请在Activity的onCreate中进行调用
        GdActivity.onCreate(this);
        // Login is requested as soon as the SDK starts, before the game may have asked; the result
        // waits in loginParam.
        login(null);
        GdInit.setAppLogoutListener(this, new LogoutCallbackListener() {
            @Override
            public void callback() {
                log("initSdk success");
                // The game is told about the logout first; the login that follows is sent straight
                // on if the game has already sent "login" once.
                nativeAndroid.callExternalInterface("sendToJS", "{\"funcType\":\"logoutBack\"}");
                login(null);
            }
        });
    }

    /**
     * 重启程序刷新前端
     */
    private void reload() {
        Context context = getBaseContext();
        // Starts this package's launch activity; FLAG_ACTIVITY_CLEAR_TOP clears activities above
        // an existing instance of it in the task.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void log(String s) {
        Log.e("qzq", s);
    }

    /**
     * 调SDK登录接口
     */
    public void login(View view) {
        log("gameLogin");
        // Called with null from initSdk and both logout callbacks.
        GdInit.gameLogin(this, new UserCallbackListener() {
            @Override
            public void callback(UserInfoBean bean) {
                log("gameLogin callback");
                // status 返回值 0为登录成功
                if (bean.getStatus() == 0) {
                    LogUtil.i("登录成功：" + bean.getUid());
                    loginParam = bean;
                    tryCallbackLogin();
                    log("gameLogin 登录成功");
                } else {
                    LogUtil.i("登录失败");
                    log("gameLogin 登录失败");
                }
            }
        });
    }

    /**
     * 退出帐号，退出后重新登录
     */
    public void logout() {
        // Logs out through the SDK, then starts a new login once the SDK reports the logout.
        GdInit.gameLogout(this, new LogoutCallbackListener() {
            @Override
            public void callback() {
                login(null);
            }
        });
    }

    /**
     * 上报购买内购
     */
    public void reportPurchase(int amount) {
        // The whole number from the game's "reportPurchase" command is passed on unchanged.
        GdInit.onPurchase(this, amount);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GdActivity.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GdActivity.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GdActivity.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GdActivity.onDestroy(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The SDK's return value decides whether the key counts as handled; super is not called.
        return GdActivity.onKeyDown(this, keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GdActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        GdActivity.onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GdActivity.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GdActivity.onSaveInstanceState(this, outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        GdActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GdActivity.onWindowFocusChanged(this, hasFocus);
    }

    /**
     * 上报游戏数据
     */
    private void doReport(JSONObject roleData) {
        // Every key is required: a missing or wrongly typed one throws before gameLog runs, so
        // nothing is reported, lastGameRoleInfo is kept and a toast is shown.
        try {
            int type = roleData.getInt("dataType");
            ReportingLogBean bean = new ReportingLogBean();
            bean.setType(type);
            // roleID is read as a long and turned into text, e.g. 1234567890123 becomes
            // "1234567890123".
            bean.setPlayerId("" + roleData.getLong("roleID"));
            bean.setPlayerName(roleData.getString("roleName"));
            bean.setPlayerTime(roleData.getInt("roleCTime"));
            bean.setServerId(roleData.getString("serverID"));
            bean.setServerName(roleData.getString("serverName"));
            bean.setLevel(roleData.getString("roleLevel"));
            bean.setVipLevel(roleData.getString("vipLevel"));
            bean.setPower(roleData.getInt("power"));
            bean.setFirstAmount(roleData.getInt("firstAmount"));
            bean.setTotalAmount(roleData.getInt("totalAmount"));
            bean.setOnlineSecond(roleData.getInt("onlineSecond"));
            // onlineSecond feeds both the online-seconds and the role-online-time setters.
            bean.setRoleOnlieTime(roleData.getInt("onlineSecond"));
            GdInit.gameLog(this, bean);
            // dataType 5 is logged to the SDK first and then starts a logout, which in turn leads
            // to a new login.
            if (type == 5) {
                logout();
            }
            log(bean.toString());
            lastGameRoleInfo = bean;
        } catch (JSONException e) {
            Log.e(TAG, "数据上报出现异常：", e);
            Toast.makeText(me, "数据上报出现异常", Toast.LENGTH_SHORT).show();
        }
    }

    private void pay(JSONObject orderInfo) {
        // Any exception is caught here, including JSONException for a missing key and
        // NumberFormatException for a payMoney that is not an integer; the toast asks for a client
        // restart.
        try {
            PurchaseBean bean = new PurchaseBean();
            bean.setGoodsName(orderInfo.getString("productName"));
            bean.setGoodsId(orderInfo.getString("productId"));
            // gameCustomInfo is handed to the SDK as the bean's callback value.
            bean.setCallback(orderInfo.getString("gameCustomInfo"));
            bean.setPlayerId(orderInfo.getString("roleId"));
            bean.setPlayerName(orderInfo.getString("roleName"));
            // payMoney arrives as text, is parsed to an int and divided by 100 with integer
            // division: "600" gives 6, and "650" also gives 6.
            bean.setAmount(Integer.parseInt(orderInfo.getString("payMoney")) / 100);
            bean.setServerId(orderInfo.getString("serverId"));
            bean.setServerName(orderInfo.getString("serverName"));
            bean.setLevel(orderInfo.getString("roleLevel"));
            bean.setVipLevel(orderInfo.getString("vip"));
            GdInit.gamePurchase(this, bean);
        } catch (Exception e) {
            Log.i(TAG, "支付出现异常：", e);
            Toast.makeText(me, "支付出现异常，请重启客户端", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeText(String text) {
        // Shows a toast only when the text is non-null and not empty.
        if (text != null && !"".equals(text)) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    private String getPackageVersion() {
        String pkName = this.getPackageName();
        String versionName = "";
        try {
            // If the lookup throws, the message is logged and the empty string is returned, so the
            // URL gets "packVersion=" with no value.
            versionName = this.getApplicationContext().getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            Log.e("msg", e.getMessage());
        }
        return versionName;
    }

    private void tryCallbackLogin() {
        // Both conditions must hold, so whichever arrives second, the game's "login" or the SDK
        // result, triggers the send.
        if (loginParam != null && isNeedLoginBack) {
            String userId = loginParam.getUid();
            String token = loginParam.getToken();
            String userName = loginParam.getUname();
            String gameId = loginParam.getGid();
            StringBuilder jb = new StringBuilder();
            jb.append("{");
            jb.append("\"userId\":");
            jb.append("\"" + userId + "\"");
            jb.append(",");
            jb.append("\"token\":");
            jb.append(JSONObject.quote(token));
            jb.append(",");
            jb.append("\"userName\":");
            jb.append(JSONObject.quote(userName));
            jb.append(",");
            jb.append("\"gameId\":");
            jb.append("\"" + gameId + "\"");
            jb.append(",");
            jb.append("\"gdChannel\":");
            jb.append("\"" + GdInit.gameId + "\"");
            jb.append(" ");
            jb.append("}");
            String data = jb.toString();
            // The token and user name are quoted as JSON strings, giving
            // {"funcType":"loginBack","params":{"userId":"...",...,"gdChannel":"..."}}.
            String userJson = "{\"funcType\":\"loginBack\",\"params\":" + data + "}";

            // Goes through the same "sendToJS" channel as the logout and echo messages; the game
            // tells them apart by funcType.
            nativeAndroid.callExternalInterface("sendToJS", userJson);
            // 登录信息只回调一次
            loginParam = null;
        }
    }

    // 调起QQ聊天
    public void openQQChat(String groupUrl) {
        Log.e(TAG, "打开QQ：" + groupUrl);
        // Any URI string is accepted; if no activity can handle the VIEW intent, startActivity
        // throws, and the catch shows a toast in its place.
        Uri uri = Uri.parse(groupUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(me, "未安装手Q或安装的版本不支持", Toast.LENGTH_SHORT).show();
        }
    }

    // 复制文字
    private void copyText(String text) {
        // Replaces the current primary clip with a plain-text clip labelled "Label".
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", text);
        clipboardManager.setPrimaryClip(mClipData);
    }

    protected void setBgByContentView() {
        // 横竖屏屏幕的长宽比
        float longsideRatio;
        int displayScreenWidth;
        float ratio;
        Point winSize = FunctionUtil.getWinSize(this);
        displayScreenWidth = winSize.x;
        // ratio is height over width; e.g. 1080x2340 gives 2.17, and a landscape 1920x1080 gives
        // 0.5625.
        ratio = (float) winSize.y / displayScreenWidth;

        // 宽比高小，则皮肤图放大时宽要大，设置大于基准的比例高容易显示完；否则，设置较小时高放大导致显示不完
        if (ratio > 16 / 9f) {
            longsideRatio = 4 / 3f;
        } else {
            longsideRatio = 5 / 4f;
        }

        // Equal X and Y scale keeps the image's aspect while enlarging it around its center.
        imgBg.setScaleX(longsideRatio);
        imgBg.setScaleY(longsideRatio);
    }

    public void showAgreement() {
        // showAgreement and showYinsi are reached only from the matching game commands and pass
        // straight to GdInit.
        GdInit.showPrivacyUseragreement();
    }

    public void showYinsi() {
        GdInit.showPrivacyPrivacypolicy();
    }

}
