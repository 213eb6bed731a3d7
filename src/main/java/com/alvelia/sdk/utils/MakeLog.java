/*
 * Mirrors log messages to logcat and, once initialized, to a file in the app's external files
 * directory under "alvelia". initMakeLog opens one shared static stream, and opening it overwrites
 * any existing file of that name. The level methods v, d, i, w and e prefix the tag, send the
 * message to logcat under "Alvelia", then append a timestamped, level-labelled line to the file.
 * Before initMakeLog succeeds, or after closeLog, the file writes are silently skipped.
 */
package com.alvelia.sdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 创建和写入Log文件
 *
 */
public class MakeLog {

    private static String TAG = MakeLog.class.getName();
    private static String logFilePath;

    static FileOutputStream m_outputStream;

    /**
     * 初始化Log文件
     *
     * @param logName
     */
    public synchronized static void initMakeLog(String logName, Context ctx) {
        // Repeated calls keep the first stream, so a different logName passed after a successful
        // init is ignored until closeLog runs.
        if (m_outputStream != null) {
            return;
        }
        try {
            // getExternalFilesDir may return null when storage is unavailable; the resulting
            // exception is caught below and the stream stays null.
            File logFileDirFile = ctx.getExternalFilesDir("alvelia");
            String logFileDir = logFileDirFile.getAbsolutePath();
            if(!logFileDirFile.exists()){
                logFileDirFile.mkdirs();
            }
            logFilePath = logFileDir+"/"+logName;
            File logFile = new File(logFilePath);

            if (logFile == null) {
                Log.e(TAG, "create file failed, can't write log to file");
                return;
            }

            // Passing false opens the file in overwrite mode, so each init discards the previous
            // log.
            m_outputStream = new FileOutputStream(logFile, false);
        } catch (Exception e) {
            Log.e(TAG, "Failure to create stream of file logger. error message:"+e.toString());
            return;
        }
        if(m_outputStream != null){
            Log.i(TAG, "Success to create stream of file logger.");
        }else{
            Log.e(TAG, "Failure to create stream of file logger. m_outputStream is null");
        }

    }

    /**
     * 向Log文件写入字符串
     *
     * @param content
     */
    synchronized static private void appendStringToLogFile(String content) {
        // Lets callers log before init without error; the message still reaches logcat.
        if(m_outputStream == null){//not init log stream
            return;
        }

        try {
            m_outputStream.write(content.getBytes());
            m_outputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "appendStringToLogFile error " + e.toString());
        }
    }

    public static String getLogFilePath(){
        return logFilePath;
    }

    public static void v(String tag, String msg){
        msg = "["+tag+"]"+msg;
        Log.v("Alvelia", msg);
        appendStringToLogFile(getCurrentDate()+"[verbose]"+ msg+"\n");
    }

    public static void d(String tag, String msg){
        // Example: d("Net", "ok") writes "[Net]ok" to logcat and "<timestamp>[debug][Net]ok" plus
        // a newline to the file.
        msg = "["+tag+"]"+msg;
        Log.d("Alvelia", msg);
        appendStringToLogFile(getCurrentDate()+"[debug]"+ msg+"\n");
    }

    public static void i(String tag, String msg){
        msg = "["+tag+"]"+msg;
        Log.i("Alvelia", msg);
        appendStringToLogFile(getCurrentDate()+"[information]"+ msg+"\n");
    }

    public static void w(String tag, String msg){
        msg = "["+tag+"]"+msg;
        Log.w("Alvelia", msg);
        appendStringToLogFile(getCurrentDate()+"[warning]"+ msg+"\n");
    }

    public static void e(String tag, String msg){
        msg = "["+tag+"]"+msg;
        Log.e("Alvelia", msg);
        appendStringToLogFile(getCurrentDate()+"[error]"+ msg+"\n");
    }

    private static String getCurrentDate() {
        // A new formatter per call avoids sharing a SimpleDateFormat across threads, since the
        // level methods are not synchronized.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * 关闭Log文件
     *
     *
     */
    public synchronized static void closeLog() {
        if (m_outputStream == null) {
            return;
        }
        try {
            m_outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "closeLog error " + e.toString());
        }
        // Clearing the field makes later writes no-ops and lets initMakeLog open a new stream.
        m_outputStream = null;
    }

}
