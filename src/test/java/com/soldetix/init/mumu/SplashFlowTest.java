/*
 * Drives the channel's SplashActivity and GdSplashActivityNew through the privacy dialog, the
 * permission request, the init request and the start of LaunchActivity. Tests click the dialog's
 * views and answer the permission request by hand, then read the requests SdkServer recorded and
 * the values stored in GdInit's shared preferences. Meta-data rules set through metaData() decide
 * which permissions are asked and how often, and network or server failures lead to the retry
 * dialog.
 */
package com.soldetix.init.mumu;

import static org.junit.Assert.assertArrayEquals;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.soldetix.init.GdInit;
import com.soldetix.init.GdSplashActivityNew;
import com.telvivo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.SdkServer;

public class SplashFlowTest extends AppTestBase {

    /**
     * Builds the splash and runs 2500 ms of looper time, which is enough for the privacy dialog to
     * appear.
     */
    private SplashActivity showPrivacy() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(2500);
        return splash;
    }

    /**
     * Returns null once the privacy dialog has been dismissed, which the tests use to tell whether
     * it is still shown.
     */
    private DialogFragment privacy(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdsdk_privacy_fragment");
    }

    @Test
    public void agreeingAsksPermissionsAndTheAnswerInitsAndOpensLaunchActivity() throws Exception {
        final SplashActivity splash = showPrivacy();
        findText(privacy(splash).getView(), "同意").performClick();
        idleFor(100);
        assertNull(privacy(splash));

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(235, request.requestCode);
        // Without extra meta-data the only permission asked is external storage.
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
        // Even a denied permission lets the flow go on to init and then to LaunchActivity.
        splash.onRequestPermissionsResult(235, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        final Intent[] next = new Intent[1];
        // Keeps running the looper until the splash has started an activity other than the
        // permission request.
        idleUntil("LaunchActivity", () -> (next[0] = nextStartedActivity(splash)) != null);
        assertEquals("com.telvivo.launch.LaunchActivity", next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Map<String, String> init = SdkServer.last("init");
        assertEquals("1", init.get("first"));
        assertEquals("101", init.get("game_id"));
        assertFalse(GdInit.sharedPreferences.getBoolean("isFrist", true));
        String did = GdInit.sharedPreferences.getString("my_imei_data", "");
        assertFalse(did.isEmpty());
        assertEquals(did, GdInit.infoBean.getImeiId());
        // The stored device id is reused everywhere: for example, an id of abc gives post data
        // starting "device_id=abc&" and the cookie "sid=abc".
        assertTrue(GdInit.infoBean.getPostData().startsWith("device_id=" + did + "&"));
        assertEquals("sid=" + did, GdInit.sharedPreferences.getString("my_cookie_data", ""));
    }

    @Test
    public void refusingAsksToExitOrLookAgain() {
        SplashActivity splash = showPrivacy();
        // The refuse text is matched exactly, so this does not hit the agree button.
        findText(privacy(splash).getView(), "不同意").performClick();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains("无法进行游戏"));
        assertEquals("退出游戏", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("我再看看", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button only closes the question; the privacy dialog stays up and no
        // permission is asked.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(ask.isShowing());
        assertNotNull(privacy(splash));
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void theLinksOpenTheUserAgreementAndThePrivacyPolicy() {
        SplashActivity splash = showPrivacy();
        TextView text = findText(privacy(splash).getView(),
                "欢迎下载本游戏，我们非常重视个人信息和隐私保护。请在使用我们的服务前，详细阅读并同意《用户协议》和《隐私政策》");
        // The welcome text holds clickable spans, in order the user agreement and then the privacy
        // policy, which lines up with pages[i].
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        String[] pages = {GdInit.privacyUseragreement, GdInit.privacyPrivacypolicy};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(text);
            idleFor(100);
            DialogFragment web = (DialogFragment) splash.getFragmentManager().findFragmentByTag("gdsdk_webview_fragment");
            assertTrue(web.getArguments().getString("webUrl").startsWith(pages[i] + "?time="));
            // The web dialog is dismissed before the next click, so the lookup by tag finds the
            // dialog the next link opens.
            web.dismiss();
            idleFor(100);
        }
        // Checked after the loop, because with no spans at all the loop would assert nothing.
        assertEquals(2, links.length);
    }

    /** The meta-data rules decide whether the permissions are asked; each way the splash finishes. */
    @Test
    public void permissionsFollowTheMetaDataRules() throws Exception {
        // Marks the first run as done, so the meta-data rules alone decide the permission request.
        GdInit.sharedPreferences.edit().putBoolean("isFrist", false).apply();
        Bundle metaData = metaData();

        // Extra permissions are joined with "@" and are asked after external storage, in the same
        // order.
        metaData.putString("requestPermissions", "android.permission.CAMERA@android.permission.RECORD_AUDIO");
        ShadowActivity.PermissionsRequest request = runSplash(0);
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA",
                "android.permission.RECORD_AUDIO"}, request.requestedPermissions);

        // The first run stored the time it asked; with a 24 hour interval the next run asks
        // nothing and finishes before any answer.
        metaData.putInt("requestPermissionIntervalHour", 24);
        assertNull("asked again within the interval", runSplash(1));

        // Removing the stored time lifts the interval, so only isRequestPermission=false can keep
        // this run from asking.
        GdInit.sharedPreferences.edit().remove("request_permission_time").apply();
        metaData.putBoolean("isRequestPermission", false);
        assertNull("asked though switched off", runSplash(1));
    }

    /** Runs the splash flow on a new activity; gives its permission request, which is answered. */
    private ShadowActivity.PermissionsRequest runSplash(int finishesBeforeAnswer) {
        // Counts the times the finish callback passed to GdSplashActivityNew runs.
        final int[] finishes = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GdSplashActivityNew.onCreate(activity, activity, () -> finishes[0]++);
        idleFor(600);
        // 0 means the flow is waiting for a permission answer, 1 means it finished without asking.
        assertEquals(finishesBeforeAnswer, finishes[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // new int[n] is filled with zeros, and 0 is PERMISSION_GRANTED, so every permission is
            // answered as granted.
            GdSplashActivityNew.onRequestPermissionsResult(activity, 235, request.requestedPermissions, new int[request.requestedPermissions.length]);
            assertEquals(1, finishes[0]);
        }
        return request;
    }

    @Test
    public void initFailuresShowTheRetryDialog() throws Exception {
        GdInit.sharedPreferences.edit().putBoolean("isFrist", false).apply();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the init fails before any request is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        final SplashActivity splash = showPrivacy();
        // Empty permission arrays are enough to move the flow on to init, since the first run is
        // marked done.
        splash.onRequestPermissionsResult(235, new String[0], new int[0]);
        AlertDialog noNetwork = waitForDialog(null);
        assertEquals("初始化失败", shadowOf(noNetwork).getTitle().toString());
        assertTrue(shadowOf(noNetwork).getMessage().toString().startsWith("网络异常"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back, but nothing answers at this address, so the retry fails again with
        // a new dialog.
        GdInit.infoBean.setSdkUrl("http://127.0.0.1:9/");
        noNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = waitForDialog(noNetwork);
        assertEquals("重试", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A failed init must not start LaunchActivity.
        assertNull(nextStartedActivity(splash));

        // With the real SdkServer URL back, the retry succeeds and the splash starts
        // LaunchActivity.
        GdInit.infoBean.setSdkUrl(sdkUrl);
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("LaunchActivity", () -> nextStartedActivity(splash) != null);
    }

    /**
     * Waits for a dialog other than the previous one; with null as the previous one, any dialog
     * counts.
     */
    private AlertDialog waitForDialog(final AlertDialog previous) throws Exception {
        idleUntil("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
