/*
 * Downloads one file in parallel byte ranges into a single preallocated file. The constructor asks
 * the server for the size with a HEAD request and fails early if the size is unknown. download
 * then sizes the file, splits it into at most threadNum ranges, runs one thread per range and
 * waits for all of them. Each thread writes at its own offset and adds to a shared byte count
 * under the object's lock, reporting the total to the listener. exit() makes the loops stop after
 * their current read.
 */
package com.telvivo.moling.download;

import android.content.Context;

import com.telvivo.moling.Define;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 多线程分段下载：每个线程用 Range 请求下载一段，写入 saveDir/Define.ZIP_FILE_NAME
 */
public class FileDownloader {

    private final String downloadUrl;
    private final File saveFile;
    private final int threadNum;
    private final int fileSize;
    private int downloadSize = 0;
    /**
     * volatile, so a call to exit from any thread is seen by every download loop at its next
     * check.
     */
    private volatile boolean exit = false;

    public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws IOException {
        this.downloadUrl = downloadUrl;
        this.saveFile = new File(saveDir, Define.ZIP_FILE_NAME);
        this.threadNum = threadNum;
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setRequestMethod("HEAD");
        conn.setConnectTimeout(10000);
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + downloadUrl);
        }
        // getContentLength returns -1 when the server sends no length or the length does not fit
        // in an int; zero or less is rejected just below.
        fileSize = conn.getContentLength();
        conn.disconnect();
        if (fileSize <= 0) {
            throw new IOException("unknown file size for " + downloadUrl);
        }
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * 下载整个文件，阻塞到结束；listener 收到已下载的字节数，最后一次正好是文件大小。出错时抛出异常
     */
    public void download(final DownloadProgressListener listener) throws Exception {
        RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
        // Setting the full length first lets every range thread seek to its own offset and write
        // in any order.
        file.setLength(fileSize);
        file.close();
        // Ceiling division: 10 bytes over 3 threads gives block 4 and the ranges 0-3, 4-7 and 8-9.
        // A file smaller than threadNum gets fewer threads; 2 bytes over 3 threads gives block 1
        // and two threads.
        int block = (fileSize + threadNum - 1) / threadNum;
        final List<Exception> errors = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int start = 0; start < fileSize; start += block) {
            final int from = start;
            // The end is inclusive, as an HTTP Range needs, and clamped so the last range ends at
            // fileSize minus 1.
            final int to = Math.min(start + block, fileSize) - 1;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadRange(from, to, listener);
                    } catch (Exception e) {
                        synchronized (errors) {
                            // Errors are collected under a lock because several threads can fail
                            // at once; the first one recorded is rethrown after every thread has
                            // finished.
                            errors.add(e);
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            // join waits for every range, whether it succeeded or failed, before the errors are
            // checked.
            thread.join();
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
    }

    private void downloadRange(int from, int to, DownloadProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Range", "bytes=" + from + "-" + to);
        // Only 206 is accepted, so a server that ignores Range and answers 200 with the whole file
        // makes this range fail instead of writing at the wrong offset.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for range " + from + "-" + to);
        }
        InputStream is = conn.getInputStream();
        RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
        try {
            file.seek(from);
            byte[] buffer = new byte[Define.BUFFER_SIZE];
            int len;
            while (!exit && (len = is.read(buffer)) != -1) {
                file.write(buffer, 0, len);
                synchronized (this) {
                    downloadSize += len;
                    // The count and the callback share the lock, so reported sizes only grow, and
                    // they reach fileSize on the last write when every range completes.
                    listener.onDownloadSize(downloadSize);
                }
            }
        } finally {
            // Closing in finally releases the file, the stream and the connection even when a read
            // fails or exit stops the loop.
            file.close();
            is.close();
            conn.disconnect();
        }
    }

    /** 停止下载 */
    public void exit() {
        exit = true;
    }
}
