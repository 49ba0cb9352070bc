/*
 * Decides what happens on each launch. A changed app version goes to FirstStartActivity. An old
 * stored data version rebuilds the local data. Otherwise the next screen opens straight away. The
 * rebuild clears image caches, drops and refills the lamp, scene and room tables, resets
 * preferences and may export built-in pictures to files, reporting progress to progressHandler as
 * percentages. progressHandler draws the progress dialog and, on 100, calls openNextScreen, so the
 * rebuild path and the direct path end in the same method, which resets lamp state, sets night
 * mode and picks the main or login screen.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.MyApplication;
import com.bumptech.glide.Glide;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.DefaultSceneColor;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.ui.user.LoginAndRegActivity;
import com.zalderix.multylamp.ui.user.account.AccountAuth;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.x;
import org.xutils.ex.DbException;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The stored name is compared with the installed one, and any difference, newer or older,
        // leads to the first-start screen.
        String lastVersionName = PrefsUtil.getString(this,"versionName");
        String curVersionName = AppInfoUtils.getVersionName(this);

        if (!lastVersionName.equals(curVersionName)) {
            // The current name is saved before leaving, so the next launch passes this check and
            // reaches the data checks below; the return keeps onCreate from also running them now.
            PrefsUtil.putString(this,"versionName",curVersionName);
            Intent intent = new Intent(this,FirstStartActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        AppFileUtils.init();

        //创建database文件夹
        File databasefilePath = new File(getFilesDir() + "/database");
        if (!databasefilePath.exists()) {
            databasefilePath.mkdir();
        }

        Log.i("", "ConfigUtil.getInt(this,DBVERSION,0):" + PrefsUtil.getInt(this, "dbVersion", 0));
        // 数据库版本过旧时重新初始化数据
        if (PrefsUtil.getInt(this, "dbVersion", 0) < 142) {
            Log.i("", "initData");
            // 142 is the data version that initializeData writes at its end, so a stored value of
            // 0 or anything below 142 triggers the full rebuild, and the rebuild's final message
            // 100 is what opens the next screen.
            initializeData();

        } else {
            // Data is already current, so no progress dialog is shown and the next screen is
            // chosen at once.
            openNextScreen();
        }
    }

    /**
     * 初始化数据
     */
    private void initializeData() {
        x.image().clearCacheFiles();
        x.image().clearMemCache();

        // Glide's disk cache clear must run off the main thread, so it gets its own thread; the
        // rebuild goes on without waiting for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //清除缓存图片
                Glide.get(SplashActivity.this).clearDiskCache();
            }
        }).start();

        Log.i("", "start drop table");

        // Message 0 must be handled before any other because it creates the dialog that every
        // message from 1 to 100 calls into.
        progressHandler.sendEmptyMessage(0);
        DbManager dbManager = DatabaseHolder.getInstance().getDatabase(SplashActivity.this);
        // Each table is dropped inside its own try, so a failed drop is only logged and the
        // following steps still run.
        try {
            dbManager.dropTable(Lamp.class);
            Log.i("", "drop table lamp over");
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(6);

        try {
            dbManager.dropTable(ImageSelfDefine007.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(9);

        try {
            dbManager.dropTable(JColor.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(24);

        try {
            dbManager.dropTable(Scene.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // These values are percentages set directly on the bar; the handler does not depend on
        // them rising.
        progressHandler.sendEmptyMessage(25);
        progressHandler.sendEmptyMessage(26);

        try {
            dbManager.dropTable(SceneItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(25);
        progressHandler.sendEmptyMessage(26);


        try {
            x.image().clearCacheFiles();
            x.image().clearMemCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(30);

        // Preferences are cleared before the three writes, so the version name, data version 142
        // and automatic night mode are what remain set by this method; storing 142 makes the next
        // launch skip this rebuild.
        PrefsUtil.clear(this);
        PrefsUtil.putString(this,"versionName",AppInfoUtils.getVersionName(this));
        PrefsUtil.putInt(this, "dbVersion", 142);
        PrefsUtil.putBoolean(this,"nightMode_AutoSet",true);

        progressHandler.sendEmptyMessage(33);

        try {
            // All Room rows are deleted while the table is kept, and then the rows are refilled
            // with the defaults from LampManager.
            dbManager.delete(Room.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(36);
        progressHandler.sendEmptyMessage(40);

        List<Room> rooms = LampManager.createDefaultRooms(this);

        try {
            dbManager.save(rooms);
        } catch (DbException e) {
            e.printStackTrace();
        }
        progressHandler.sendEmptyMessage(50);

        try {
            dbManager.delete(Scene.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        try {
            dbManager.delete(DefaultSceneColor.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(53);

        progressHandler.sendEmptyMessage(56);
        List<Scene> scenes = LampManager.getDefaultScenesForRooms(this);

        try {
            // saveBindingId writes each scene and copies its generated id back onto the object,
            // which is why the colors receive getSceneId only after this call. A DbException here
            // ends the whole loop, so colors of the remaining scenes are not saved.
            dbManager.saveBindingId(scenes);
            for (int i = 0; i < scenes.size(); i++) {
                Scene scene = scenes.get(i);
                for (int j = 0; j < scene.defaultSceneColors.size(); j++) {
                    scene.defaultSceneColors.get(j).setSceneId(scene.getSceneId());
                }
                dbManager.save(scene.defaultSceneColors);
            }

            Log.i("", "save scenes success!!!  scenes.size:" + scenes.size());
        } catch (DbException e) {
            e.printStackTrace();
        }

        progressHandler.sendEmptyMessage(60);

        // Built-in pictures are exported only while picVersion is below 1, and the thread sets it
        // to 1 once every picture has been handled.
        if (PrefsUtil.getInt(this, "picVersion", 0) < 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //先清空原有的cache文件
                    AppFileUtils.cleanDir(getFilesDir());
                    AppFileUtils.cleanDir(getExternalFilesDir(null));
                    AppFileUtils.cleanDirByName(getCacheDir(), "shaders_cache");
                    AppFileUtils.cleanDirByName(getExternalCacheDir(), "shaders_cache");

                    // sceneResources and sceneNames are paired by index, with 17 entries each, so
                    // an entry added to one needs a partner at the same position in the other. For
                    // example, index 6 writes roo_add to the file defaultSceneRoom_Add.
                    int[] sceneResources = {
                            R.drawable.scene_romantic,
                            R.drawable.scene_dinner,
                            R.drawable.scene_sleep,

                            R.drawable.pic_room_sitting,
                            R.drawable.pic_room_bed,
                            R.drawable.pic_room_reading,

                            R.drawable.roo_add,

                            R.drawable.scene_romantic,
                            R.drawable.scene_dinner,
                            R.drawable.scene_sleep,

                            R.drawable.seek_rgb,
                            R.drawable.pic_room_eating,
                            R.drawable.pic_room_kitchen,
                            R.drawable.pic_room_wash,
                            R.drawable.pic_room_bed,
                            R.drawable.bg_logo_on,
                            R.drawable.room_pool};
                    String[] sceneNames = {getString(R.string.Romantic), getString(R.string.Dinner), getString(R.string.Sleep),
                            getString(R.string.SittingRoom), getString(R.string.BedRoom), getString(R.string.ReadingRoom),
                            "Room_Add",
                            getString(R.string.Romantic) + "Big", getString(R.string.Dinner) + "Big", getString(R.string.Sleep) + "Big",
                            getString(R.string.RGB), getString(R.string.EatingRoom), getString(R.string.KitchenRoom), getString(R.string.WashingRoom), getString(R.string.LivingRoom),
                            "Group",
                            "RoomPool"};
                    for (int i = 0; i < sceneResources.length; i++) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), sceneResources[i]);

                        FileOutputStream out;
                        try {
                            // Each picture is written as a PNG to the app dir plus "/defaultScene"
                            // plus its name; a failed write is logged and the loop moves on to the
                            // next picture.
                            out = new FileOutputStream(AppFileUtils.getAppDir(SplashActivity.this) + "/defaultScene" + sceneNames[i]);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();

                            Log.i("", "scene pic 已经保存");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Progress runs from 60 for the first picture to 76 for the seventeenth,
                        // all below 100, so only the explicit 100 afterwards closes the dialog.
                        progressHandler.sendEmptyMessage(60 + i);
                    }

                    // This is sent from the background thread, but the handler runs it on the main
                    // thread, where it cancels the dialog and opens the next screen.
                    progressHandler.sendEmptyMessage(100);
                    PrefsUtil.putInt(SplashActivity.this, "picVersion", 1);
                }
            }).start();
        } else {
            // Pictures are already exported, so the rebuild finishes at once.
            progressHandler.sendEmptyMessage(100);
        }
    }

    private void openNextScreen() {

        LampManager.clearAll();
        // The transport's lamps went with the list (and the first start's data setup): it starts
        // afresh to find them again.
        MyApplication.getInstance().releaseResource();
        MyApplication.getInstance().initResource();
        //自动设置夜晚模式时，按当前时间决定是否开启
        if (PrefsUtil.getBoolean(SplashActivity.this,"nightMode_AutoSet")) {
            // Hours 0–6 and 19–23 count as night. For example, 18:59 gives hour 18, which is day,
            // and 19:00 is night. LampManager.nightMode always takes the same value as the stored
            // "nightMode".
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour < 7 || hour > 18) {
                LampManager.nightMode = true;
                PrefsUtil.putBoolean(SplashActivity.this,"nightMode", true);
            } else {
                LampManager.nightMode = false;
                PrefsUtil.putBoolean(SplashActivity.this,"nightMode",false);
            }
        } else {
            // With automatic mode off, the last stored choice is used unchanged.
            LampManager.nightMode = PrefsUtil.getBoolean(SplashActivity.this,"nightMode");
        }

        // Any stored sub-account lets every product into the main screen; without one, only the
        // five listed products skip the login screen.
        SubAccountManager subAccountManager = new SubAccountManager(this);
        if (AppConfig.product == ConfigEntity.Product_Entity.Multi || AppConfig.product == ConfigEntity.Product_Entity.SingleLamp || AppConfig.product == ConfigEntity.Product_Entity.HomeCenter ||
                AppConfig.product == ConfigEntity.Product_Entity.Test || AppConfig.product == ConfigEntity.Product_Entity.AWS_AUTO_Test || subAccountManager.users.size() > 0) {//Test直接可以进入MainActivity
            if (subAccountManager.users.size() > 0) {
                // Login uses the first saved sub-account with a null callback, so its result is
                // not awaited, and the main screen opens after the fixed 1000 ms delay either way.
                AccountAuth auth = new AccountAuth(this);
                auth.login(subAccountManager.users.get(0).getName(),subAccountManager.users.get(0).getPassword(),null);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }, 1000);

        } else {
            // Other products with no saved sub-account go to the login screen at once.
            startActivity(new Intent(this, LoginAndRegActivity.class));
            finish();
        }
    }

    // 当前连接的WiFi名称(去掉引号)
    private String getCurrentSsid() {
        // getSSID reports the network name wrapped in double quotes, and replaceAll removes every
        // quote, so a name reported as "Home" in quotes comes back as Home.
        WifiInfo connectionInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return (connectionInfo != null ? connectionInfo.getSSID() : null).replaceAll("\"", "");
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs there
     * even for messages from the picture thread. A value of 0 builds the dialog, 1 to 99 set the
     * bar, 100 closes it and opens the next screen, and anything above 100 is ignored.
     */
    Handler progressHandler = new Handler() {
        // Assigned only by message 0 and read by messages 1 to 100.
        ProgressDialog progressDialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {//初始化ProgressDialog
                progressDialog = new ProgressDialog(SplashActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平形式
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle("Initial lamps in your house");
                progressDialog.show();
            } else if (msg.what > 0 && msg.what < 100) {//刷新进度
                progressDialog.setProgress(msg.what);
            } else if (msg.what == 100) {//cancel ProgressDialog
                progressDialog.cancel();
                openNextScreen();
            }
        }
    };

}
