/*
 * Detects main-thread messages that run longer than a second and saves the main thread's stack to
 * a file. start installs a Printer on the main Looper, which is called with ">>>>> Dispatching"
 * before each message and "<<<<< Finished" after it. The first posts a dump task with a 1000 ms
 * delay to a background HandlerThread, and the second removes it, so the dump runs only when a
 * message is still running after that delay. start(path) must be called first, because the task
 * reads the static logPath it sets.
 */
package com.zalderix.multylamp.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LooperMonitor {

    /**
     * Created eagerly when the class loads, which also starts the "log" HandlerThread.
     */
    private static LooperMonitor instance = new LooperMonitor();
    private HandlerThread monitorThread = new HandlerThread("log");
    private Handler handler;
    private static String logPath;

    /**
     * The handler runs on the monitor thread's looper, so a stuck main thread can still be
     * sampled.
     */
    private LooperMonitor() {
        monitorThread.start();
        handler = new Handler(monitorThread.getLooper());
    }

    public static LooperMonitor getInstance() {
        return instance;
    }

    /**
     * One shared Runnable, so removeCallbacks cancels the dump that the matching startMonitoring
     * posted.
     */
    private static Runnable stackDumpTask = new Runnable() {

        @Override
        public void run() {
            StringBuilder builder = new StringBuilder();
            // Takes the main thread's stack at the moment the delay ends, showing what it is busy
            // with one second into the message.
            StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                builder.append(stackTraceElement.toString() + "\n");
            }
            Log.e("TAG-超时1秒", builder.toString());
            saveAnrLog(builder.toString(), logPath);
        }
    };

    private static String saveAnrLog(String msg, String logPath) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); //用于格式化日期,作为日志文件名的一部分

        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            String fileName = "/ht-no-response-" + time + "-" + timestamp + ".log";
            File dirFile = new File(logPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(logPath + fileName);
            fos.write(msg.getBytes());
            fos.close();
            return fileName;
        } catch (Exception e) {
            Log.e("tag", "an error occured while writing file...", e);
        }
        return null;
    }

    /**
     * Replaces any message-logging Printer already set on the main Looper.
     */
    public void start(String path) {
        logPath = path;
        Looper.getMainLooper().setMessageLogging(new Printer() {

            @Override
            public void println(String x) {
                // The prefix test means only the Looper's begin and end lines start or stop the
                // timer.
                if (x.startsWith(">>>>> Dispatching")) {
                    LooperMonitor.getInstance().startMonitoring();
                }
                if (x.startsWith("<<<<< Finished")) {
                    LooperMonitor.getInstance().stopMonitoring();
                }
            }
        });
    }

    /**
     * Schedules a dump 1000 ms from now; it runs unless stopMonitoring is called first.
     */
    public void startMonitoring() {
        handler.postDelayed(stackDumpTask, 1000);
    }

    //处理完消息之后移除消息
    public void stopMonitoring() {
        // Drops the pending dump when the message finishes within the limit.
        handler.removeCallbacks(stackDumpTask);
    }
}
