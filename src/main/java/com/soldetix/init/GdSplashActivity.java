/*
 * Runs a game's startup sequence through static methods called by the host activity. onCreate
 * waits 500 ms, then shows a privacy consent dialog on a first launch or goes straight to init.
 * init gathers ungranted runtime permissions into the shared permissionList and either requests
 * them with code 235 or moves on; onRequestPermissionsResult records the phone-state outcome in
 * GdInit and also continues to initHttp. initHttp runs once per process: it checks for a debug
 * switch file, then posts an "init" request from a timer thread, and on a first-launch reply
 * stores the returned did and clears the first-launch flag. The host must forward its permission
 * results here for the request path to go on.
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

import com.soldetix.init.bean.HttpBean;
import com.soldetix.init.fragment.PrivacyViewDailogFragment;
import com.soldetix.init.utils.FcmCallbackListener;
import com.soldetix.init.utils.HttpCallbackListener;
import com.soldetix.init.utils.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GdSplashActivity {
    /**
     * Set true as soon as the init request's callback runs, whatever its result code, and nothing
     * here resets it.
     */
    public static boolean isCpSdkInitFinish = false;
    /**
     * Permissions still to be asked for: init fills it and each permission result removes its
     * entry. It is static, so its contents outlive any single activity.
     */
    public static final List<String> permissionList = new ArrayList<>();
    /**
     * Makes initHttp send the init request at most once per process; it is set before the request
     * is scheduled and never cleared.
     */
    private static boolean isCpSdkIniting = false;

    /**
     * Must be called on a thread with a Looper, because the Handler below posts to it. The real
     * work starts 500 ms later, so GdInit.sharedPreferences must be ready by then.
     */
    public static void onCreate(final Activity activity, final Context context) {
        GdInit.fragmentManager = activity.getFragmentManager();
        GdInit.initScale(activity);
        GdInit.initOri(activity);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The default is true, so a fresh install counts as a first launch until the init
                // reply writes false.
                GdInit.isFrist = GdInit.sharedPreferences.getBoolean("isFrist", true);//是否首次启动游戏
                if(GdInit.isFrist && GdInit.isPrivacy) {//首次启动弹窗用户协议
                    PrivacyViewDailogFragment privacyViewDailogFragment = new PrivacyViewDailogFragment();
                    // When this check fails, neither the dialog nor init runs in this pass.
                    if (GdInit.checkFragmentsFromTag("gdsdk_privacy_fragment")) {
                        privacyViewDailogFragment.setCallback(new FcmCallbackListener() {
                            @Override
                            public void callback(int value) {
                                if (value == 1) {//同意用户协议和隐私协议
                                    init(activity, context);
                                } else {
                                    // Declining does not end the flow by itself: the confirmation
                                    // offers to kill the process, while the negative button only
                                    // dismisses the confirmation.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("温馨提示");
                                    builder.setMessage("不授权同意《用户协议》和《隐私政策》将无法进行游戏！是否确认取消授权并退出游戏？");
                                    builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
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
                        // The list is passed only when it is non-empty; otherwise the fragment
                        // gets no arguments at all.
                        if (GdInit.showPrivacyList != null && !"".equals(GdInit.showPrivacyList)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("showList", GdInit.showPrivacyList);
                            privacyViewDailogFragment.setArguments(bundle);
                        }
                        // commitAllowingStateLoss lets the add go through even after the activity
                        // has saved its state, at the cost of the fragment not being restored.
                        GdInit.fragmentManager.beginTransaction().add(privacyViewDailogFragment, "gdsdk_privacy_fragment").commitAllowingStateLoss();
                    }
                } else {//非首次启动游戏，直接初始化
                    init(activity, context);
                }

            }
        }, 500);
    }

    /**
     * Only request code 235, the code init uses, is handled. Any answer, granted or not, leads on
     * to initHttp, so a denial never blocks startup.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 235) {//申请sdk固定权限
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals("android.permission.READ_PHONE_STATE")) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        GdInit.sdkPhonePermission = false;
                    }
                    // Either a denial or a pending rationale marks the phone permission unusable;
                    // this method only ever sets the flag false.
                    if (Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        GdInit.sdkPhonePermission = false;
                    }
                }
                // Each answered permission leaves the shared list, whether it was granted or not.
                permissionList.remove(permissions[i]);
            }
            initHttp(activity);
        }
    }

    /**
     * Builds the request list only on API 23 and above, where runtime permissions exist. Below
     * that, or when nothing is missing, it goes straight to initHttp.
     */
    private static void init(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Phone state is only considered on API 23 to 28; from 29 on it is never added here.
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
                // A value like "a@b" gives two names. Each is added only if it is not listed yet
                // and not granted, so duplicates in the meta-data collapse.
                String[] permission = permissions.split("@");
                if (permission.length > 0) {
                    for (String s : permission) {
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
                String[] permissions_ = permissionList.toArray(new String[0]);
                long nowTime = System.currentTimeMillis();
                long permissionTime = GdInit.sharedPreferences.getLong("request_permission_time", 0);
                int requestPermissionIntervalHour = GdInit.getApplicationMataData(context).getInt("requestPermissionIntervalHour", 0);
                boolean isRequestPermission = GdInit.getApplicationMataData(context).getBoolean("isRequestPermission", true);
                // The request is throttled. With a 24-hour interval the elapsed time must exceed
                // 24*60*60*1000 = 86,400,000 ms since the stored request time. With the default
                // interval of 0 and no stored time, any positive elapsed time passes, so the first
                // run asks unless isRequestPermission is false.
                if(nowTime - permissionTime > (requestPermissionIntervalHour * 60 * 60 * 1000L) && isRequestPermission) {
                    activity.requestPermissions(permissions_, 235);
                    // The time is stored when the request is made, not when it is answered.
                    GdInit.sharedPreferences.edit().putLong("request_permission_time", nowTime).apply();
                } else {
                    // Skipping the request still continues to initHttp, so throttling never stalls
                    // startup.
                    initHttp(context);
                }
            } else {
                initHttp(context);
            }
        } else {
            initHttp(context);
        }
    }

    /**
     * On the first call it runs the debug-file check, then GdInit.initData, then schedules the
     * init request, in that order. Later calls return at once.
     */
    private static void initHttp(Context context) {
        if(isCpSdkIniting) return;
        isWriteLogToFile(context);//读取磁盘debug文件
        isCpSdkIniting = true;
        GdInit.initData(context);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                String data = "";
                // The data is "&first=1" on a first launch and empty otherwise.
                if(GdInit.isFrist) {
                    data += "&first=1";/// 游戏首次启动
                }
                HttpHelper.getInstance().post("init", data, new HttpCallbackListener() {
                    @Override
                    public void callback(HttpBean result) {
                        // Marked finished before the result is inspected, so failed requests also
                        // count as finished.
                        isCpSdkInitFinish = true;
                        if(result.getCode() == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.getReturnData());
                                int code = jsonObject.optInt("code", 0);
                                // The did is taken only from a reply whose JSON code is 1 while
                                // the launch still counts as first; a missing code defaults to 0
                                // and changes nothing.
                                if (code == 1 && GdInit.isFrist) {
                                    JSONObject resultObject = jsonObject.getJSONObject("result");
                                    String imeiId = resultObject.optString("did", "");
                                    // Writing isFrist false is what stops later launches from
                                    // showing the privacy dialog and sending first=1.
                                    GdInit.sharedPreferences.edit().putBoolean("isFrist", false).putString("my_imei_data", imeiId).apply();//写入本地当前不是第一次启动游戏了,并且保存随机数
                                    GdInit.isFrist = false;
                                    GdInit.infoBean.setImeiId(imeiId);
                                    GdInit.initPostData(context);//随机数替换imei时候重新初始化数据
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // The task runs at once, except on API 29 and above while GdInit.oaid is still null, where
        // it waits 1000 ms. It runs on the Timer's own thread, not the UI thread.
        long delay = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (GdInit.oaid == null) {//9.0以上且尚未获取到OAID时，延迟1秒执行
                delay = 1000;
            }
        }
        new Timer().schedule(task, delay);
    }

    /**
     * Sets GdInit.isWriteLogToFile to true only when storage permission is held and a file named
     * GD_DEBUG_SWITCH sits at the external storage root. Below API 23 the permission is assumed.
     * It never sets the flag to false.
     */
    private static void isWriteLogToFile(Context context) {
        boolean has_storage_permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断当前权限
            if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                has_storage_permission = false;
            }
        }
        Log.i("gdsdk", "call GdSplashActivity.isWriteLogToFile method, has_storage_permission:" + has_storage_permission);
        if(has_storage_permission) {
            try {
                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                File file = new File(sdCardPath + "GD_DEBUG_SWITCH");
                if (file.exists()) {
                    GdInit.isWriteLogToFile = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
