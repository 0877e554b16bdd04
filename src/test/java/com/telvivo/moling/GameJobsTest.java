/*
 * Robolectric tests that drive MainActivity the way the game's JavaScript would. startGame builds
 * and resumes the activity from a launch intent and waits for its SDK login. Each test then feeds
 * JSON commands through js(), which calls the runtime's sendToNative bridge. The results are
 * checked in several places: messages collected in runtime.sentToJS (filtered by sent), requests
 * recorded by SdkServer, channel callbacks caught by a registered ChannelWatcher, fragments found
 * by tag, toasts and started intents. The controller, main and runtime fields are set only by
 * startGame, so every test calls it first.
 */
package com.telvivo.moling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;
import com.soldetix.init.GdInit;
import com.telvivo.AppTestBase;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkServer;

public class GameJobsTest extends AppTestBase {

    /**
     * Role report template in which String.format fills only dataType. ROLE with 3 is a plain
     * report, 5 is the type the logout test expects to sign the player out, and 6 is the type that
     * must not reach the game log. The object goes into params unquoted, as a JSON object.
     */
    private static final String ROLE = "{\"dataType\":%d,\"roleID\":7001,\"roleName\":\"勇者\",\"roleCTime\":1700000000,"
            + "\"serverID\":\"s1\",\"serverName\":\"一区\",\"roleLevel\":\"30\",\"vipLevel\":\"2\",\"power\":999,"
            + "\"firstAmount\":6,\"totalAmount\":68,\"onlineSecond\":120}";
    /**
     * Pay template whose payMoney is filled as a string in hundredths: "3000" becomes order amount
     * "30" and actualPrice 3000, "600" becomes amount=6 on the H5 page, and "six" ends in an error
     * toast. Unlike ROLE it is passed through JSONObject.quote, so params[0] is a JSON string
     * holding the object.
     */
    private static final String PAY = "{\"productName\":\"月卡\",\"productId\":\"p30\",\"gameCustomInfo\":\"cb&1\",\"roleId\":\"7001\","
            + "\"roleName\":\"勇者\",\"payMoney\":\"%s\",\"serverId\":\"s1\",\"serverName\":\"一区\",\"roleLevel\":\"30\",\"vip\":\"2\"}";

    /**
     * Set by startGame and kept so later steps can pause, resume, change configuration and destroy
     * the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The Egret runtime obtained from the activity by runtime(main); its sentToJS list, gameUrl,
     * config and paused flag are what the tests inspect.
     */
    private EgretNativeAndroid runtime;

    /** MainActivity started as the launcher would start it, once its SDK login is in. */
    private void startGame(String gameUrl) throws Exception {
        // hotUpdateCode 5 comes back as hotUpdateCode=5 in the game URL checked by the first test,
        // and preloadPath is expected unchanged in the runtime config.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("gameUrl", gameUrl).putExtra("preloadPath", "/preload/").putExtra("hotUpdateCode", 5);
        // setup() takes the activity through create, start and resume, so its views and runtime
        // exist when the fields below are read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        runtime = runtime(main);
        // The condition is the private loginParam field, read by reflection, turning non-null; no
        // test sends a JS command before that.
        idleUntil("the SDK login", () -> ReflectionHelpers.getField(main, "loginParam") != null);
    }

    private void js(String command) {
        // Commands enter exactly as the game's JS sends them: the sendToNative call with the JSON
        // text as its only argument.
        runtime.callFromJS("sendToNative", command);
        // The short idle lets work the command posted to the main looper run before the caller
        // asserts; results that take longer are awaited with idleUntil in the tests.
        idleFor(100);
    }

    private List<String> sent(String funcType) {
        List<String> found = new ArrayList<>();
        for (String message : runtime.sentToJS) {
            // Plain substring match on "funcType":"name" with no spaces, so it depends on the
            // compact form the messages are written in; the list keeps the order of sentToJS and
            // is empty when nothing matched.
            if (message.contains("\"funcType\":\"" + funcType + "\"")) {
                found.add(message);
            }
        }
        return found;
    }

