/*
 * Stand-in for xUtils3's entry point (org.xutils.x), which no registry here serves: hands out the
 * database, image and http managers once x.Ext.init has been given the application.
 */
package org.xutils;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.http.HttpManager;
import org.xutils.image.ImageManager;

import java.util.HashMap;
import java.util.Map;

public final class x {
    private static Application app;
    private static final Map<String, DbManager> databases = new HashMap<>();
    private static final ImageManager imageManager = new ImageManager();
    private static final HttpManager httpManager = new HttpManager();

    public static class Ext {
        public static synchronized void init(Application application) {
            app = application;
            databases.clear();
        }
    }

    public static synchronized DbManager getDb(DbManager.DaoConfig config) {
        DbManager db = databases.get(config.dbName);
        if (db == null || !db.getDatabase().isOpen()) {
            SQLiteDatabase database = app.openOrCreateDatabase(config.dbName, 0, null);
            db = new DbManager(database, config);
            databases.put(config.dbName, db);
        }
        return db;
    }

    public static ImageManager image() {
        return imageManager;
    }

    public static HttpManager http() {
        return httpManager;
    }
}
