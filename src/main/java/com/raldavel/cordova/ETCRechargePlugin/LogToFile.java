/*
 * Appends timestamped text lines to per-day log files in a Logs folder under the app's files
 * directory. Everything is gated by the static _RecordLog switch, and writing also needs init to
 * have set logPath; without either, calls do nothing or only print a Logcat error. The v, d, i, w
 * and e methods all funnel into writeToFile, which names files with fillNameFormat, while Log
 * names files through dateToString and ends lines with CRLF, so the two paths write to differently
 * named files. Each call opens its file in append mode, writes one line and closes it.
 */
package com.raldavel.cordova.ETCRechargePlugin;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 日志文件操作类,写入应用外部文件目录的 Logs 文件夹下，按日期命名日志文件
public class LogToFile {
    private final boolean IfDebug = true;

    public LogToFile() {

    }


    /**
     * Master switch: while false, init leaves logPath null and both writers return at once without
     * touching disk.
     */
    private static boolean _RecordLog = false; // 是否记录日志到本地文件

    /**
     * logPath is set only if _RecordLog is already true here; turning recording on later still
     * needs another init call.
     */
    public static void init(Context context) {
        if (_RecordLog) {
            logPath = getFilePath(context) + "/Logs";
        }
    }

    private static String getFilePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable()) {
            //获得缓存目录：
            return context.getFilesDir().getPath();
        } else {
            //获取SD卡应用程序的缓存目录
            return context.getExternalFilesDir(null).getPath();
        }
    }


    private static String TAG = "LogToFile";
    /**
     * Stays null until init runs with recording on; both writers check it and report to Logcat
     * instead of writing.
     */
    private static String logPath = null;
    private static final char VERBOSE = 'v';
    private static final char DEBUG = 'd';
    private static final char INFO = 'i';
    private static final char WARN = 'w';
    private static final char ERROR = 'e';
    /**
     * Prefix of every written line, down to the millisecond.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Day part of the file name in writeToFile, so one file collects all entries of a calendar
     * day.
     */
    private static SimpleDateFormat fillNameFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static Date date = new Date();
    private static String _ConfigFileName = "";

    /**
     * 根据tag, msg和等级，输出日志
     */
    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);
    }

    /**
     * 打开日志文件并写入日志
     */
    private static void writeToFile(char level, String tag, String msg) {
        // level and tag do not reach the file: each line holds only the timestamp and msg.
        if (_RecordLog) {
            if (null == logPath) {
                Log.e(TAG, "logPath == null \ufffd\ufffd\u03b4\ufffd\ufffd\u02bc\ufffd\ufffdLogToFile");
                return;
            }

            String fileName = logPath + "/log_" + fillNameFormat.format(new Date())
                    + ".log";
            String log = dateFormat.format(new Date()) + " " + msg + "\n";

            File file = new File(logPath);
            // Creates the Logs folder on first use so the FileOutputStream below can create the
            // file inside it.
            if (!file.exists()) {
                file.mkdirs();
            }

            BufferedWriter bw = null;
            try {
                // The true flag opens in append mode, so earlier entries of the same day are kept.
                FileOutputStream fos = new FileOutputStream(fileName, true);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write(log);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the writer flushes its buffer; without it the line could remain
                // unwritten.
                try {
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Month is Calendar.MONTH plus one because Calendar counts months from 0, so March reads 2 and
     * is written as 3. Values are not zero-padded, so day 5 appears as 5, not 05.
     */
    private static String dateToString() {
        Calendar ca = Calendar.getInstance();
        //年
        int year = ca.get(Calendar.YEAR);
        //月
        int month = ca.get(Calendar.MONTH) + 1;
        //日
        int day = ca.get(Calendar.DAY_OF_MONTH);

        return year + "\ufffd\ufffd" + month + "\ufffd\ufffd" + day + "\ufffd\ufffd";
    }

    public static void Log(String msg) {
        if (_RecordLog) {
            if (null == logPath) {
                Log.e(TAG, "logPath == null \ufffd\ufffd\u03b4\ufffd\ufffd\u02bc\ufffd\ufffdLogToFile");
                return;
            }

            // Unlike writeToFile, the file name comes from dateToString rather than
            // fillNameFormat.
            String fileName = logPath + "/log_" + dateToString() + ".log";
            String log = dateFormat.format(new Date()) + " " + msg + "\r\n";

            File file = new File(logPath);
            if (!file.exists()) {
                file.mkdirs();
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FileOutputStream os = null;
            BufferedWriter bw = null;
            try {
                // Append mode again, so repeated calls on the same day add lines to one file.
                os = new FileOutputStream(fileName, true);
                bw = new BufferedWriter(new OutputStreamWriter(os));
                bw.write(log);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the writer also closes the stream it wraps; the separate close of os is
                // then a second close of the same stream.
                try {
                    if (bw != null) {
                        bw.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
