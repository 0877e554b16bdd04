/*
 * Wraps a Context to delete directory trees and to read and write text, either as files in the
 * app's private storage or from its bundled assets. Each method opens and closes its own streams,
 * so the methods can be called in any order. The only shared state is the Context given to the
 * constructor.
 */
package com.telvivo.moling;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {

    private Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    /*删除目录*/
    public void deleteDir(final String filePath) {
        File f = new File(filePath);//定义文件路径
        deleteDirWihtFile(f);
    }

    /*删除目录，并删除目录下面所有的文件*/
    public void deleteDirWihtFile(File dir) {
        // Returns quietly on null, on a missing path or on a plain file, so passing a file path
        // deletes nothing.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // listFiles returns null when the directory cannot be listed; then nothing is deleted.
        if (dir.listFiles() == null) {
            return;
        }

        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWihtFile(file); // 递规的方式删除文件夹
            }
        }
        // Runs after the loop because File.delete only removes an empty directory; if any child
        // could not be deleted, the directory stays and no error is reported.
        dir.delete();// 删除目录本身
    }

    /*读取文件*/
    public String read(String fileName) throws IOException {
        // Any failure, including a missing file, is caught and returns null, so callers get no
        // exception despite the throws clause.
        try {
            FileInputStream fis = mContext.openFileInput(fileName);
            byte[] buffer = new byte[1024];
            int byteCount;
            StringBuilder sb = new StringBuilder("");
            while ((byteCount = fis.read(buffer)) > 0) {
                String t = new String(buffer, 0, byteCount);
                sb.append(t);
            }
            fis.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /*读取asset下文件*/
    public String readAssetsFile(String fileName) throws IOException {
        AssetManager am = mContext.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            InputStreamReader ir = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(ir);
            String s;
            StringBuilder sb = new StringBuilder();

            // readLine strips line endings, so each line gets '\n' appended again; any non-empty
            // asset therefore comes back ending in a newline.
            while ((s = reader.readLine()) != null) {
                sb.append(s + '\n');
            }

            reader.close();
            ir.close();
            is.close();

            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing or unreadable asset gives an empty string, whereas read gives null on failure.
        return "";
    }

    /*保存文件*/
    public void save(String fileName, String fileContent) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name with the new content; the bytes use
        // the platform default charset.
        FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        fos.write(fileContent.getBytes());
        fos.close();
    }

}
