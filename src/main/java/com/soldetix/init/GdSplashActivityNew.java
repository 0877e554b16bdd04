/*
 * Runs the same privacy-then-permission startup as the older splash class, but ends by calling the
 * caller's Callback instead of sending an init request. onCreate stores the callback and, after
 * 500 ms, shows the consent dialog on a first launch or calls init directly. init collects missing
 * permissions, drops some for certain game and channel ids, and either requests the rest with code
 * 235 or finishes. The no-request path and onRequestPermissionsResult both end in
 * onSplashFinishCallback, which checks for the debug switch file and then calls onFinish.
 */
package com.soldetix.init;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.soldetix.init.fragment.PrivacyViewDailogFragment;
import com.soldetix.init.utils.FcmCallbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GdSplashActivityNew {
    /**
     * Filled by init and emptied entry by entry as permission results arrive.
     */
    private static final List<String> permissionList = new ArrayList<>();
    /**
     * Replaced on every onCreate, so only the latest caller's callback is invoked.
     */
    private static Callback splashCallback;

    public static void onCreate(final Activity activity, final Context context, Callback callback) {
        GdSplashActivityNew.splashCallback = callback;
        GdInit.fragmentManager = activity.getFragmentManager();
        GdInit.initScale(activity);
        GdInit.initOri(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No method in this class writes this preference, so the value read here decides
                // whether the privacy dialog appears on each launch until it is set to false.
                GdInit.isFrist = GdInit.sharedPreferences.getBoolean("isFrist", true);//是否首次启动游戏
                if (GdInit.isFrist && GdInit.isPrivacy) {//首次启动弹窗用户协议
                    PrivacyViewDailogFragment privacyViewDailogFragment = new PrivacyViewDailogFragment();
                    // When this check fails, neither the dialog nor init runs in this pass, so
                    // onFinish is not called either.
                    if (GdInit.checkFragmentsFromTag("gdsdk_privacy_fragment")) {
                        privacyViewDailogFragment.setCallback(new FcmCallbackListener() {
                            @Override
                            public void callback(int value) {
                                if (value == 1) {//同意用户协议和隐私协议
                                    init(activity, context);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("温馨提示");
                                    builder.setMessage("不授权同意《用户协议》和《隐私政策》将无法进行游戏！是否确认取消授权并退出游戏？");
                                    builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Exiting kills the process, so onFinish is never
                                            // called after a refusal.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    });
                                    builder.setNegativeButton("我再看看", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);//只能按按钮才能关闭
                                    dialog.show();
                                }
                            }
                        });
                        if (GdInit.showPrivacyList != null && !"".equals(GdInit.showPrivacyList)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("showList", GdInit.showPrivacyList);
                            privacyViewDailogFragment.setArguments(bundle);
                        }
                        GdInit.fragmentManager.beginTransaction().add(privacyViewDailogFragment, "gdsdk_privacy_fragment").commitAllowingStateLoss();
                    }
                } else {//非首次启动游戏，直接初始化
                    init(activity, context);
                }

            }
        }, 500);
    }

    /**
     * Every answered request with code 235 ends in onSplashFinishCallback, whatever was granted.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 235) {//申请sdk固定权限
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals("android.permission.READ_PHONE_STATE")) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        GdInit.sdkPhonePermission = false;
                    }
                    if (Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        GdInit.sdkPhonePermission = false;
                    }
                }
                // Each answered permission leaves the list, whether granted or not.
                permissionList.remove(permissions[i]);
            }
            onSplashFinishCallback(activity);
        }
    }

    private static void init(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Phone state is only considered on API 23 to 28.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {//判断当前权限(适配9.0及以下系统获取IMEI)
                if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.READ_PHONE_STATE);
                }
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            String permissions = GdInit.getApplicationMataData(context).getString("requestPermissions", "");
            if (!TextUtils.isEmpty(permissions)) {//读取cp在meta-data中配置的requestPermissions权限字段，以@分隔
                String[] permission = permissions.split("@");
                if (permission.length > 0) {
                    for (String s : permission) {
                        // Names come from the @-separated meta-data value; each is added once, and
                        // only if it is not granted.
                        if (!permissionList.contains(s) && activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(s);
                        }
                    }
                }
            }
            if (GdInit.addPermissionList.length > 0) {//追加需要申请的权限
                for (String s : GdInit.addPermissionList) {
                    if (!permissionList.contains(s) && activity.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(s);
                    }
                }
            }
            if (permissionList.size() > 0) {
                Log.i("gdsdk", "permissionList1:" + permissionList.toString());
                // These removals run after the list is built, so they also override permissions
                // named in the meta-data or in GdInit.addPermissionList. Here phone state is
                // dropped when topGameId is 3 or more.
                if (permissionList.contains(Manifest.permission.READ_PHONE_STATE) && GdInit.topGameId >= 3) {
                    permissionList.remove(Manifest.permission.READ_PHONE_STATE);
                }
                // The same drop applies for channel ids 18, 75 and 9.
                if ((GdInit.channelId == 18 || GdInit.channelId == 75 || GdInit.channelId == 9) && permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
                    permissionList.remove(Manifest.permission.READ_PHONE_STATE);
                }
                // For game id 102 or channel id 9 both storage permissions go. Read storage is
                // removed even when only write was listed, and removing an absent entry does
                // nothing.
                if ((GdInit.gameId == 102 || GdInit.channelId == 9) && permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissionList.remove(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                Log.i("gdsdk", "permissionList2:" + permissionList.toString());
                String[] permissions_ = permissionList.toArray(new String[0]);
                long nowTime = System.currentTimeMillis();
                long permissionTime = GdInit.sharedPreferences.getLong("request_permission_time", 0);
                int requestPermissionIntervalHour = GdInit.getApplicationMataData(context).getInt("requestPermissionIntervalHour", 0);
                boolean isRequestPermission = GdInit.getApplicationMataData(context).getBoolean("isRequestPermission", true);
                // The length check covers the case where the removals above emptied the list. For
                // example, a 12-hour interval needs 12*60*60*1000 = 43,200,000 ms since the stored
                // request time; the default of 0 lets any elapsed time pass.
                if(nowTime - permissionTime > (requestPermissionIntervalHour * 60 * 60 * 1000L) && isRequestPermission && permissions_.length > 0) {
                    Log.i("gdsdk", "requestPermissions");
                    activity.requestPermissions(permissions_, 235);
                    // Stored at request time, not when the user answers.
                    GdInit.sharedPreferences.edit().putLong("request_permission_time", nowTime).apply();
                } else {
                    onSplashFinishCallback(activity);
                }
            } else {
                onSplashFinishCallback(activity);
            }
        } else {
            onSplashFinishCallback(activity);
        }
    }

    /**
     * Storage permission is assumed below API 23, and while it is held the debug file is checked
     * first. onFinish is called last either way.
     */
    private static void onSplashFinishCallback(Activity activity){
        boolean has_storage_permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断当前权限
            if(activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                has_storage_permission = false;
            }
        }
        Log.i("gdsdk", "call GdSplashActivity.isWriteLogToFile method, has_storage_permission:" + has_storage_permission);
        if(has_storage_permission) {
            isWriteLogToFile();//读取磁盘debug文件
        }
        splashCallback.onFinish();//回调cp
    }

    /**
     * Sets the log flag to true only when GD_DEBUG_SWITCH exists at the external storage root.
     * Errors are logged, not thrown.
     */
    private static void isWriteLogToFile() {
        try {
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            File file = new File(sdCardPath + "GD_DEBUG_SWITCH");
            if (file.exists()) {
                GdInit.isWriteLogToFile = true;
            }
        } catch (Exception e) {
            Log.e("gdsdk", "call GdSplashActivityNew.isWriteLogToFile method, ex:" + e.toString());
        }
    }

    /**
     * Implemented by the caller of onCreate. onFinish runs once the permission stage is done or
     * skipped.
     */
    public interface Callback {
        void onFinish();
    }

}
