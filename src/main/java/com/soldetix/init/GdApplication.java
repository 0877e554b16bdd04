/*
 * Application subclass that runs at process start. It publishes itself in a static field, opens
 * the private "gdsdk" preferences and copies the game and channel settings from the manifest
 * meta-data into GdInit. Only after that does it hand the Context to the channel.
 */
package com.soldetix.init;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * SDK的Application：读取本地存储与 meta-data 配置，并通知渠道
 */
public class GdApplication extends Application {
    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        GdInit.sharedPreferences = getSharedPreferences("gdsdk", Context.MODE_PRIVATE);
        Bundle metaData = GdInit.getApplicationMataData(this);
        GdInit.gameId = metaData.getInt("gameId");
        GdInit.topGameId = metaData.getInt("topGameId");
        GdInit.channelId = metaData.getInt("channelId");
        GdInit.channelName = metaData.getString("channelName");
        GdInit.mainActivity = metaData.getString("mainActivity");
        GdChannel.appCreate(this);
    }
}
