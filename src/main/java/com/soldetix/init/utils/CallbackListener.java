/*
 * Three-way result callback used by extended channel methods: success or failure with a text, or
 * cancel.
 */
package com.soldetix.init.utils;

public interface CallbackListener {
    void onSuccess(String data);
    void onFaild(String data);
    void onCannel();
}
