/*
 * Receives the SDK account as a UserInfoBean, whose status 0 means the login succeeded.
 */
package com.soldetix.init.utils;

import com.soldetix.init.bean.UserInfoBean;

public interface UserCallbackListener {
    void callback(UserInfoBean userInfoBean);
}