    private DialogFragment fragment(String tag) {
        // findFragmentByTag gives null when no fragment has that tag, which the tests use to tell
        // that a web view has closed.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theGameStartsWithItsUrlParametersViewsAndSdkLogin() throws Exception {
        startGame("http://game.example/index.html?v=3");
        // The query already has ?v=3, so the added parameters join with &; hotUpdateCode=5 comes
        // from the intent extra and the rest from the activity.
        assertEquals("http://game.example/index.html?v=3&packVersion=1.0.0&sdkType=pkc2androidgd&hotUpdateCode=5"
                + "&packageName=com.telvivo.moling&supportReload=1", runtime.gameUrl);
        assertEquals("/preload/", runtime.config.preloadPath);
        // Expected layout of the content view: a container whose first child is the background
        // image, then the runtime's root frame, then the LoadView on top.
        ViewGroup content = main.findViewById(android.R.id.content);
        ImageView background = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.kuan, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertEquals(runtime.getRootFrameLayout(), content.getChildAt(1));
        assertTrue(content.getChildAt(2) instanceof LoadView);
        // The SDK server saw a checklogin whose data JSON names the channel account, and the
        // signed-in user name is that uid with the mumu_ prefix.
        assertEquals(Api.ACCOUNT_UID, new JSONObject(SdkServer.last("checklogin").get("data")).getString("user_id"));
        assertEquals("mumu_" + Api.ACCOUNT_UID, GdInit.userInfoBean.getUname());
    }

    @Test
    public void updateProgressSetsTheLoadingViewAndRemoveLoadHidesIt() throws Exception {
        startGame("http://game.example/index.html");
        LoadView loadView = findAll(main.findViewById(android.R.id.content), LoadView.class).get(0);
        // Params are [tip, percent]: the tip is shown as text and the percent is set on the
        // progress bar.
        js("{\"cmd\":\"updateProgress\",\"params\":[\"加载资源\",42]}");
        assertNotNull(findText(loadView, "加载资源"));
        assertEquals(42, findAll(loadView, ProgressBar.class).get(0).getProgress());
        // A number used as the tip is shown as its text "3", and 57.5 ends as progress 57, so the
        // fraction is dropped rather than rounded.
        js("{\"cmd\":\"updateProgress\",\"params\":[3,57.5]}");
        assertNotNull(findText(loadView, "3"));
        assertEquals(57, findAll(loadView, ProgressBar.class).get(0).getProgress());
        // removeLoad hides the view with GONE, not INVISIBLE.
        js("{\"cmd\":\"removeLoad\"}");
        assertEquals(View.GONE, loadView.getVisibility());
    }

    @Test
    public void loginBackReachesJsOnceWithTheSignedInAccount() throws Exception {
        startGame("http://game.example/index.html");
        // No loginBack reaches JS before it asks, even though the SDK login is already in.
        assertTrue(sent("loginBack").isEmpty());
        js("{\"cmd\":\"login\"}");
        // A second login command must not produce a second loginBack.
        js("{\"cmd\":\"login\"}");
        assertEquals(1, sent("loginBack").size());
        JSONObject params = new JSONObject(sent("loginBack").get(0)).getJSONObject("params");
        assertEquals(Api.ACCOUNT_UID, params.getString("userId"));
        assertEquals(GdInit.userInfoBean.getToken(), params.getString("token"));
        assertEquals("mumu_" + Api.ACCOUNT_UID, params.getString("userName"));
        // gameId and gdChannel both carry 101, the same value that heads order ids (GD101-) and
        // the signed text in the pay test.
        assertEquals("101", params.getString("gameId"));
        assertEquals("101", params.getString("gdChannel"));
    }

    /** JS has asked already, so each new sign-in after a logout reaches it as soon as it is in. */
    @Test
    public void aChannelLogoutOrAReportOfType5SendsLogoutBackAndSignsInAgain() throws Exception {
        startGame("http://game.example/index.html");
        js("{\"cmd\":\"login\"}");
        // A logout that comes from the channel, not from JS: the activity answers with logoutBack
        // and signs in again. Because JS asked earlier, the new account is pushed as a second
        // loginBack without another login command.
        Api.getInstance().logout(main);
        idleUntil("the new login", () -> sent("loginBack").size() == 2);
        assertEquals(1, sent("logoutBack").size());

        // A role report with dataType 5 has the same effect as a channel logout: a second
        // logoutBack, then a further loginBack, so at least three in all.
        js("{\"cmd\":\"sdkReport\",\"params\":[" + String.format(ROLE, 5) + "]}");
        idleUntil("the login after the report", () -> sent("logoutBack").size() == 2 && sent("loginBack").size() >= 3);
    }

