/*
 * Shared base for the Robolectric tests: resets GdInit's and the splash classes' static state
 * before each test and points the SDK at SdkServer and CdnServer. Its helpers drive the main
 * looper, either by looper time or until a condition holds, while background threads make real
 * requests. Other helpers find views by type or text, read the live app meta-data, publish an
 * update on the CDN and follow LaunchActivity until it hands the game URL to the runtime. Tests
 * read private fields through ReflectionHelpers, so the names used here must match the fields of
 * the classes they read.
 */
package com.telvivo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.yofun.external.Api;
import com.soldetix.init.GdInit;
import com.soldetix.init.GdSplashActivity;
import com.soldetix.init.GdSplashActivityNew;
import com.soldetix.init.bean.InfoBean;
import com.soldetix.init.bean.UserInfoBean;
import com.telvivo.launch.LaunchActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.CdnServer;
import standin.SdkServer;

/** Starts the stand-in servers, points the SDK at them and resets the SDK's process-wide state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The action of the intent an activity starts when it requests permissions;
     * nextStartedActivity skips intents with it.
     */
    private static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    protected static String sdkUrl;
    protected static String cdnUrl;

    /**
     * Runs before every test; static state outlives a single test, so every field the SDK keeps in
     * statics is set back here.
     */
    @Before
    public void resetSdk() throws Exception {
        sdkUrl = SdkServer.start();
        cdnUrl = CdnServer.start();
        // Clearing the recorded requests and ranges makes counts such as initRequests and
        // CdnServer.ranges cover only the running test.
        SdkServer.requests.clear();
        SdkServer.h5Pay = false;
        CdnServer.ranges.clear();
        GdInit.infoBean = new InfoBean();
        GdInit.infoBean.setSdkUrl(sdkUrl);
        GdInit.userInfoBean = new UserInfoBean();
        GdInit.appLogoutListener = null;
        GdInit.userCallbackListener = null;
        GdInit.isFrist = false;
        // Without a handler left over from an earlier test, a new init creates and uses its own.
        ReflectionHelpers.setStaticField(GdInit.class, "gdHandler", null);
        ReflectionHelpers.setStaticField(GdInit.class, "isPaying", false);
        ReflectionHelpers.setStaticField(GdSplashActivity.class, "isCpSdkIniting", false);
        GdSplashActivity.isCpSdkInitFinish = false;
        GdSplashActivity.permissionList.clear();
        ReflectionHelpers.<List<?>>getStaticField(GdSplashActivityNew.class, "permissionList").clear();
        // The actions kept by the Api singleton are also cleared, so none are left from an earlier
        // test.
        ReflectionHelpers.<List<?>>getField(Api.getInstance(), "actions").clear();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // The 15 s limit is real time, because the waited-for work often runs on real background
        // threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Sleeping in real time gives background threads a chance to post their results before
            // the looper runs again.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** The app's meta-data, as GdInit.getApplicationMataData reads it, for a test to change. */
    public static Bundle metaData() {
        // Returns the Bundle inside Robolectric's package info rather than a copy, so puts made by
        // a test are what the app reads afterwards.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    /**
     * Advances the looper clock and runs every task due within it; threads that are not on the
     * looper get no extra time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Walks the view tree depth-first, parent before children, and the root is included when it
     * matches the type.
     */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** The view showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        // Returns the first exact match in findAll's order; a view holding only part of the text
        // does not match.
        for (TextView view : findAll(root, TextView.class)) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** The URL last loaded by the WebView of the dialog fragment under this tag. */
    public static String webUrl(Activity activity, String tag) {
        DialogFragment web = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Assumes the fragment is shown and holds a WebView; otherwise this throws instead of
        // returning null.
        return shadowOf(findAll(web.getView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    /**
     * Puts a remote version on the CDN with the update zip res<from>_<to>.zip holding the given
     * entries, or with no zip when entries is null.
     */
    public static void publishUpdate(int from, int to, Map<String, byte[]> entries) throws Exception {
        // version.json always gets the new version code, even when entries is null.
        Files.write(new File(CdnServer.GAME, "version.json").toPath(), ("{\"versionCode\":" + to + "}").getBytes("UTF-8"));
        File zipFile = new File(CdnServer.GAME, "res" + from + "_" + to + ".zip");
        // An older zip is deleted first, so with entries null no zip is published and downloading
        // the update fails.
        zipFile.delete();
        if (entries == null) {
            return;
        }
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            zip.putNextEntry(new ZipEntry(entry.getKey()));
            zip.write(entry.getValue());
            zip.closeEntry();
        }
        zip.close();
    }

    /**
     * Runs the main looper a task at a time until the launcher hands the game to the runtime,
     * giving each loading text and progress that shows on the way.
     */
    public static EgretNativeAndroid runUntilGame(LaunchActivity launch, BiConsumer<String, Integer> shown) throws Exception {
        // nativeAndroid is LaunchActivity's runtime field; gameUrl becomes non-null once the
        // launcher starts the game.
        EgretNativeAndroid runtime = runtime(launch);
        long end = System.currentTimeMillis() + 15000;
        while (runtime.gameUrl == null) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the game");
            }
            // Each pass sleeps 5 ms in real time for the download threads and moves the looper
            // clock 5 ms, so delayed tasks also become due.
            Thread.sleep(5);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs one task at a time, so that every loading text and progress value shown on
                // the way is reported, even short-lived ones.
                shadowOf(Looper.getMainLooper()).runOneTask();
                Object loadView = ReflectionHelpers.getField(launch, "loadView");
                TextView text = ReflectionHelpers.getField(loadView, "text");
                ProgressBar bar = ReflectionHelpers.getField(loadView, "bar");
                // The load view's text and bar can still be null early on, so nothing is reported
                // until both exist.
                if (text != null && bar != null) {
                    shown.accept(text.getText().toString(), bar.getProgress());
                }
            }
        }
        return runtime;
    }

    /** The next activity started from this one, past the system's own permission request. */
    public static Intent nextStartedActivity(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PERMISSION_REQUEST.equals(intent.getAction()));
        return intent;
    }

    public static EgretNativeAndroid runtime(Activity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }
}
