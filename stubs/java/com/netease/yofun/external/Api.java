// Stand-in for the mumu SDK (sign-in and billing service, not rebuilt). Answers come on the main
// looper through the registered HubActions: login signs in a stand-in account, logout reports
// onLogout, pay answers unpaid, and quit asks the player in a dialog.
package com.netease.yofun.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Api {

    public static final int PAY_UNPAID = -1;
    public static final String ACCOUNT_UID = "10001";
    private static final Api INSTANCE = new Api();

    private final List<HubAction> actions = new CopyOnWriteArrayList<>();

    public static Api getInstance() {
        return INSTANCE;
    }

    public void applicationAttach(Application application) {
    }

    public void applicationCreate(Application application) {
    }

    public void setDebugMode(boolean debug) {
    }

    public void register(HubAction action) {
        actions.add(action);
    }

    public void unregister(HubAction action) {
        actions.remove(action);
    }

    public void splashCreate(Activity activity) {
        answer(new Answer() {
            public void to(HubAction action) {
                action.onSplash();
            }
        });
    }

    public void login(Activity activity) {
        final UserInfo account = new UserInfo(ACCOUNT_UID, UUID.randomUUID().toString().replace("-", ""));
        answer(new Answer() {
            public void to(HubAction action) {
                action.onLogin(0, "session-" + account.getToken(), account);
            }
        });
    }

    public void logout(Activity activity) {
        answer(new Answer() {
            public void to(HubAction action) {
                action.onLogout();
            }
        });
    }

    public void pay(Activity activity, final PayInfo info) {
        answer(new Answer() {
            public void to(HubAction action) {
                action.onPay(PAY_UNPAID, "unpaid", info);
            }
        });
    }

    public void quit(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quitAnswer(true);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quitAnswer(false);
                    }
                })
                .show();
    }

    private void quitAnswer(final boolean exit) {
        answer(new Answer() {
            public void to(HubAction action) {
                action.onQuit(exit);
            }
        });
    }

    private void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (HubAction action : actions) {
                    answer.to(action);
                }
            }
        });
    }

    private interface Answer {
        void to(HubAction action);
    }
}
