/*
 * Process-wide handler for uncaught exceptions, installed by init, which must run first because it
 * stores the Context used for the toast, device info and the crash file path. On a crash it logs
 * the error, gathers version and Build fields, shows a toast from a helper thread and writes a log
 * file. It then sleeps about a second and kills the process. A null throwable is handed to the
 * previously installed handler, if there is one.
 */
package com.zalderix.multylamp.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Tag for every log call in this class.
	 */
	private final String TAG = CrashHandler.class.getSimpleName();
    /**
     * Filled by collectDeviceInfo and written as key=value lines at the top of each crash file;
     * HashMap order means the lines follow no fixed order.
     */
    private Map<String, String> deviceInfo = new HashMap<>();//用来存储设备信息
    /**
     * Formats the current time as the readable part of the crash file name.
     */
    private DateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); //用于格式化日期,作为日志文件名的一部分
    
    private static CrashHandler instance;//CrashHandler实例
    /**
     * Handler that was installed before init, kept for the null-throwable case.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;//系统默认的UncaughtException处理类
    private Context context;//程序的Context对象
    
    
    private CrashHandler() {
    	
    }

    /**
     * Lazily creates one shared instance on first call.
     */
    public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
    }
    
    /**
     * Returns false only for a null throwable; otherwise it reports the crash and returns true,
     * which leads uncaughtException to kill the process.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        Log.e(TAG, "error : ", ex);
            
        // Device info is collected at crash time, so the file shows the app version and Build
        // values of that moment.
        collectDeviceInfo(context);
        
        //使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // A Toast needs a thread with a Looper; the crashing thread may be the main
                // thread, whose loop no longer runs, so a new thread prepares and runs its own
                // loop.
                Looper.prepare();
                Toast.makeText(context, context.getString(R.string.ErrorAndExit), Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
            
        //保存错误报告文件
        try {
            // A write failure is only printed, so the process still exits after the toast.
            saveCrashInfoToFile(ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        return true;
    }
	
	/**
	 * Returns the file name that starts with "/", or null when writing fails.
	 */
	private String saveCrashInfoToFile(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }
        
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Writes the trace of the throwable and then of each cause in turn, until getCause returns
        // null.
        do {
            ex.printStackTrace(printWriter);
	        ex = ex.getCause();
	    } while (ex != null);
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // Example name: "/ht-crash-" + formatted time + "-" + epoch millis + ".log"; the
            // millis keep names apart within the same second.
            String fileName = "/ht-crash-" + time + "-" + timestamp + ".log";
            String crashPath = AppFileUtils.getStoragePath(context);
            File dirFile = new File(crashPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            
            FileOutputStream fos = new FileOutputStream(crashPath + fileName);
            fos.write(sb.toString().getBytes());
            fos.close();
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
        }
        return null;
    }
    
    /**
     * Installs this object as the default handler for every thread and keeps the previous handler.
     */
    public void init(Context ctx) {
    	this.context = ctx;
    	
        //获取系统默认的UncaughtException处理器
    	Log.e(TAG, "error : ");
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The default handler is used only when handleException returns false (null throwable) and
		// a previous handler exists; every other case goes on to kill the process.
		if (!handleException(ex) && defaultHandler != null) {
			//如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The pause gives the toast thread time to show its message before the process is
				// killed.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			
			//退出程序
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
	
	/**
	 * Adds the app's version name and code, then every declared static field of Build, read
	 * through reflection.
	 */
	public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        
        // A field whose value is null makes toString throw; the catch logs that field and moves on
        // to the next one.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Log.d(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
	}

}
