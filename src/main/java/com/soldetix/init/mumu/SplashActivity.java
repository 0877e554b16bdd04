/*
 * Shows a white splash with a centered image, registers a HubAction that ignores every event, and
 * starts the SDK splash. After 2000 ms the posted runnable hands control to GdSplashActivityNew.
 * When that finishes, GdInit.initSdk runs, and only a successful init opens the main activity
 * named by GdInit.mainActivity and closes this one. A cancelled or failed init leaves the splash
 * showing.
 */
package com.soldetix.init.mumu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.soldetix.init.GdInit;
import com.soldetix.init.GdSplashActivityNew;
import com.soldetix.init.utils.CallbackListener;
import com.netease.yofun.external.Api;
import com.netease.yofun.external.HubAction;
import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public class SplashActivity extends Activity {

    /**
     * Bound to the looper of the thread that creates the activity; onDestroy clears it so the
     * delayed runnable cannot fire afterwards.
     */
    private Handler mHandler = new Handler();

    private HubAction mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GdInit.setStatusBarTranslucent(getWindow());


        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.parseColor("#FFFFFF"));

        ImageView imageView = new ImageView(SplashActivity.this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(lp);
        // The image is looked up at runtime by the resource name mumu_loading_bg; a missing
        // drawable gives id 0, which getDrawable rejects with an exception.
        imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("mumu_loading_bg", "drawable", getPackageName())));
        layout.addView(imageView);

        setContentView(layout);
        mHandler.postDelayed(runnable, 2000);
        // Every callback ignores its input; the instance is kept so that onDestroy can unregister
        // it.
        mAction = new HubAction() {
            @Override
            public void onSplash() {

            }

            @Override
            public void onQuit(boolean exit) {

            }

            @Override
            public void onInit(int code, String message) {

            }

            @Override
            public void onPay(int code, String message, PayInfo info) {

            }

            @Override
            public void onLogout() {

            }

            @Override
            public void onLogin(int code, String message, UserInfo info) {

            }

        };
        Api.getInstance().register(mAction);
        Api.getInstance().splashCreate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded unchanged, together with this activity, to GdSplashActivityNew.
        GdSplashActivityNew.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            GdSplashActivityNew.onCreate(SplashActivity.this, SplashActivity.this, new GdSplashActivityNew.Callback() {
                @Override
                public void onFinish() {
                    GdInit.initSdk(SplashActivity.this, new CallbackListener() {
                        @Override
                        public void onSuccess(String data) {
                            go();
                        }

                        @Override
                        public void onCannel() {

                        }

                        @Override
                        public void onFaild(String data) {

                        }
                    });
                }
            });
        }
    };

    private void go() {

        try {
            // The main class is resolved by name, so a bad GdInit.mainActivity only shows a toast
            // and leaves the splash open.
            startActivity(new Intent(SplashActivity.this, Class.forName(GdInit.mainActivity)));
            SplashActivity.this.finish();
        } catch (ClassNotFoundException e) {
            Toast.makeText(SplashActivity.this, "游戏主Activity配置异常！", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAction!=null){
            Api.getInstance().unregister(mAction);
        }
        if (mHandler != null) {
            // A null token removes every pending callback, including the runnable if the 2000 ms
            // have not yet passed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
