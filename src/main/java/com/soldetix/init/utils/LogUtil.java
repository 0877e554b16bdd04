/*
 * Each call logs to Logcat first and then passes the same text to writeToFile, which does nothing
 * unless the GdInit flag is on.
 */
package com.soldetix.init.utils;

import android.os.Environment;
import android.util.Log;

import com.soldetix.init.GdInit;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK日志，标签 gdsdk；GdInit.isWriteLogToFile 打开时同时追加到外部存储根目录的 gdsdk_log.txt
 */
public class LogUtil {
    private static final String TAG = "gdsdk";

    public static void i(String msg) {
        Log.i(TAG, msg);
        writeToFile("I", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        writeToFile("E", msg);
    }

    /**
     * synchronized so that lines from several threads, such as HttpHelper's workers, are appended
     * whole and one at a time. The file is opened and closed on every call, so no handle is kept
     * between calls.
     */
    private static synchronized void writeToFile(String level, String msg) {
        if (!GdInit.isWriteLogToFile) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/gdsdk_log.txt", true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            // Each line holds the time, the level letter, "/gdsdk: " and the message, then a
            // newline.
            writer.write(time + " " + level + "/" + TAG + ": " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            // A failed write, such as one blocked by missing storage permission, goes only to
            // Logcat and never reaches the caller.
            Log.e(TAG, "write log file failed:" + e);
        }
    }
}
