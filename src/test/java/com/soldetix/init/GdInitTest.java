/*
 * Checks GdInit's static SDK calls and GdSplashActivity's startup against SdkServer, which records
 * each request's parameters so a test can count or read them. Each test first builds an activity
 * through game(), which wires the fragment manager and scale that GdInit's dialogs and size
 * helpers read. Work done on background threads reaches the test only once the main looper runs,
 * so the tests move forward with idleFor, idleUntil and short real sleeps. AppTestBase resets the
 * shared static state before each test, so counts such as initRequests cover one test only.
 */
package com.soldetix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.soldetix.init.utils.CallbackListener;
import com.telvivo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import standin.SdkServer;

public class GdInitTest extends AppTestBase {

    /**
     * Builds a fully set-up activity and points GdInit's static fragment manager at it, so the
     * privacy, web and QR dialogs the tests look for are added to this activity.
     */
    private Activity game() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GdInit.fragmentManager = activity.getFragmentManager();
        // initScale runs on every new activity, before any test calls the dialog or dip2px and
        // sp2px helpers.
        GdInit.initScale(activity);
        return activity;
    }

    /**
     * Counts the recorded requests whose action parameter is "init"; resetSdk clears the list, so
     * the count covers only the running test.
     */
    private int initRequests() {
        int count = 0;
        for (java.util.Map<String, String> request : SdkServer.requests) {
            count += "init".equals(request.get("action")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void gdSplashActivityAsksPrivacyAndPermissionsThenInitsOncePerProcess() throws Exception {
        Activity activity = game();
        GdSplashActivity.onCreate(activity, activity);
        // Advances the looper clock 600 ms so the privacy dialog has been shown before it is
        // looked up.
        idleFor(600);
        DialogFragment privacy = (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdsdk_privacy_fragment");
        findText(privacy.getView(), "同意").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request carries request code 235, and the answer below must be sent with
        // that same code.
        assertEquals(235, request.requestCode);

        GdActivity.onRequestPermissionsResult(activity, 235, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The init request runs off the main thread, so this loops until the splash marks the SDK
        // init as finished.
        idleUntil("the init answer", () -> GdSplashActivity.isCpSdkInitFinish);
        // The process runs for the first time, so the init request is sent with first=1.
        assertEquals("1", SdkServer.last("init").get("first"));
        // After init the first-run flag is stored as false and a device id is stored, which the
        // later tests in SplashFlowTest read back.
        assertFalse(GdInit.sharedPreferences.getBoolean("isFrist", true));
        assertFalse(GdInit.sharedPreferences.getString("my_imei_data", "").isEmpty());
        assertTrue(GdSplashActivity.permissionList.isEmpty());

        // A second onCreate in the same process must not send init again; the real 1300 ms sleep
        // gives any background request time to reach the server before the count is checked.
        GdSplashActivity.onCreate(activity, activity);
        idleFor(600);
        Thread.sleep(1300);
        idleFor(100);
        assertEquals(1, initRequests());
    }

    @Test
    public void gdLogoutToastsTheServersAnswer() throws Exception {
        Activity activity = game();
        GdInit.gdLogout(activity);
        // The first logout goes to SdkServer, and the toast shows the server's success text.
        idleUntil("the logout answer", () -> "退出成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing answers at this address, so the next logout request fails and the failure toast
        // is shown.
        GdInit.infoBean.setSdkUrl("http://127.0.0.1:9/");
        GdInit.gdLogout(activity);
        idleUntil("the failed logout", () -> "退出失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gameShowFcmGivesTheAccountsState() {
        Activity activity = game();
        final int[] status = {-1};
        // The callback runs before gameShowFcm returns, so the value can be checked straight away;
        // a fresh UserInfoBean gives 0.
        GdInit.gameShowFcm(activity, value -> status[0] = value);
        assertEquals(0, status[0]);
        // After setFcm(1) the callback gives 1, and the bean keeps the value.
        GdInit.userInfoBean.setFcm(1);
        GdInit.gameShowFcm(activity, value -> status[0] = value);
        assertEquals(1, status[0]);
        assertEquals(1, GdInit.userInfoBean.getFcm());
    }

    @Test
    public void theNoticeAndQrCodeOpenTheWebDialogAndTheQrCodeClosesOnItsTimer() {
        Activity activity = game();
        GdInit.showAntiAddictionNotice();
        idleFor(100);
        // The notice URL gets a "?time=" query added, so only its prefix is compared.
        assertTrue(webUrl(activity, "gdsdk_webview_fragment").startsWith(GdInit.antiAddictionNotice + "?time="));

        // For type "wx" the QR page URL is the QR index page with ?type=wx, followed by #gourl=
        // and the payment URL, as the assertion below spells out.
        GdInit.showQrCode(activity, "https://pay.example/o/1", "wx");
        idleFor(100);
        assertEquals("https://sdk.example/sdk/qrcode/index.html?type=wx#gourl=https://pay.example/o/1",
                webUrl(activity, "gdsdk_webview_qrcode_fragment"));
        // No payment app is installed under Robolectric, so each type shows its own not-installed
        // toast.
        assertEquals("没有安装微信，请进行扫描支付！", ShadowToast.getTextOfLatestToast());
        // Advancing the looper clock by 150 seconds runs the QR dialog's close timer, after which
        // the fragment is gone.
        idleFor(150000);
        assertNull(activity.getFragmentManager().findFragmentByTag("gdsdk_webview_qrcode_fragment"));

        GdInit.showQrCode(activity, "https://pay.example/o/2", "ali");
        assertEquals("没有安装支付宝，请进行扫描支付！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reOpenGameRestartsTheLaunchIntent() {
        Activity activity = game();
        // The dialog takes the given title and message; its positive button restarts the app
        // through its launch activity.
        GdInit.reOpenGame(activity, "更新完成", "请重新打开游戏");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新完成", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restarted activity is the channel's SplashActivity, so the game starts again from
        // the splash.
        assertEquals("com.soldetix.init.mumu.SplashActivity", restart.getComponent().getClassName());
    }

    @Test
    public void showExitGameDialogOpensTheChannelsQuitFlow() {
        Activity activity = game();
        GdInit.showExitGameDialog(activity);
        assertEquals("确定退出游戏吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** checkInit inits only while the SDK has no post data yet, and only where isCheckInit allows. */
    @Test
    public void checkInitInitsOnlyWhenNotDoneAndAllowed() throws Exception {
        Activity activity = game();
        // The Bundle returned by metaData() is the live one, so the puts below change what
        // checkInit reads on its next call.
        Bundle metaData = metaData();
        metaData.putBoolean("isCheckInit", false);
        GdInit.checkInit(activity);
        // With isCheckInit false nothing runs, and the post data stays the empty string of a fresh
        // InfoBean.
        assertEquals("", GdInit.infoBean.getPostData());

        metaData.putBoolean("isCheckInit", true);
        GdInit.checkInit(activity);
        // Post data is filled in before checkInit returns, so the second call sees it and does not
        // init again.
        assertFalse(GdInit.infoBean.getPostData().isEmpty());
        GdInit.checkInit(activity);
        idleUntil("the init", () -> initRequests() == 1);
        // A real 200 ms wait lets a second init request arrive if one had been sent; the count
        // must still be 1.
        Thread.sleep(200);
        assertEquals(1, initRequests());
    }

    @Test
    public void theChannelAnswersItsUnsupportedCalls() {
        Activity activity = game();
        // openCommunity is not supported by this channel; the call must only return without
        // throwing.
        assertFalse(GdInit.isSupport("openCommunity"));
        GdInit.openCommunity(activity);
        final String[] failed = {null};
        GdInit.callExtendMethod(activity, "share", new HashMap<String, String>(), new CallbackListener() {
            public void onSuccess(String data) {
            }

            public void onFaild(String data) {
                failed[0] = data;
            }

            public void onCannel() {
            }
        });
        // An unsupported extend method answers through onFaild, and the message names the method
        // that was called.
        assertNotNull(failed[0]);
        assertTrue(failed[0].contains("share"));
    }

    /**
     * Writes "success" or "failed" into answer[0]; onCannel leaves it null, so a null value means
     * no answer came.
     */
    private CallbackListener initAnswer(final String[] answer) {
        return new CallbackListener() {
            public void onSuccess(String data) {
                answer[0] = "success";
            }

            public void onFaild(String data) {
                answer[0] = "failed";
            }

            public void onCannel() {
            }
        };
    }

    /** Each initSdk call's answer, success or a refusal, reaches the listener of that call. */
    @Test
    public void initSdkAnswersEachCallsOwnListener() throws Exception {
        final String[] first = {null};
        final String[] second = {null};
        GdInit.initSdk(game(), initAnswer(first));
        idleUntil("the first answer", () -> first[0] != null);
        assertEquals("success", first[0]);

        // With gameId 0 the second init gets the failed answer, and only the second listener must
        // see it.
        GdInit.gameId = 0;
        GdInit.initSdk(game(), initAnswer(second));
        idleUntil("the second answer", () -> second[0] != null);
        assertEquals("failed", second[0]);
    }

    @Test
    public void onDestoryDropsAPendingInitAnswer() throws Exception {
        Activity activity = game();
        final String[] answer = {null};
        GdInit.initSdk(activity, initAnswer(answer));
        // gdHandler is a private static, read by reflection, so the test can see when the init
        // answer is queued.
        final Handler gdHandler = ReflectionHelpers.getStaticField(GdInit.class, "gdHandler");
        long end = System.currentTimeMillis() + 5000;
        // Polls in real time, for up to 5 s, until the background init has posted message 0 to
        // gdHandler but the looper has not yet run it.
        while (!gdHandler.hasMessages(0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(gdHandler.hasMessages(0));
        // onDestory runs between the posting and the handling, so after idling the listener has
        // still not been called.
        GdInit.onDestory();
        idleFor(100);
        assertNull(answer[0]);
    }

    @Test
    public void setStatusBarTranslucentGoesFullScreenAndSizesScale() {
        Activity activity = game();
        GdInit.setStatusBarTranslucent(activity.getWindow());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        float density = GdInit.infoBean.getMetrics().density;
        // dip2px rounds half up: at density 2, 10 dp gives (int)(20 + 0.5) = 20 px; sp2px works
        // the same way with scaledDensity.
        assertEquals((int) (10 * density + 0.5f), GdInit.dip2px(10));
        assertEquals((int) (10 * GdInit.infoBean.getMetrics().scaledDensity + 0.5f), GdInit.sp2px(10));
    }
}
