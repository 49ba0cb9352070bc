/*
 * Scans for Bluetooth LE lamps for about ten seconds at a time and lists each one found under the
 * name saved for its address, or else its advertised name. When the user taps a lamp, the app
 * switches to that lamp. Found devices are kept in the static discoveredDevices list, which the
 * adapter both fills and reads. The tapped device is kept in the static selectedDevice so it heads
 * the list on the next visit. onResume asks for location permission and starts a scan, then either
 * starts the countdown thread or asks the user to turn Bluetooth on and resumes from
 * onActivityResult.
 */
package com.zalderix.multylamp.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class BackToDeviceListActivity extends BaseActivity {
    ListView deviceListView;
    /**
     * Set to true when a countdown thread starts, and cleared by that thread after ten seconds or
     * by the scan callback when a device is added; the thread loops while it is true.
     */
    private boolean scanning;
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    private ProgressDialog progressDialog;
    /**
     * Whole seconds counted by the current countdown thread, reset to 0 each time one starts.
     */
    private int scanSeconds;
    /**
     * Static, so the lamp chosen on one visit is still known on the next; null until one is
     * chosen.
     */
    public static BluetoothDevice selectedDevice;
    /**
     * Rows of the list, shared by the adapter methods; each new adapter empties it.
     */
    public static List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private DeviceListAdapter deviceAdapter;
    /**
     * Keeps the location prompt to at most once per instance of this screen.
     */
    private boolean locationAsked;

    /**
     * Despite its name, this sets up the device list. The adapter constructor clears
     * discoveredDevices, and then the current selectedDevice, if any, is added back as row 0.
     */
    private void createIntentFilter() {
        deviceListView = (ListView) findViewById(R.id.lv_bleList);
        deviceAdapter = new DeviceListAdapter();
        // No lamp is chosen yet when the app started from its saved lamps or was restarted.
        if (selectedDevice != null) {
            deviceAdapter.addDevice(selectedDevice);
        }
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The scan stops first so that no rows are added while the app switches lamps.
                scanLeDevice(false);
                final BluetoothDevice device = deviceAdapter.getDevice(i);
                // BluetoothDevice.equals compares hardware addresses, so tapping the lamp already
                // in use just closes the screen without reconnecting.
                if (!device.equals(selectedDevice)) {
                    selectedDevice = device;
                    progressDialog.show();
                    // The old connections and the lamp list are dropped before the new lamp is
                    // used. Resources are created again after 2000 ms and the splash screen opens
                    // after 3000 ms, so it starts about one second after initResource.
                    MyApplication.getInstance().releaseResource();
                    LampManager.allLamps.clear();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyApplication.getInstance().initResource();
                        }
                    }, 2000);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(BackToDeviceListActivity.this, SplashActivity2.class);
                            // The address is sent as a one-element string array under the
                            // "address" extra.
                            intent.putExtra("address", new String[]{device.getAddress()});
                            startActivity(intent);
                            // Finishing keeps this screen out of the way, so Back from the splash
                            // flow does not return here.
                            finish();
                        }
                    }, 3000);
                } else {
                    finish();
                }
            }
        });
    }

    //确认位置权限均允许
    private void requestLocationPermission() {
        // On Android 6+, LE scans return no results until location permission is granted. Request
        // code 20 is not handled in this class. It is asked for once per screen: the answer's
        // dialog resumes the screen, which would ask again.
        if (!locationAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    //扫描蓝牙设备，且扫描10s后保持在扫描结束刷新状态
    private void scanLeDevice(final boolean enable) {
        // Scanning starts only when Bluetooth is on; any other call, including an enable request
        // while Bluetooth is off, stops the scan.
        if (enable && bluetoothAdapter.isEnabled()) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler created in onCreate, ten seconds after this start.
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, 10000L);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Can be called many times for the same device. Changes to the list go through runOnUiThread
     * so the adapter is only touched on the UI thread.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // 保留可识别设备
            if (LampManager.isLampDeviceName(device.getName())) {
                // 去除过滤列表中已有的
                if (!deviceAdapter.containsDevice(device)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i("", "device address:" + device.getAddress());
                                deviceAdapter.addDevice(device);
                                // Clearing this ends the countdown thread when it next wakes,
                                // unless that wake is its tenth, so that thread then sends no stop
                                // message; the ten-second post still ends the scan.
                                scanning = false;
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }

        }
    };


    //地址管理适配器
    class DeviceListAdapter extends BaseAdapter {
        /**
         * Holds the row last bound; getView reassigns it on every call, so it carries no state
         * between rows.
         */
        private DeviceViewHolder viewHolder;

        public DeviceListAdapter() {
            // Empties the shared static list so that rows from an earlier visit are not shown.
            discoveredDevices.clear();
        }

        public BluetoothDevice getDevice(int position) {
            // Positions follow the order in which devices were added; a position out of range
            // throws IndexOutOfBoundsException.
            return discoveredDevices.get(position);
        }

        public void addDevice(BluetoothDevice device) {
            // Must run on the UI thread, since notifyDataSetChanged makes the list redraw.
            discoveredDevices.add(device);
            notifyDataSetChanged();
        }

        public boolean containsDevice(BluetoothDevice device) {
            // Matches by hardware address through BluetoothDevice.equals, so a lamp seen again in
            // later advertisements is recognised.
            return discoveredDevices.contains(device);
        }

        @Override
        public int getCount() {
            return discoveredDevices.size();
        }

        @Override
        public Object getItem(int position) {

            return getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag instead of looking up its text
            // views again.
            if (view == null) {
                view = LayoutInflater.from(BackToDeviceListActivity.this).inflate(R.layout.item_list, null);
                viewHolder = new DeviceViewHolder();
                viewHolder.nameText = (TextView) view.findViewById(R.id.tv_devName);
                viewHolder.addressText = (TextView) view.findViewById(R.id.tv_devAddress);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) view.getTag();
            }
            final BluetoothDevice device = discoveredDevices.get(position);
            // A name the user saved for this address takes precedence. A missing or empty one
            // falls back to the advertised name, and if that is also null or empty the row shows
            // the unknown-device text.
            String name = PrefsUtil.getString(BackToDeviceListActivity.this, device.getAddress());
            if (name == null || name.equals("")) {
                name = device.getName();
            }
            if (name != null && name.length() > 0) {
                viewHolder.nameText.setText(name);
            } else {
                viewHolder.nameText.setText(getString(R.string.unknownDevice));
            }
            viewHolder.addressText.setText(device.getAddress());
            return view;
        }

    }

    class DeviceViewHolder {
        TextView nameText, addressText;
    }

    /**
     * Created with the field initialisers on the main thread, so the countdown thread's message
     * makes the scan stop on the main thread.
     */
    Handler stopScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            scanLeDevice(false);// stop and refresh
        }
    };

    private void checkLocationEnabled() {
        Log.i("", "手机版本：" + Build.VERSION.SDK_INT);
        // Only Android 6 and later need location turned on for LE scan results, so older versions
        // skip the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so location turned on without GPS still sends the
            // user to the location settings.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i("", "GPS 模块正常");
                return;
            } else {
                Toast.makeText(BackToDeviceListActivity.this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth prompt is handled here; results with other codes, including
        // the one from the location settings screen, are ignored and not passed to the base class.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now on, so a scan and its countdown start.
                scanLeDevice(true);
                new Thread(scanCountdownRunnable).start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User chose not to enable Bluetooth.
                Toast.makeText(this, getString(R.string.ActionCanceled), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Runs on its own thread and counts whole seconds. On the tenth second it sends message 1 to
     * stopScanHandler and ends. If a device is found sooner, scanning is cleared and the loop
     * exits after its current sleep; for example, a lamp found at 3.5 s ends the thread at 4 s and
     * no stop message is sent.
     */
    Runnable scanCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            scanning = true;
            scanSeconds = 0;
            while (scanning) {
                scanSeconds++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (scanSeconds >= 10) {
                    stopScanHandler.sendEmptyMessage(1);// count stopped
                    scanning = false;
                }
            }
            Log.i("", "search device thread stopped");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));
        // Resources are created on entry; choosing a different lamp releases them and creates them
        // again.
        MyApplication.getInstance().initResource();
        handler = new Handler();
        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            MyApplication.getInstance().releaseResource();
            finish();
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, and in that case the screen
        // closes before the list is built.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.BLE_NotSupport), Toast.LENGTH_LONG).show();
            MyApplication.getInstance().initResource();
            finish();
            return;
        }
        // The list must exist before onResume starts scanning, because the scan callback adds rows
        // to deviceAdapter.
        createIntentFilter();
        checkLocationEnabled();
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the refresh button handled in onOptionsItemSelected; its title is empty, so
        // only the icon is shown.
        MenuItem refreshMenu = menu.add(Menu.NONE, 0, 0, "");
        refreshMenu.setIcon(R.drawable.ic_refresh);
        refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Refresh starts a new ten-second scan without clearing the list or starting a
                // countdown thread.
                scanLeDevice(true);
                break;
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen leaves the foreground; onResume starts it again.
        scanLeDevice(false);// stop and refresh
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestLocationPermission();
        // Called before the Bluetooth check; with Bluetooth off it only stops any scan that is
        // running.
        scanLeDevice(true);
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            // The answer comes back to onActivityResult with REQUEST_ENABLE_BT, and a cancel
            // closes this screen.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            new Thread(scanCountdownRunnable).start();
        }
    }

}