    @Test
    public void payOrdersOnTheServerThenPaysThroughTheChannelOrTheH5Page() throws Exception {
        startGame("http://game.example/index.html");
        // Single-element arrays let the anonymous callback, which runs later on the main looper,
        // hand its values back to the test.
        final PayInfo[] paid = new PayInfo[1];
        final int[] payCode = {0};
        // Api answers every registered action on the main looper, so this watcher receives the
        // onPay that follows the activity's call to pay.
        Api.getInstance().register(new ChannelWatcher() {
            @Override
            public void onPay(int code, String message, PayInfo info) {
                payCode[0] = code;
                paid[0] = info;
            }
        });
        js("{\"cmd\":\"pay\",\"params\":[" + JSONObject.quote(String.format(PAY, "3000")) + "]}");
        idleUntil("the channel's pay", () -> paid[0] != null);
        // The order request to the SDK server comes before the channel pay. Its amount is payMoney
        // divided by 100 (3000 gives 30), and goodsId and callback are copied from productId and
        // gameCustomInfo.
        Map<String, String> order = SdkServer.last("order");
        assertEquals("30", order.get("amount"));
        assertEquals("p30", order.get("goodsId"));
        assertEquals("cb&1", order.get("callback"));
        assertEquals(Api.ACCOUNT_UID, order.get("uid"));
        // The sign is the lowercase hex MD5 of "101-", the order's time field and a fixed suffix,
        // computed with md5 below; a different time text or order of parts changes it.
        assertEquals(md5("101-" + order.get("time") + "SIGN_SALT_PLACEHOLDER"), order.get("sign"));
        // The channel answers PAY_UNPAID. The PayInfo the activity built keeps the price in
        // hundredths (3000), the product name, gameCustomInfo as reserved, an order id starting
        // with GD101- and a notify URL under sdkUrl.
        assertEquals(Api.PAY_UNPAID, payCode[0]);
        assertEquals(3000, paid[0].actualPrice);
        assertEquals("月卡", paid[0].goodsName);
        assertEquals("cb&1", paid[0].reserved);
        assertTrue(paid[0].gameOrderId.startsWith("GD101-"));
        assertEquals(sdkUrl + "checkpay/mumu", paid[0].notifyUrl);

        // With SdkServer.h5Pay set, the same command opens the tagged web view instead of reaching
        // the channel. payMoney 600 shows as amount=6 in that page's URL, followed by product,
        // role name and order id.
        SdkServer.h5Pay = true;
        js("{\"cmd\":\"pay\",\"params\":[" + JSONObject.quote(String.format(PAY, "600")) + "]}");
        idleUntil("the H5 pay page", () -> fragment("gdsdk_webview_fragment") != null);
        assertTrue(webUrl(main, "gdsdk_webview_fragment").startsWith(sdkUrl + "h5pay.php?amount=6&name=月卡&user=勇者&order_id=GD101-"));

        // reportPurchase closes the pay web view; the amount in its params is not checked here.
        js("{\"cmd\":\"reportPurchase\",\"params\":[6]}");
        assertNull(fragment("gdsdk_webview_fragment"));

        // A payMoney that is not a number ends in the error toast.
        js("{\"cmd\":\"pay\",\"params\":[" + JSONObject.quote(String.format(PAY, "six")) + "]}");
        assertEquals("支付出现异常，请重启客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdkReportLogsTheRoleOnTheServerExceptForType6() throws Exception {
        startGame("http://game.example/index.html");
        // Type 3 is logged through the server's gamelog with the role fields renamed: roleID
        // becomes playerId, totalAmount 68 becomes "68" and onlineSecond 120 becomes roleOnlieTime
        // "120", plus the signed-in uid.
        js("{\"cmd\":\"sdkReport\",\"params\":[" + String.format(ROLE, 3) + "]}");
        idleUntil("the game log", () -> SdkServer.last("gamelog") != null);
        Map<String, String> log = SdkServer.last("gamelog");
        assertEquals("3", log.get("type"));
        assertEquals("7001", log.get("playerId"));
        assertEquals("勇者", log.get("playerName"));
        assertEquals("一区", log.get("serverName"));
        assertEquals("68", log.get("totalAmount"));
        assertEquals("120", log.get("roleOnlieTime"));
        assertEquals(Api.ACCOUNT_UID, log.get("uid"));

        // Clearing the recorded requests means a null gamelog below shows that type 6 sent none,
        // not that an older one was missed.
        SdkServer.requests.clear();
        js("{\"cmd\":\"sdkReport\",\"params\":[" + String.format(ROLE, 6) + "]}");
        // The sleep and idle give a request that might still be on its way time to be recorded,
        // since an absence cannot be awaited with idleUntil.
        Thread.sleep(200);
        idleFor(100);
        assertNull(SdkServer.last("gamelog"));

        // A report without the role fields ends in the report error toast.
        js("{\"cmd\":\"sdkReport\",\"params\":[{\"dataType\":3}]}");
        assertEquals("数据上报出现异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShellCommandsDoTheirWork() throws Exception {
        startGame("http://game.example/index.html");
        // With checkActivities on, Robolectric throws ActivityNotFoundException from startActivity
        // when nothing resolves the intent, so the first openQQ takes its not-installed path and
        // toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js("{\"cmd\":\"openQQ\",\"params\":[\"mqqapi://card/show_pslcard?uin=123\"]}");
        assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
        Intent qq = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqapi://card/show_pslcard?uin=123"));
        // Once a resolver is registered for that exact intent, the second openQQ starts a view
        // intent with the same URI.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(qq, new ResolveInfo());
        js("{\"cmd\":\"openQQ\",\"params\":[\"mqqapi://card/show_pslcard?uin=123\"]}");
        assertEquals(qq.getData(), shadowOf(main).getNextStartedActivity().getData());

        // copyText puts its first param on the primary clip.
        js("{\"cmd\":\"copyText\",\"params\":[\"GIFT-2024\"]}");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // reload restarts from the splash activity with FLAG_ACTIVITY_CLEAR_TOP, which drops the
        // activities above it in the task.
        js("{\"cmd\":\"reload\"}");
        Intent reload = shadowOf(main).getNextStartedActivity();
        assertEquals("com.soldetix.init.mumu.SplashActivity", reload.getComponent().getClassName());
        assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Agreement and privacy pages open in the same tagged web view with a time query appended;
        // the first is dismissed so that the lookup after showYinsi finds the new fragment.
        js("{\"cmd\":\"showAgreement\"}");
        assertTrue(webUrl(main, "gdsdk_webview_fragment").startsWith(GdInit.privacyUseragreement + "?time="));
        fragment("gdsdk_webview_fragment").dismiss();
        idleFor(100);
        js("{\"cmd\":\"showYinsi\"}");
        assertTrue(webUrl(main, "gdsdk_webview_fragment").startsWith(GdInit.privacyPrivacypolicy + "?time="));

        // An unknown command is echoed back to JS as the last message, with the Get message:
        // prefix.
        js("{\"cmd\":\"dance\"}");
        assertEquals("Get message: {\"cmd\":\"dance\"}", runtime.sentToJS.get(runtime.sentToJS.size() - 1));
    }

    @Test
    public void theBackKeyAsksToQuitAndTheLifecycleReachesTheRuntimeAndTheSdk() throws Exception {
        startGame("http://game.example/index.html");
        // Starts true, so a false afterwards proves that onQuit(false) really arrived.
        final boolean[] quit = {true};
        Api.getInstance().register(new ChannelWatcher() {
            @Override
            public void onQuit(boolean exit) {
                quit[0] = exit;
            }
        });
        // The back key is consumed and opens the quit dialog from Api.quit instead of finishing.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Cancel answers onQuit(false) through the main looper, hence the idle before checking;
        // the activity must not be finishing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(quit[0]);
        assertFalse(main.isFinishing());
        // Other keys are not consumed, so they keep their default handling.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // Pause and resume of the activity are passed on to the runtime's paused flag.
        controller.pause();
        assertTrue(runtime.paused);
        controller.resume();
        assertFalse(runtime.paused);

        // A landscape configuration change records orientation 1 in GdInit.infoBean.
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(1, GdInit.infoBean.getOri());

        // After destroy, the activity must stop listening: a later channel logout sends nothing to
        // JS.
        controller.pause().stop().destroy();
        Api.getInstance().logout(main);
        idleFor(100);
        assertTrue("the channel still reaches a destroyed game", sent("logoutBack").isEmpty());
    }

    /**
     * Signum 1 reads the digest as unsigned, and %032x restores the leading zeros that BigInteger
     * drops, so a digest starting with byte 0x0a still gives 32 digits beginning "0a".
     */
    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** A channel callback that a test overrides where it listens. */
    private abstract static class ChannelWatcher implements HubAction {
        public void onSplash() {
        }

        public void onQuit(boolean exit) {
        }

        public void onInit(int code, String message) {
        }

        public void onPay(int code, String message, PayInfo info) {
        }

        public void onLogout() {
        }

        public void onLogin(int code, String message, UserInfo info) {
        }
    }
}
