/*
 * Waits for lamps to connect before opening the control screen. If addresses arrive in the intent,
 * a short-lived thread asks for a connection by broadcast. stateReceiver then listens for a
 * system-state or new-lamp broadcast, gathers the connected lamps into LampManager.pendingLamps
 * and calls openNextScreen. hasLaunched is shared by these paths: it blocks a second start of the
 * next screen, suppresses the 30-second failure dialog and decides in onDestroy whether the whole
 * app exits.
 */
package com.zalderix.multylamp.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.MyApplication;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;

import java.util.List;

public class SplashActivity2 extends BaseActivity {
    /**
     * Set only in openNextScreen and false until then.
     */
    private boolean hasLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //不显示窗口标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //启动界面初始化
        setContentView(R.layout.activity_splash);

        // Registered before the connect request is sent and unregistered in onDestroy.
        registerReceiver(stateReceiver, buildStateFilter());
        final String[] addresses = getIntent().getStringArrayExtra("address");
        final String ip = getIntent().getStringExtra("ip");
        final String mac = getIntent().getStringExtra("mac");
        // Without addresses no connect request is sent, and unless one of the filtered broadcasts
        // arrives, the 30-second timer shows the failure dialog.
        if (addresses != null && addresses.length > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 200 ms before sending the request; an interrupt is only logged and
                        // the request is sent at once.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECT");
                    intent.putExtra("address", addresses);
                    // ip and mac are passed on exactly as they came, null if the starting intent
                    // lacked them.
                    intent.putExtra("ip", ip);
                    intent.putExtra("mac", mac);
                    sendBroadcast(intent);
                }
            }).start();
        }

        // Thirty seconds after creation, the failure dialog appears if openNextScreen has not yet
        // set hasLaunched.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasLaunched) {
                    showConnectFailedDialog();
                }
            }
        }, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        // If the activity closes without opening the next screen, Bluetooth is turned off when
        // BLEDeviceListActivity.bluetoothEnabledByUser is set, and the whole app exits.
        if (!hasLaunched) {
            if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
                if (BLEDeviceListActivity.bluetoothEnabledByUser) {
                    BluetoothAdapter adapter = ((BluetoothManager) SplashActivity2.this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                    adapter.disable();
                }
            }
            MyApplication.getInstance().exit();
        }
    }

    /**
     * Every broadcast of either filtered action schedules one collect-and-open run. Multi and
     * HomeCenter wait 2000 ms instead of 100, so a HomeCenter build collects lamps two seconds
     * after the broadcast. Later runs find hasLaunched already true and start nothing.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // delay before collecting the connected lamps
            int delayTime = 100;
            if (ConfigEntity.Product_Entity.Multi == AppConfig.product || AppConfig.product == ConfigEntity.Product_Entity.HomeCenter) {
                delayTime = 2000;
            }
            Log.i("", "delayTime:" + delayTime);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    collectConnectedLamps();
                    openNextScreen();
                }
            }, delayTime);
        }
    };

    /**
     * 切换到目标Activity
     *
     */
    private void openNextScreen() {
        Intent intent;
        // Test and SingleLamp open the configured AppConfig.mainActivityClass, and every other
        // product opens MainActivity.
        if (AppConfig.product == ConfigEntity.Product_Entity.Test) {
            intent = new Intent(this, AppConfig.mainActivityClass);
        } else if (AppConfig.product == ConfigEntity.Product_Entity.SingleLamp) {
            intent = new Intent(this, AppConfig.mainActivityClass);
            // For SingleLamp, the selected lamps are appended to allLamps and pendingLamps is
            // rebuilt, so connected selected lamps end up in it.
            if (LampManager.selectedLamps.size() != 0) {
                LampManager.allLamps.addAll(LampManager.selectedLamps);
                collectConnectedLamps();
            }
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // startActivity happens only on the first call, while finish runs on every call.
        if (hasLaunched == false) {
            this.startActivity(intent);
        }
        hasLaunched = true;

        this.finish();
    }

    private static IntentFilter buildStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
        // A lamp the app did not know yet arrives as a new lamp.
        filter.addAction("com.zalderix.multylamp.service.ACTION_NewLampAdded");

        return filter;
    }

    /**
     * The dialog cannot be closed by back or an outside touch, so its buttons are the way out.
     * Both dismiss and finish, which with hasLaunched still false makes onDestroy exit the app.
     */
    private void showConnectFailedDialog() {
        final BounceTopEnter animation = new BounceTopEnter();
        final SlideBottomExit animator = new SlideBottomExit();
        final NormalDialog dialog = new NormalDialog(SplashActivity2.this);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        try {
            dialog.title("Kindness Alert")
                    .content("There is something wrong with your device or you chose a wrong device.Please try again.")
                    .btnText("", "OK")
                    .showAnim(animation)
                    .dismissAnim(null).show();
        } catch (Exception e) {

        }
        dialog.setOnBtnClickL(new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                dialog.dismiss();
                SplashActivity2.this.finish();
            }
        },new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
                SplashActivity2.this.finish();
            }
        });
    }

    //把所有已经连接上的灯泡先预存在PendingLamps中
    private void collectConnectedLamps() {
        // pendingLamps is emptied first, so each call leaves it holding exactly the lamps of
        // allLamps that report isConnected at that moment, in allLamps order.
        LampManager.pendingLamps.clear();
        List<Lamp> lamps = LampManager.allLamps;
        for (int i = 0; i < lamps.size(); i++) {
            if (lamps.get(i).isConnected()) {
                Log.i("", "controllingLamps add:" + i);
                LampManager.pendingLamps.add(lamps.get(i));
            }
        }
    }

}
