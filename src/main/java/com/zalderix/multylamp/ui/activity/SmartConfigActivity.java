/*
 * Runs Wi-Fi provisioning for lamps and lets the user continue once one connects. onCreate reads
 * the network name and password from the intent and starts a WifiProvisioner, with this activity
 * as StatusCallback and configCallback as the result listener. setInfo, setRetryText and
 * hideProgressDelayed update the info text and the retry button. Each connected device is passed
 * to every MQTT device handler and reveals a button that restarts the transport and opens
 * MainActivity. The retry button either continues to CheckConfigResultActivity or provisions again
 * when the phone is on the same network; in the auto-test product a timer presses it whenever it
 * shows.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.service.AutoTestRunner;
import com.zalderix.multylamp.service.ConnectionListener;
import com.zalderix.multylamp.service.MqttPublisher;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.view.StatusCallback;
import com.zalderix.multylamp.ui.firmware.WifiProvisioner;

import java.util.Timer;
import java.util.TimerTask;

public class SmartConfigActivity extends BaseActivity implements View.OnClickListener, StatusCallback {
    private TextView infoText;
    private ImageView progressImage;
    private Button retryButton;
    private Button goToAppButton;
    private Timer timer;
    private String wifiName;
    private String wifiPassword;

    private void initViews() {
        // The progress image's animation starts here and is not stopped anywhere in this class.
        infoText = (TextView) findViewById(android.support.v4.R.id.info);

        progressImage = (ImageView) findViewById(R.id.progressImage);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.myprogressbar);
        progressImage.startAnimation(animation);

        retryButton = (Button) findViewById(R.id.btnTraAgain);
        retryButton.setOnClickListener(this);

        goToAppButton = (Button) findViewById(R.id.btnGoToApp);
        goToAppButton.setOnClickListener(this);
    }

    private IEsptouchListener configCallback = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult device) {
            onConnected(device);
        }
    };

    private WifiProvisioner wifiConfigurator;

    private void onConnected(final IEsptouchResult device) {
        // The lamp that answered is found as a discovery answer would find it.
        for (DeviceMessageHandler handler : MqttPublisher.getInstance().getDevices()) {
            ((ConnectionListener) handler).onIpFound(device.getInetAddress().getHostAddress() + "xxx" + device.getBssid());
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = device.getBssid() + " is connected to the wifi";
                Toast.makeText(SmartConfigActivity.this, msg, Toast.LENGTH_LONG).show();
                // In the auto-test product the go-to-app button stays hidden, so only the retry
                // path is driven there.
                if (AppConfig.product==ConfigEntity.Product_Entity.AWS_AUTO_Test){
                    return;
                }
                goToAppButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideProgressDelayed(int type) {
        // type goes straight to setVisibility, so it must be a View visibility value such as
        // View.VISIBLE or View.GONE.
        retryButton.setVisibility(type);
    }

    @Override
    public void setInfo(String text) {
        // Prefixing an empty string shows a null text as the word null.
        infoText.setText("" + text);
    }

    @Override
    public void setRetryText(String text) {
        // This label also decides what the retry button does in onClick.
        retryButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGoToApp:
                // Restarts the transport before opening MainActivity, so it finds the lamps anew.
                MqttPublisher.getInstance().stop();
                ((MyApplication) getApplication()).initResource();

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();

                break;

            case R.id.btnTraAgain:
                // After a provisioning that found lamps, the button goes on to set them up.
                if (getString(R.string.ContinueToConfigLamp).equals(retryButton.getText().toString())) {
                    startActivity(new Intent(this, CheckConfigResultActivity.class));
                    finish();
                    break;
                }
                // 配网前,检查手机连接的wifi和设置的是否一致
                WifiHelper wifiHelper = new WifiHelper(this);
                String currentWifiName = wifiHelper.getCurrentSsid();
                // A different SSID shows a dialog whose confirm opens the system Wi-Fi settings;
                // nothing is provisioned in that case.
                if (!currentWifiName.equals(wifiName)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setType(1);
                    messageDialog.setMessage(getString(R.string.AutoConnectWifiFailed));
                    messageDialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                    messageDialog.show();
                    return;
                }

                // Hiding the button first blocks another press during this run, including the
                // auto-test timer's click, until hideProgressDelayed shows it again.
                retryButton.setVisibility(View.GONE);
                infoText.setText(getString(R.string.ConfigingWifi));
                wifiConfigurator.addDevices(wifiName, wifiPassword);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_configing);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ConfigingWifi));

        initViews();
        Intent intent = getIntent();
        wifiName = intent.getStringExtra("userWifiName");
        wifiPassword = intent.getStringExtra("userWifiPassword");
        // The provisioner is created unconditionally here, so onClick and onDestroy use it without
        // a null check.
        wifiConfigurator = new WifiProvisioner(this, this, configCallback);
        wifiConfigurator.addDevices(wifiName, wifiPassword);
        if (AppConfig.product == ConfigEntity.Product_Entity.AWS_AUTO_Test) {
            timer = new Timer();
            // Checks every second from the timer thread. When the retry button shows, it waits one
            // more second and clicks it on the UI thread, repeating provisioning without user
            // input.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (retryButton.getVisibility() == View.VISIBLE) {
                        try {
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    retryButton.performClick();
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1000, 1000);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The test item, id 1, exists only in the auto-test product, which is the only way id 1
        // reaches onOptionsItemSelected.
        if (AppConfig.product == ConfigEntity.Product_Entity.AWS_AUTO_Test)
            menu.add(1, 1, 1, "开始测试").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // run is called directly on the calling thread, which here is the UI thread.
                new AutoTestRunner().run();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the provisioner and, in the auto-test product, the click timer once the screen
        // closes.
        wifiConfigurator.cancel();
        if (timer != null)
            timer.cancel();
    }


}
