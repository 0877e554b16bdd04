/*
 * Receives the channel login result as a LoginInfoBean, where status 0 means success.
 */
package com.soldetix.init.utils;

import com.soldetix.init.bean.LoginInfoBean;

public interface LoginCallbackListener {
    void callback(LoginInfoBean loginInfoBean);
}
