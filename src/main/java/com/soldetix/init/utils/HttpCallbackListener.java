/*
 * Receives each HttpHelper.post result as an HttpBean on the main thread.
 */
package com.soldetix.init.utils;

import com.soldetix.init.bean.HttpBean;

public interface HttpCallbackListener {
    void callback(HttpBean httpBean);
}
