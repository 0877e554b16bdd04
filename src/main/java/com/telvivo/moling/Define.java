/*
 * Holds app-wide constants: a buffer size, a splash delay, two channel codes, and the local
 * folder, archive name and remote JSON location used when preloading game files.
 */
package com.telvivo.moling;

public class Define {
    public static final int BUFFER_SIZE = 4096;// 缓冲大小

    public static final int SPLASH_DELAY = 2000;// 延迟

    public static final String CHANNEL_CODE = "pkc2androidgd";// 渠道号

    public static final String PAY_CHANNEL_CODE = "pkc2qdsfzq"; // 交易渠道号

    public static final String PRELOAD_PATH = "/sdcard/easyPokemon/";    // 预载文件存储路径

    public static final String ZIP_FILE_NAME = "game.zip";   // 压缩包的名称

    public static final String CONFIG_PATH = "https://config-host.example/config/apk_game_url_config.json?1";// 预载时使用到的配置文件的存放路径
}
