/*
 * Lets the user choose a home Wi-Fi network and password and hands them to the next lamp-setup
 * screen. Network names come from UserWifi rows saved through the xUtils DbManager and from
 * WifiManager scan results, held together in wifiList and shown in a drop-down popup. When the
 * next-step button is clicked, the entry is saved and the jumpToSmartConfig flag (read from the
 * intent, default true) picks the route. One route is tryAutoConnect, which joins the chosen
 * network and opens the smart-config or device-search screen. The other is connectToWifi, which
 * gathers lamp-device SSIDs from wifiList and opens ConfigingWifiActivity. Several steps wait on
 * fixed Handler delays of 3 or 5 seconds rather than on scan-complete callbacks.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.helper.ViewCache;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.entity.UserWifi;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class InputWifiActivity extends BaseActivity implements View.OnClickListener {
    private DbManager dbManager;
    private EditText passwordEdit;
    private TextView wifiNameView, nextStepView, hintView;
    private PopupWindow wifiPopup;

    private WifiManager wifiManager;
    private UserWifi userWifi;
    private WifiListAdapter wifiAdapter;
    private ProgressDialog progressDialog;
    private Button seePswButton;
    /**
     * Toggled by the eye button. When true, the password field shows plain text.
     */
    private boolean passwordVisible;
    /**
     * The currently connected SSID with its quotes stripped, updated by refreshCurrentSsid. It is
     * null when WifiManager gives no connection info.
     */
    private String ssid;
    private WifiHelper wifiConnector;
    /**
     * Set only by connectToWifi. The 5 s check in tryAutoConnect and the broadcast receiver read
     * it, so the failure dialog and a repeated auto-connect are skipped once the next step has
     * started.
     */
    private boolean wifiConnected;
    private boolean jumpToSmartConfig;
    MessageDialog alertDialog;
    /**
     * The shared network list used by the popup adapter, the lamp-SSID search and the empty
     * checks. Only loadSavedWifis clears it; updateScanResults only appends to it.
     */
    private List<UserWifi> wifiList = new ArrayList<>();

    /**
     * Marks the connection as made, closes the progress dialog and moves on to the next setup
     * screen. The wifiName argument is used only as a fallback when userWifi has no name. The
     * finish() at the end runs on every path except the no-lamps path, which returns early so the
     * user stays on this screen.
     */
    private void connectToWifi(String wifiName) {

        wifiConnected = true;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (jumpToSmartConfig) {
            startConfigActivity();
        } else {
            // Collects each distinct SSID that LampManager recognises as a lamp device name,
            // keeping the order of wifiList. For example, if wifiList holds Home, LampA, LampA,
            // the result is just LampA, assuming only LampA is recognised.
            ArrayList<String> deviceNameList = new ArrayList<>();
            for (int i = 0; i < wifiList.size(); i++) {
                if (LampManager.isMusicDeviceName(wifiList.get(i).getName())) {
                    if (!deviceNameList.contains(wifiList.get(i).getName())) {
                        deviceNameList.add(wifiList.get(i).getName());
                    }
                }
            }

            // When no lamp networks are listed, a fresh scan starts and the same search runs again
            // after 5 s. Either way the activity is not finished from here.
            if (deviceNameList.size() == 0) {
                Toast.makeText(this, "No lamps found.", Toast.LENGTH_SHORT).show();
                progressDialog.setMessage("No lamps found and searching new lamp");
                progressDialog.show();
                wifiManager.startScan();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // updateScanResults only appends unseen SSIDs, so the earlier entries are
                        // searched again together with any new ones.
                        updateScanResults();
                        ArrayList<String> deviceNameList = new ArrayList<>();
                        for (int i = 0; i < wifiList.size(); i++) {
                            if (LampManager.isMusicDeviceName(wifiList.get(i).getName())) {
                                if (!deviceNameList.contains(wifiList.get(i).getName())) {
                                    deviceNameList.add(wifiList.get(i).getName());
                                }
                            }
                        }

                        if (deviceNameList.size() == 0) {
                            Toast.makeText(InputWifiActivity.this, "No lamps found.", Toast.LENGTH_SHORT).show();
                        } else {
                            // In this delayed branch the name falls back to the text in the name
                            // view, while the immediate branch below falls back to the wifiName
                            // argument.
                            if (userWifi.getName() == null) {
                                userWifi.setName(wifiNameView.getText().toString());
                            }

                            userWifi.setPassword(passwordEdit.getText().toString());
                            // The name, the password and the list of lamp SSIDs travel to
                            // ConfigingWifiActivity as extras under these keys.
                            Intent configIntent = new Intent(InputWifiActivity.this, ConfigingWifiActivity.class);
                            configIntent.putExtra("userWifiName", userWifi.getName());
                            configIntent.putExtra("userWifiPassword", userWifi.getPassword());
                            configIntent.putStringArrayListExtra("deviceWifiNameList", deviceNameList);
                            startActivity(configIntent);
                        }


                    }
                }, 5000);

                return;
            }
            if (userWifi.getName() == null) {
                userWifi.setName(wifiName);
            }

            userWifi.setPassword(passwordEdit.getText().toString());
            Intent configIntent = new Intent(InputWifiActivity.this, ConfigingWifiActivity.class);
            configIntent.putExtra("userWifiName", userWifi.getName());
            configIntent.putExtra("userWifiPassword", userWifi.getPassword());
            configIntent.putStringArrayListExtra("deviceWifiNameList", deviceNameList);
            startActivity(configIntent);

        }
        finish();
    }

    /**
     * The guide opens while the "FirstConfig" preference is missing or true. The flag is then
     * written as false, so later starts skip the guide.
     */
    private void showGuideIfFirstRun() {
        if (PrefsUtil.getBoolean(this, "FirstConfig", true).booleanValue()) {
            startActivity(new Intent(this, GuideLmapConfigActivity.class));
        }
        PrefsUtil.putBoolean(this, "FirstConfig", false);

    }

    /**
     * Starts a scan, shows a blank progress dialog, and after 3 s merges whatever results
     * WifiManager holds into wifiList. The delay gives the asynchronous scan time to finish before
     * getScanResults is read.
     */
    private void scanWifiWithDelay() {
        wifiManager.startScan();
        progressDialog.setMessage("");
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScanResults();
                progressDialog.dismiss();
            }
        }, 3000);
    }

    private void bindViews() {
        wifiNameView = (TextView) findViewById(R.id.name);
        hintView = (TextView) findViewById(R.id.editText3);
        seePswButton = (Button) findViewById(R.id.btnSeePsw);
        nextStepView = (TextView) findViewById(R.id.nextStep);
        wifiNameView.setOnClickListener(this);
        seePswButton.setOnClickListener(this);
        passwordEdit = (EditText) findViewById(R.id.psw);
        passwordEdit.setOnClickListener(this);
        nextStepView.setOnClickListener(this);

    }

    /**
     * The popup, its list view and its adapter are built on first use and reused afterwards. Each
     * call rebuilds the adapter's rows from wifiList before showing the popup below the name view.
     */
    private void showWifiPopup() {
        Log.i("", "init and showPopupWindow");
        if (wifiPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.pop_wifi, null);

            // The popup is as wide as the name view and 800 pixels tall. The final true makes it
            // focusable, so it takes touch and key input while shown.
            wifiPopup = new PopupWindow(contentView,
                    wifiNameView.getWidth(), 800, true);
            wifiPopup.setContentView(contentView);
            wifiPopup.setOutsideTouchable(true);
            wifiPopup.setTouchable(true);
            // An explicit background, together with setOutsideTouchable, lets a touch outside the
            // popup dismiss it.
            wifiPopup.setBackgroundDrawable(new ColorDrawable());

            final ListView listView = (ListView) contentView.findViewById(R.id.listView);

            wifiAdapter = new WifiListAdapter();
            listView.setAdapter(wifiAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    wifiPopup.dismiss();
                    // The last row is always the "more" row that refresh appends. Tapping it
                    // triggers a new scan and merges the results instead of selecting a network.
                    if (position == wifiAdapter.getCount() - 1) {
                        scanWifiNetworks();
                        updateScanResults();
                        wifiAdapter.refresh();
                        wifiAdapter.notifyDataSetChanged();
                        return;
                    }
                    UserWifi item = wifiAdapter.getWifi(position);
                    wifiNameView.setText(item.getName());
                    userWifi.setName(item.getName());
                    try {
                        // Looks up a saved password for the chosen name. The local userWifi
                        // shadows the field, so the field is reached through
                        // InputWifiActivity.this.
                        UserWifi userWifi = (UserWifi) dbManager.selector(UserWifi.class).where("name", "=", item.getName()).findFirst();
                        // With no saved row or no saved password, the field is cleared. A saved
                        // password is copied into both the userWifi field and the edit box.
                        if (userWifi == null || userWifi.getPassword() == null) {
                            passwordEdit.setText("");
                        } else {
                            InputWifiActivity.this.userWifi.setPassword(userWifi.getPassword());
                            passwordEdit.setText(InputWifiActivity.this.userWifi.getPassword());
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        wifiAdapter.refresh();
        wifiAdapter.notifyDataSetChanged();
        wifiPopup.showAsDropDown(wifiNameView);

        // An empty list loads the saved networks, and falls back to a scan if none are saved. The
        // adapter shows the new entries on its next refresh.
        if (wifiList.size() == 0) {
            loadSavedWifis();
        }
    }

    /**
     * getSSID returns a UTF-8 name wrapped in double quotes, so every quote character is removed.
     * For example, "Home" with its quotes becomes Home.
     */
    private void refreshCurrentSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
        if (ssid != null) ssid = ssid.replaceAll("\"", "");
    }

    /**
     * Appends each scanned SSID not yet in wifiList as a new UserWifi with an empty password.
     * Existing entries, including their saved passwords, stay as they are. Because the list grows
     * during the loop, repeated SSIDs within one scan are also added only once. For example,
     * wifiList [A] and scan [A, B, B] gives [A, B].
     */
    private void updateScanResults() {

        List<ScanResult> scanResults = wifiManager.getScanResults();

        for (int i = 0; i < scanResults.size(); i++) {
            boolean exist = false;
            for (int j = 0; j < wifiList.size(); j++) {
                if (wifiList.get(j).getName().equals(scanResults.get(i).SSID)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                UserWifi wifi = new UserWifi();
                wifi.setName(scanResults.get(i).SSID);
                wifi.setPassword("");
                wifiList.add(wifi);
            }
        }

        Log.i("", "scanResults.size:" + wifiList.size());
    }

    /**
     * Replaces wifiList with every saved row. If nothing is saved or the query fails, it falls
     * back to scanning.
     */
    private void loadSavedWifis() {
        wifiList.clear();
        try {
            // This local list shadows the field; this.wifiList is the shared one.
            List<UserWifi> wifiList = dbManager.findAll(UserWifi.class);
            if (wifiList != null && wifiList.size() > 0) {
                this.wifiList.addAll(wifiList);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (this.wifiList.size() == 0) {
            scanWifiNetworks();
            updateScanResults();
        }
    }

    private IntentFilter buildWifiIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Registered only by tryAutoConnect while a join is pending. On CONNECTED it looks at the new
     * SSID and, unless the next step has already started, calls tryAutoConnect again. That call
     * moves on only when the SSID equals the chosen name exactly. When Wi-Fi is switched on, the
     * saved networks are reloaded.
     */
    BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                System.out.println("网络状态改变");
                //获得网络连接信息
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    System.out.println("wifi网络连接断开");
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    //获取当前wifi名称
                    System.out.println("连接到网络 " + wifiManager.getConnectionInfo().getSSID());
                    refreshCurrentSsid();
                    // Other networks are ignored. The check is a suffix match, so the SSID MyHome
                    // passes for the typed name Home.
                    if (!ssid.endsWith(wifiNameView.getText().toString())) {
                        return;
                    }

                    if (!wifiConnected) {
                        tryAutoConnect();
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        System.out.println("系统开启wifi");
                        loadSavedWifis();
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        System.out.println("系统关闭wifi");
                        break;

                }
            }
        }
    };

    /**
     * On Android 6.0 and later, Wi-Fi scan results depend on location being enabled. When the GPS
     * provider is off, this shows a dialog whose confirm button opens location settings. The
     * dialog object is created once and reused on later calls.
     */
    private void showLocationAlert() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        LocationManager locationManager
                = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("", "GPS 模块正常");
            return;
        }
        if (alertDialog == null) {
            alertDialog = new MessageDialog(this);
        }
        alertDialog.setTitle(getString(R.string.PositionAlert));
        alertDialog.setMessage(getString(R.string.PositionAlertContent));
        alertDialog.setType(1);
        alertDialog.show();
        alertDialog.setConfirmListener(new MessageDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                openLocationSettings();
            }
        });


    }

    /**
     * Checks the version and the GPS provider again because location may have been switched on
     * while the dialog was open. Only if GPS is still off does it open the system location
     * settings.
     */
    private void openLocationSettings() {
        Log.i("", "手机版本：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }


        LocationManager locationManager
                = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Check if enabled and if not send user to the GPS settings
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.i("", "GPS 模块正常");
            return;
        }

        Toast.makeText(this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }


    /**
     * Upserts the typed name and password, reusing the row with the same name so each name keeps
     * one row. A lamp device SSID is rejected with a toast and not stored. The return is silent,
     * so onClick goes on to the next step either way.
     */
    private void saveWifiInput() {

        try {
            UserWifi userWifi = (UserWifi) dbManager.selector(UserWifi.class).where("name", "=", wifiNameView.getText().toString()).findFirst();
            if (userWifi == null) {
                userWifi = new UserWifi();
            }
            userWifi.setName(wifiNameView.getText().toString());
            userWifi.setPassword(passwordEdit.getText().toString());
            if (LampManager.isMusicDeviceName(userWifi.getName())) {
                Toast.makeText(this, "This is lamp wifi , you are choosing wrong. Please check again.", Toast.LENGTH_LONG).show();
                return;
            }
            dbManager.saveOrUpdate(userWifi);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current name and password into userWifi and opens SmartConfigActivity. When
     * AppConfig.product is AWS_IOT, it opens SearchDeviceActivity instead.
     */
    private void startConfigActivity() {
        userWifi.setName(wifiNameView.getText().toString());
        userWifi.setPassword(passwordEdit.getText().toString());
        Intent configIntent = new Intent(this, SmartConfigActivity.class);
        if (AppConfig.product == ConfigEntity.Product_Entity.AWS_IOT) {
            configIntent = new Intent(this, SearchDeviceActivity.class);
        }
        configIntent.putExtra("userWifiName", userWifi.getName());
        configIntent.putExtra("userWifiPassword", userWifi.getPassword());
        startActivity(configIntent);
    }

    /**
     * When already on the chosen network, it goes straight to connectToWifi. Otherwise it shows
     * progress, listens for Wi-Fi broadcasts and asks WifiHelper to join the network. If
     * wifiConnected is still false after 5 s, it offers a dialog leading to Wi-Fi settings. A
     * successful join during the wait arrives through wifiStateReceiver.
     */
    private void tryAutoConnect() {
        refreshCurrentSsid();
        String wifiName = wifiNameView.getText().toString();
        if (ssid.equals(wifiName)) {
            connectToWifi(ssid);
        } else {
            progressDialog.setMessage(getString(R.string.TryingConnectWifi));
            progressDialog.show();
            registerReceiver(wifiStateReceiver, buildWifiIntentFilter());
            wifiConnector.connectWifi(wifiName, "");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!wifiConnected) {
                        progressDialog.dismiss();
                        MessageDialog dialog = new MessageDialog(InputWifiActivity.this);
                        dialog.setType(1);
                        dialog.setMessage(getString(R.string.AutoConnectWifiFailed));
                        dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                        // The show call is guarded because the 5 s callback can fire after the
                        // activity has gone, and showing a dialog then throws.
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }, 5000);

        }
    }

    /**
     * Returns true when Wi-Fi is already on. Otherwise it switches Wi-Fi on and returns false.
     * Three seconds later, if LampManager reports lamps for the SSID connected at that moment, it
     * fills in the name and moves straight on through connectToWifi.
     */
    public boolean ensureWifiEnabled() {
        boolean enabled = true;
        if (!wifiManager.isWifiEnabled()) {// if not
            wifiManager.setWifiEnabled(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCurrentSsid();
                    if (LampManager.hasLampsForWifi(InputWifiActivity.this, ssid)) {
                        wifiNameView.setText(ssid);
                        connectToWifi(ssid);
                    }
                }
            }, 3000);

            enabled = false;
        }
        return enabled;
    }

    /**
     * startScan is asynchronous, so the list returned right after it usually holds the previous
     * scan's results. On Android 6.0 and later without location permission, it starts no scan and
     * returns an empty list.
     */
    public List<ScanResult> scanWifiNetworks() {
        showLocationAlert();
        Log.i("", "getScanResults");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.checkLocationPermission(this)) {
                return new ArrayList<>();
            }

        }
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        return scanResults;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nextStep:

                // This toast only warns; the save and the next step still run.
                if (wifiList.size() == 0) {
                    Toast.makeText(this, "No wifi found", Toast.LENGTH_SHORT).show();
                }
                saveWifiInput();
                if (jumpToSmartConfig) {
                    tryAutoConnect();
                } else {
                    // ssid is the network connected at the last refresh. connectToWifi uses it
                    // only when userWifi has no name.
                    connectToWifi(ssid);
                }
                break;
            case R.id.btnSeePsw:
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_hide_cancel);
                    // setCompoundDrawables draws using the drawable's own bounds, so the bounds
                    // are set to its minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    passwordEdit.setCompoundDrawables(null, null, drawable, null);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_hide);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    passwordEdit.setCompoundDrawables(null, null, drawable, null);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                break;
            case R.id.name:
                // Tapping the name field toggles the popup open or closed.
                if (wifiPopup != null && wifiPopup.isShowing()) {
                    wifiPopup.dismiss();
                } else {
                    showWifiPopup();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_input);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ConfigWifi));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConnector = new WifiHelper(this);

        // Views and the database are set up before ensureWifiEnabled and loadSavedWifis, which use
        // them.
        bindViews();

        dbManager = DatabaseHolder.getInstance().getDatabase(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        if (ensureWifiEnabled()) {// 如果开启wifi 直接加载已存数据
            loadSavedWifis();
        }
        // A missing extra defaults to true, which selects the tryAutoConnect route in onClick.
        jumpToSmartConfig = getIntent().getBooleanExtra("jumpToSmartConfig", true);
        if (!jumpToSmartConfig) {
            showLocationAlert();//  提醒 ，定位机制启动.
            scanWifiWithDelay();
        }
        showGuideIfFirstRun();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        hintView.setVisibility(View.GONE);
        // Item id 2 here is the id that onOptionsItemSelected checks.
        menu.add(0, 2, 2, getString(R.string.ChooseProductType)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (wifiPopup != null) {
            wifiPopup.dismiss();
            wifiPopup = null;
        }
        // The receiver is registered only inside tryAutoConnect. Unregistering a receiver that was
        // never registered throws IllegalArgumentException, which is swallowed here.
        try {
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Item 2 chooses the other way of adding lamps, which opens this screen again.
        if (item.getItemId() == 2) {
            startActivity(new Intent(this, ChooseConfigWayActivity.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Only the first grant result is checked. On a grant, a scan starts and its results are
        // merged after a 1 s sleep on the calling thread.
        if (grantResults.length > 0
                && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {

            Log.i("", "InputWifiActivity-onRequestPermissionsResult  success !");
            wifiManager.startScan();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateScanResults();

        }
    }

    /**
     * Fills the name with the connected SSID and the password from the saved row of that name.
     * Afterwards userWifi is never null, which connectToWifi and the popup rely on. With no SSID,
     * the previous userWifi object is kept.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshCurrentSsid();
        if (ssid != null && !ssid.equals("")) {
            wifiNameView.setText(ssid);
            try {
                userWifi = (UserWifi) dbManager.selector(UserWifi.class).where("name", "=", ssid).findFirst();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        if (userWifi == null) {
            userWifi = new UserWifi();
        } else {
            // A saved row fills the password field. A newly created row leaves the field as it
            // was.
            passwordEdit.setText(userWifi.getPassword());
        }

        // On the non-smart-config route, every return to this screen triggers a delayed rescan.
        if (!jumpToSmartConfig) {
            scanWifiWithDelay();
        }
    }

    /**
     * Lists a snapshot of wifiList plus a trailing "more" row. Changes to wifiList appear only
     * after refresh and notifyDataSetChanged.
     */
    class WifiListAdapter extends BaseAdapter {
        private List<UserWifi> items = new ArrayList<>();

        public WifiListAdapter() {
        }

        public UserWifi getWifi(int position) {
            return items.get(position);
        }

        public void refresh() {
            items.clear();
            for (UserWifi wifi : wifiList) {
                if (!items.contains(wifi)) {
                    items.add(wifi);
                }
            }
            // The extra row is always last. The popup's click handler identifies it by position ==
            // getCount() - 1.
            UserWifi moreRow = new UserWifi();
            moreRow.setName(getString(R.string.more));
            moreRow.setPassword("");
            items.add(moreRow);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getWifi(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(InputWifiActivity.this).inflate(
                        R.layout.pop_wifi_item, null);
            }
            TextView wifName = (TextView) ViewCache.findCachedView(convertView, R.id.tv_devName);
            String devName = items.get(position).getName();
            // Null or empty names, such as hidden networks that scan with an empty SSID, show the
            // unknown-device label.
            if (devName != null && devName.length() > 0) {
                wifName.setText(devName);
            } else {
                wifName.setText(getString(R.string.unknownDevice));
            }
            return convertView;
        }

    }
}
