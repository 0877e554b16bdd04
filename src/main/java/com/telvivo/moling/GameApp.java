/*
 * Application subclass whose startup simply runs GdApplication's onCreate.
 */
package com.telvivo.moling;

import com.soldetix.init.GdApplication;

public class GameApp extends GdApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
