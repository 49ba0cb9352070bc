package com;

import android.app.Application;

import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.CrashHandler;

import org.xutils.x;

/**
 * The app's process: readies xUtils, the shared context and the crash log at start.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        BleUtils.context = this;
        CrashHandler.getInstance().init(this);
    }
}
