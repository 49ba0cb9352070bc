/*
 * Hands out one shared xUtils DbManager for the lamp.db database, built lazily from one DaoConfig
 * that allows transactions and turns on write-ahead logging each time the database is opened. The
 * manager sits in a static field, so every caller, whatever Context it passes, gets the same
 * object. resetDatabase clears that field, and the next getDatabase call then builds a manager
 * again through x.getDb with the same config.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.os.Environment;

import org.xutils.DbManager;
import org.xutils.x;

public class DatabaseHolder {
    public static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String dbName = "lamp.db";
    private static DatabaseHolder instance = new DatabaseHolder();
    public static DatabaseHolder getInstance(){
        return instance;
    }
    private DbManager.DaoConfig dbConfig = new DbManager.DaoConfig()
                    .setDbName(dbName)
                            .setAllowTransaction(true)
                            .setDbOpenListener(new DbManager.DbOpenListener() {
                                @Override
                                public void onDbOpened(DbManager db) {
                                    db.getDatabase().enableWriteAheadLogging();//开启WAL
                                }
                            });
    private static DbManager dbInstance;

    public static void resetDatabase() {
        if(dbInstance!=null){
            dbInstance = null;
        }
    }

    public DbManager getDatabase(Context context){
        if(dbInstance!=null){
            return dbInstance;
        }else {
            dbInstance = x.getDb(dbConfig);
            return dbInstance;
        }
    }
}
