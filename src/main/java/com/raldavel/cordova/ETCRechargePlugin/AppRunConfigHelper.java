/*
 * Persists simple key/value settings in one properties file, appRunConfig.properties, inside the
 * app's files directory. init must run first to fix that directory; until then _FilePath is empty
 * and every path resolves to /appRunConfig.properties at the filesystem root. Each get reads the
 * whole file again, and put reads it, changes one key and rewrites the whole file, so nothing is
 * cached between calls. I/O errors are caught and printed, never thrown to the caller.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// 环境配置文件属性文件读写类
public class AppRunConfigHelper {

    /**
     * Directory of the properties file; set by init and read by every get and put.
     */
    private static String _FilePath = "";

    public static void init(Context context) {
        _FilePath = getFilePath(context);
    }

    /**
     * Uses internal storage only when external storage is not mounted and is also removable; in
     * every other case the app-specific external files directory is used.
     */
    private static String getFilePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            //获得缓存目录：
            return context.getFilesDir().getPath();
        } else {
            //获取SD卡应用程序的缓存目录
            return context.getExternalFilesDir(null).getPath();
        }
    }

    public static String get(String key) {
        String res = "";

        Properties p = new Properties();
        try {
            String fileName = _FilePath + "/appRunConfig.properties";
            File file = new File(fileName);
            if (file.exists()) {
                InputStream in = new FileInputStream(fileName);
                p.load(in);
                in.close();
                // A key absent from an existing file gives null here, not the empty default; the
                // empty string is returned only when the file does not exist or reading fails.
                res = p.getProperty(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //返回 DevAddress@DevName
    public static String get() {
        String res = "";

        Properties p = new Properties();
        try {
            String fileName = _FilePath + "/appRunConfig.properties";
            File file = new File(fileName);
            if (file.exists()) {
                InputStream in = new FileInputStream(fileName);
                p.load(in);
                in.close();
                // A missing DevAddress or DevName is concatenated as the text "null", so a file
                // holding only DevName X yields "null@X".
                res = p.getProperty("DevAddress") + "@" + p.getProperty("DevName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static void put(String key, String value) {
        Properties p = new Properties();

        String fileName = _FilePath + "/appRunConfig.properties";

        try {
            File file = new File(fileName);
            System.out.println("file=" + file.getAbsoluteFile());
            if (!file.exists()) {
                file.createNewFile();
            }

            // Loading first keeps every other key, because the store below overwrites the file
            // rather than appending to it.
            InputStream in = new FileInputStream(fileName);
            p.load(in);
            in.close();

            p.setProperty(key, value);//设置键值对
            /* 文件输出流 */
            OutputStream fos = new FileOutputStream(fileName);
            /* 将Properties集合保存到流中 */
            p.store(fos, null);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
