// Stand-in for the mumu SDK's callback type (sign-in and billing service, not rebuilt).
package com.netease.yofun.external;

import com.netease.yofun.external.data.PayInfo;
import com.netease.yofun.external.data.UserInfo;

public interface HubAction {
    void onSplash();

    void onQuit(boolean exit);

    void onInit(int code, String message);

    void onPay(int code, String message, PayInfo info);

    void onLogout();

    void onLogin(int code, String message, UserInfo info);
}
