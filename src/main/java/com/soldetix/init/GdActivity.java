/*
 * Static hooks that a game's own Activity forwards its lifecycle callbacks to. onCreate stores the
 * Activity's FragmentManager in GdInit, refreshes scale and orientation, tells the channel the
 * Activity exists, and only then runs GdInit.checkInit. onDestroy tears down the channel before
 * GdInit. Key presses go to the channel and permission results go to GdSplashActivity. The
 * remaining callbacks are empty, so a game can forward all of them without checking which ones
 * matter.
 */
package com.soldetix.init;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 游戏Activity生命周期的SDK接入点
 */
public class GdActivity {

    public static void onCreate(Activity activity) {
        GdInit.fragmentManager = activity.getFragmentManager();
        GdInit.initScale(activity);
        GdInit.initOri(activity);
        GdChannel.activityCreate(activity);
        // checkInit runs after the channel's activityCreate, so the channel has already seen this
        // Activity when the SDK check starts.
        GdInit.checkInit(activity);
    }

    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Returns the channel's answer unchanged; true tells Android the key event was consumed.
        return GdChannel.onKeyDown(activity, keyCode, event);
    }

    public static void onDestroy(Activity activity) {
        GdChannel.onDestroy(activity);
        GdInit.onDestory();
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        GdSplashActivity.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Orientation and scale are recomputed on every configuration change, such as a rotation;
        // here orientation goes first, the reverse of onCreate.
        GdInit.initOri(activity);
        GdInit.initScale(activity);
    }

    // 以下生命周期渠道无需处理
    public static void onStart(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }
}
