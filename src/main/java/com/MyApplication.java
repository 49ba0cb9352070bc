/*
 * Starts the app-wide services once per process and gives other code a static handle to the
 * Application. The lamp transport (DataService) can be stopped and restarted without restarting
 * the process, and exit stops it before killing the process. The music player is created lazily
 * and then kept for the life of the process.
 */
package com;

import android.app.Application;

import com.music.service.MusicPlayService;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.CrashHandler;
import com.zalderix.multylamp.service.DataService;

import org.xutils.x;

/**
 * The app's process: readies xUtils, the shared context and the crash log at start, and runs the
 * lamp transport that AppConfig selects.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private MusicPlayService playService;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run by the init calls below can already reach the Application
        // through getInstance.
        instance = this;
        // xUtils is readied before anything else that may use it.
        x.Ext.init(this);
        BleUtils.context = this;
        CrashHandler.getInstance().init(this);
        initResource();
    }

    /** The one player that every music screen shares. */
    public synchronized MusicPlayService getPlayService() {
        // Synchronized lazy creation, so concurrent first callers still share a single player.
        if (playService == null) {
            playService = new MusicPlayService();
        }
        return playService;
    }

    public void initResource() {
        DataService.getInstance().start(this);
    }

    public void releaseResource() {
        DataService.getInstance().stop();
    }

    /**
     * The phone is about to change networks to provision a lamp, so the transport starts afresh
     * to find the lamps again.
     */
    public void onWifiConfigStart() {
        // Stop comes before start, so the old transport is shut down before a new one begins.
        releaseResource();
        initResource();
    }

    public void exit() {
        releaseResource();
        // The transport is released before the kill because nothing runs after killProcess
        // returns.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
