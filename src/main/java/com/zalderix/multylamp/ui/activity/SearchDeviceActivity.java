/*
 * Searches for lamps after Wi-Fi provisioning and lists the ones found. onCreate reads the network
 * name and password from the intent. startSearch then passes a topic built from them to each MQTT
 * device handler, starts a WifiProvisioner with this activity as its StatusCallback, and runs a
 * timer that calls searchDevices and advances a percentage display. A broadcast receiver reloads
 * the list from LampManager room -1 whenever either of its two actions arrives. While the progress
 * bar is visible, back, home and next step are refused; leaving through next step moves the listed
 * lamps to room 0 and saves them, and onDestroy withdraws the topic and stops provisioning and the
 * timer.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.MqttPublisher;
import com.zalderix.multylamp.service.device.DeviceMessageHandler;
import com.zalderix.multylamp.ui.adapter.LampListAdapter;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.view.StatusCallback;
import com.zalderix.multylamp.ui.firmware.DeviceRegistrar;
import com.zalderix.multylamp.ui.firmware.WifiProvisioner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchDeviceActivity extends BaseActivity implements StatusCallback {
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Created by startConfig, so it stays null when startSearch returns early at the empty-token
     * check; onDestroy checks for null for that reason.
     */
    private WifiProvisioner wifiConfigurator;
    private String wifiName;
    private String wifiPassword;
    private ProgressBar progressBar;
    private LampAdapter adapter;
    private TextView progressText;
    private Timer progressTimer;
    /**
     * Tick counter for the percentage display. It rises by 3 per tick and is read and written only
     * inside runOnUiThread, so the timer thread never touches it.
     */
    private int progressStep;
    private TextView nextStepView;

    /**
     * Hands every lamp in room -1 and room 0 to its own DeviceRegistrar, one registrar per lamp,
     * with this activity as context; called once, at the end of onCreate.
     */
    private void registerLamps() {
        List<Lamp> lamps = LampManager.getLampsByRoom(-1);
        lamps.addAll(LampManager.getLampsByRoom(0)); //空的房间里的灯也都取出来
        // 注册设备
        for (Lamp lamp : lamps) {
            DeviceRegistrar registrar = new DeviceRegistrar();
            registrar.registerDevice(this, lamp);
        }
    }

    /**
     * Reloads the list from room -1 on either action set up in buildReceiverFilter. It is
     * registered in onCreate only after adapter is assigned and is unregistered in onDestroy, so
     * adapter is set whenever this runs.
     */
    BroadcastReceiver lampReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zalderix.multylamp.service.ACTION_NewLampAdded") || intent.getAction().equals("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE")) {
                adapter.setNewData(LampManager.getLampsByRoom(-1));
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Passed to the WifiProvisioner built in startConfig; each provisioning result it reports is
     * handed to onConfigResult.
     */
    private IEsptouchListener configCallback = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult device) {
            onConfigResult(device);
        }
    };

    private void onConfigResult(IEsptouchResult device) {

    }

    /**
     * Binds each Lamp to an item_add_device row: the icon through LampListAdapter.setLampIcon and
     * the lamp name in the name view; convert only delegates to bindLamp.
     */
    class LampAdapter extends BaseQuickAdapter<Lamp, BaseViewHolder> {

        public LampAdapter(int layoutResId, @Nullable List<Lamp> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Lamp item) {
            bindLamp(helper, item);
        }

        protected void bindLamp(BaseViewHolder holder, Lamp item) {
            ImageView imageView = holder.getView(R.id.imageView2);
            LampListAdapter.setLampIcon(imageView, item);
            holder.setText(R.id.name, item.getName());
        }
    }

    // 开始配网
    private void startConfig() {
        // This activity is both the StatusCallback and the owner of configCallback, so status
        // calls and device results both come back here; each search builds a new provisioner.
        wifiConfigurator = new WifiProvisioner(this, this, configCallback);
        wifiConfigurator.addDevices(wifiName, wifiPassword);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through handleExit so a running search cannot be left with the back key;
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow follows the same rule as the back key.
            case android.R.id.home:
                handleExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleExit() {
        // The visible progress bar serves as the in-progress flag: while it shows, a wait dialog
        // replaces finishing. It turns GONE only in hideProgressDelayed, 3 s after that call.
        if (progressBar.getVisibility() == View.VISIBLE) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setMessage(getString(R.string.PleaseWaitForAMoment));
            messageDialog.setType(1);
            messageDialog.show();
        } else {
            finish();
        }
    }

    private IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter("com.zalderix.multylamp.service.ACTION_NewLampAdded");
        filter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");

        return filter;
    }

    private void startSearch() {
        // 如果token为空,说明没有连上服务器,进行提示,并结束本页面
        if (TextUtils.isEmpty(PermissionUtils.currentUser.getToken())) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.TokenNull));
            dialog.setMessage(getString(R.string.ServerNotConnected));
            dialog.setType(1);
            dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });

            dialog.show();
            return;
        }

        // The same handler list is captured by the timer task below, so later ticks reach the
        // handlers that were present when the search began.
        final List<DeviceMessageHandler> devices = MqttPublisher.getInstance().getDevices();
        try {
            for (DeviceMessageHandler controller : devices) {
                // The topic is the network name followed directly by the password with no
                // separator: name "home" and password "pw1" give "deviceConfig/homepw1". onDestroy
                // builds the same string for onConnectionLost, so the two must stay in step.
                controller.onTopicSubscribed("deviceConfig/" + wifiName + wifiPassword);
            }

            // 开始自动配网
            startConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(getString(R.string.NetworkError));
            dialog.setMessage(getString(R.string.ServerNotConnected));
            dialog.setType(1);
            dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
            dialog.show();
        }

        // 显示搜索进度
        if (progressTimer != null) {
            // Cancelling the previous timer keeps a repeated search, started from the try-again
            // dialog, from running two tick loops at once.
            progressTimer.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("0%");
        progressTimer = new Timer();
        progressStep = 0;
        // The first tick comes after 2 s, then one every 3 s. Reaching 100% does not stop the
        // timer, so searchDevices keeps being called until onDestroy or the next search.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so searchDevices is called off the UI thread; only the
                // view updates are posted back.
                for (DeviceMessageHandler controller : devices) {
                    controller.searchDevices();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // progressStep goes 0, 3, …, 21 and shows 0%, 12%, …, 84% on eight ticks.
                        // The ninth tick sees 24 and pins the display at 100%, about 2 s plus 8 ×
                        // 3 s, or 26 s, after the start.
                        if (progressStep <= 23) {
                            progressBar.setProgress(progressStep * 4);
                            progressText.setText((progressStep * 4) + "%");
                            progressStep += 3;
                        } else {
                            progressBar.setProgress(100);
                            progressText.setText("100%");
                        }
                    }
                });
            }
        }, 2000, 3000);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        wifiName = intent.getStringExtra("userWifiName");
        wifiPassword = intent.getStringExtra("userWifiPassword");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progressText);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE); //先隐藏
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry reuses the provisioner from startConfig with the same credentials;
                // setRetryText is what makes this button visible.
                wifiConfigurator.addDevices(wifiName, wifiPassword);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts from room -1, the same source that the receiver and the next-step button
        // use.
        adapter = new LampAdapter(R.layout.item_add_device, LampManager.getLampsByRoom(-1));
        recyclerView.setAdapter(adapter);

        // 设置标题
        setToolbarTitle(getString(R.string.AddLight));

        // startSearch uses progressBar and progressText, so it must run after they are looked up
        // above.
        startSearch();

        // 注册广播，接收设备
        registerReceiver(lampReceiver, buildReceiverFilter());
        nextStepView = (TextView) findViewById(R.id.nextStep);
        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //表示正在配网
                if (progressBar.getVisibility() == View.VISIBLE) {
                    MessageDialog messageDialog = new MessageDialog(SearchDeviceActivity.this);
                    messageDialog.setMessage(getString(R.string.PleaseWaitForAMoment));
                    messageDialog.setType(1);
                    messageDialog.show();
                } else {
                    List<Lamp> lamps = LampManager.getLampsByRoom(-1);
                    // 让所有新添加的灯都显示，即全部添加到0房间里
                    for (Lamp lamp : lamps) {
                        lamp.setRoomId(0);
                    }
                    // saveLampsToDb takes no lamp list, so it runs once, after every room id has
                    // been changed.
                    LampManager.saveLampsToDb(SearchDeviceActivity.this);

                    LampManager.sendTimeSync();
                    finish();
                }
            }
        });

        findViewById(R.id.noBlue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog messageDialog = new MessageDialog(SearchDeviceActivity.this);
                messageDialog.setMessage(getString(R.string.NoBlueAlert));
                messageDialog.setGravity(Gravity.START);
                messageDialog.setType(1);
                messageDialog.setConfirmText(getString(R.string.TryAgain));
                messageDialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Try again is ignored while a search is already running; otherwise
                        // startSearch restarts the timer and resets the percentage.
                        if (progressBar.getVisibility() == View.VISIBLE) return;
                        startSearch();
                    }
                });
                messageDialog.show();
            }
        });

        // Registration runs once per screen, after the first search has been started.
        registerLamps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors startSearch: stop list updates, send each handler onConnectionLost with
        // the same deviceConfig topic, then cancel the provisioner and the timer, either of which
        // may be null if startSearch stopped at the token check.
        unregisterReceiver(lampReceiver);

        List<DeviceMessageHandler> devices = MqttPublisher.getInstance().getDevices();
        for (DeviceMessageHandler controller : devices) {
            controller.onConnectionLost("deviceConfig/" + wifiName + wifiPassword);
        }

        if (wifiConfigurator != null) wifiConfigurator.cancel();

        if (progressTimer != null) progressTimer.cancel();

        // Each lamp still in room -1 is sent 228 and 255 and given room 0. Nothing here calls
        // saveLampsToDb, so the room change touches only the Lamp objects.
        List<Lamp> lamps = LampManager.getLampsByRoom(-1);
        for (Lamp lamp : lamps) {
            DataService.getInstance().send(this, lamp.getMac(), 228, 255);
            lamp.setRoomId(0);
        }
        super.onDestroy();
    }

    @Override
    public void hideProgressDelayed(int type) {
        // The type argument is ignored. Both progress views hide 3 s after the call, and only then
        // do back, home and next step stop showing the wait dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        }, 3000);
    }

    @Override
    public void setInfo(String text) {
        // Status text is shown as a long toast rather than in a view on this screen.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** The retry button (search again) shows once a search has ended, labelled with the text. */
    @Override
    public void setRetryText(String text) {
        fab.setContentDescription(text);
        fab.setVisibility(View.VISIBLE);
    }

}
