/*
 * A callback with no data, passed through GdChannel for both game logout and app logout.
 */
package com.soldetix.init.utils;

public interface LogoutCallbackListener {
    void callback();
}
