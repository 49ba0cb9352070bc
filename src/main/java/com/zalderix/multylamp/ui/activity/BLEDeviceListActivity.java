/*
 * Scans for Bluetooth LE lamps and lists them, so the user can open one lamp or have up to six
 * connected at once. onCreate checks for BLE support and an adapter, shows a searching dialog and
 * checks location services. onResume asks for coarse location permission, then either asks to turn
 * Bluetooth on or starts the first scan. scanCallback keeps only lamp names not yet listed and
 * adds them through DeviceListAdapter on the UI thread. Tapping a row hands that device to
 * SplashActivity2, Connect All broadcasts the addresses, and when the screen is destroyed without
 * either, it turns Bluetooth off again if this screen's prompt had turned it on.
 */
package com.zalderix.multylamp.ui.activity;

import android.widget.AdapterView;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceListActivity extends BaseActivity {
    /**
     * Created in onCreate on the main thread, so the delayed scan stop runs there.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True while an LE scan runs. It keeps setScanning from starting a second scan or posting
     * another stop timer.
     */
    private boolean scanning;
    /**
     * Set once the first scan starts, so later onResume calls do not start it again.
     */
    private boolean scanStarted;

    /**
     * Set when the user accepts the enable-Bluetooth prompt. Being static, the value carries over
     * to later instances of this screen.
     */
    public static boolean bluetoothEnabledByUser;
    /**
     * Set when a lamp is tapped or Connect All is used, so onDestroy leaves Bluetooth on.
     */
    private boolean keepBluetoothOn;
    private boolean locationAsked;
    private ProgressDialog searchDialog;
    private AlertDialog alertDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request code 1 is the enable-Bluetooth prompt sent from onResume. Other codes, such as 0
        // from the location settings screen, are ignored. Declining the prompt closes the screen.
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                bluetoothEnabledByUser = true;
            }
            else if(resultCode == Activity.RESULT_CANCELED){
                Toast.makeText(BLEDeviceListActivity.this, getString(R.string.ActionCanceled), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void startInitialScan(){
        setScanning(true);
        scanStarted = true;
    }

    private void setScanning(boolean enabled){
        // A scan starts only when enabling is asked and the adapter is on. Every other call,
        // including enabling while Bluetooth is off, clears the flag and stops the scan.
        if(enabled && bluetoothAdapter.isEnabled()){
            if(scanning){
                return;
            }

            // stop scanning after 15 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }, 15000);

            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        }
        else{
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final String deviceName = device.getName();
            // BluetoothDevice equality compares addresses, so repeated advertisements from one
            // lamp yield a single row. Names that LampManager does not accept, including null, are
            // dropped.
            if(LampManager.isLampDeviceName(deviceName) && !deviceAdapter.containsDevice(device)){
                // Views belong to the UI thread, so the list and dialogs are changed through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.i("", "device address:" + device.getAddress());
                            deviceAdapter.addDevice(device);
                            // The first lamp found ends the searching dialog.
                            searchDialog.dismiss();
                            if(alertDialog != null && alertDialog.isShowing())
                                alertDialog.dismiss();
                        }catch (Exception e){
                        }
                    }
                });
            }
        }
    };

    /**
     * Backing list for the adapter, filled only by addDevice in discovery order. Row positions and
     * the Connect All order both index into it.
     */
    public List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

    class DeviceViewHolder{
        TextView nameView;
        TextView addressView;
    }
   
    private DeviceListAdapter deviceAdapter;
    class DeviceListAdapter extends BaseAdapter{
        /**
         * Holds the views of whichever row getView handled last.
         */
        private DeviceViewHolder holder;

        public DeviceListAdapter(){
            // foundDevices is an activity field, so each new adapter starts from an empty list.
            foundDevices.clear();
        }

        public BluetoothDevice getDevice(int index){
            return foundDevices.get(index);
        }

        public void addDevice(BluetoothDevice device){
            foundDevices.add(device);
            notifyDataSetChanged();
        }

        public boolean containsDevice(BluetoothDevice device){
            return foundDevices.contains(device);
        }

        @Override
        public int getCount() {
            return foundDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return getDevice(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final View v;

            // A new row is inflated and its views cached in a tag, while a recycled row reuses
            // that tag. findViewById therefore runs once per row view.
            if(view == null){
                v = LayoutInflater.from(BLEDeviceListActivity.this).inflate(R.layout.item_list, null);

                holder = new DeviceViewHolder();
                holder.nameView = (TextView)v.findViewById(R.id.tv_devName);
                holder.addressView = (TextView)v.findViewById(R.id.tv_devAddress);
                v.setTag(holder);
            }
            else{
                v = view;
                holder = (DeviceViewHolder)v.getTag();
            }

            final BluetoothDevice device = foundDevices.get(i);

            // a saved name for this address takes precedence over the advertised one
            String deviceName = PrefsUtil.getString(BLEDeviceListActivity.this, device.getAddress());
            // A null or empty saved name both mean that no name was stored for this address.
            if(deviceName == null || deviceName.equals(""))
                deviceName = device.getName();

            // Example: no saved name and no advertised name shows the unknown-device label, with
            // the address still below it.
            if(deviceName != null && deviceName.length() > 0)
                holder.nameView.setText(deviceName);
            else
                holder.nameView.setText(getString(R.string.unknownDevice));

            holder.addressView.setText(device.getAddress());

            return v;
        }
    }

    private void requestLocationPermission(){
        // Coarse location is needed to receive BLE scan results on Android 6.0+. It is asked for
        // once per screen: the answer's dialog resumes the screen, which would ask again.
        if(!locationAsked && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            locationAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 20);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    ListView deviceListView;
    /**
     * Must run after setContentView. Creating the adapter also empties foundDevices.
     */
    private void initViews(){
        deviceListView = (ListView)findViewById(R.id.lv_bleList);
        deviceAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceAdapter);
        // A tapped lamp becomes the app's lamp: the splash screen connects it and opens the app.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = deviceAdapter.getDevice(position);
                // The choice is passed on through a static field of BackToDeviceListActivity, and
                // the address goes in the "address" extra as a one-element array, the same extra
                // Connect All broadcasts.
                BackToDeviceListActivity.selectedDevice = device;
                // onDestroy follows finish, and this flag keeps it from turning Bluetooth off
                // under the connection.
                keepBluetoothOn = true;
                Intent intent = new Intent(BLEDeviceListActivity.this, SplashActivity2.class);
                intent.putExtra("address", new String[]{device.getAddress()});
                startActivity(intent);
                finish();
            }
        });
    }

    private void connectAllDevices(){
        // Example: nine lamps found shows the limit warning and sends the first six in discovery
        // order.
        if(foundDevices.size() > 6){
            Toast.makeText(this, getString(R.string.CountLimit), Toast.LENGTH_LONG).show();
        }

        // at most 6 devices are connected
        int deviceCount = foundDevices.size();
        deviceCount = deviceCount > 6 ? 6 : deviceCount;
        String[] addresses = new String[deviceCount];

        for(int i = 0; i < addresses.length; i++){
            addresses[i] = foundDevices.get(i).getAddress();
        }

        Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_GATT_CONNECT");
        intent.putExtra("address", addresses);
        sendBroadcast(intent);
        // The lamps connect after this screen closes, so Bluetooth stays on.
        keepBluetoothOn = true;

        // The screen closes only when the dialog is confirmed, not as soon as the broadcast is
        // sent.
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setType(1);
        dialog.setMessage("\u540e\u53f0\u5df2\u7ecf\u5f00\u59cb\u8fde\u63a5\u5de5\u4f5c\uff0c\u8fde\u63a5\u5b8c\u6210\u540e\u4f1a\u81ea\u52a8\u5f39\u51fa\u914d\u706f\u63d0\u793a\uff0c\u671f\u95f4\u60a8\u53ef\u4ee5\u7ee7\u7eed\u64cd\u4f5c\u73b0\u6709\u706f\u5177\u3002");
        dialog.setConfirmListener(new MessageDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                BLEDeviceListActivity.this.finish();
            }
        });
        dialog.show();
    }

    private void checkLocationService(){
        Log.i("", "\u624b\u673a\u7248\u672c\uff1a" + Build.VERSION.SDK_INT);
        // Below Android 6.0 the check is skipped, since BLE scans there do not depend on location.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }

        LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, the user is sent to location settings
        // with request code 0, whose result onActivityResult ignores.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Log.i("", "GPS \u6a21\u5757\u6b63\u5e38");
        }else{
            Toast.makeText(this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            this.startActivityForResult(intent, 0);
        }
    }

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

        handler = new Handler();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.BLE_NotSupport), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The searching dialog stays up until the first lamp arrives or the screen is destroyed,
        // and a touch outside it does not close it.
        if(searchDialog == null) {
            searchDialog = new ProgressDialog(this, R.style.dialog);
            searchDialog.setCanceledOnTouchOutside(false);
            searchDialog.setMessage(getString(R.string.searchingDevice));
            searchDialog.show();
            searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
        }

        initViews();
        checkLocationService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item 0 is the refresh icon and item 1 is Connect All, which only the Multi and
        // HomeCenter products get. onOptionsItemSelected switches on these ids.
        menu.add(0, 0, 0, "").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(AppConfig.product == ConfigEntity.Product_Entity.Multi || AppConfig.product == ConfigEntity.Product_Entity.HomeCenter) {
            menu.add(0, 1, 1, "").setTitle(getString(R.string.ConnectAll)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Without an adapter onCreate closed the screen before making its dialog.
        if (bluetoothAdapter == null) return;

        // Bluetooth is turned off again only when this screen's prompt turned it on and no lamp
        // was handed on.
        if(!keepBluetoothOn && bluetoothEnabledByUser){
            bluetoothAdapter.disable();
        }

        if(searchDialog.isShowing()){
            searchDialog.dismiss();
        }
        if(alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        // Stops any scan still running, so no results arrive after the screen is gone.
        setScanning(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                // Refresh starts a new 15-second scan unless one is running, and the list keeps
                // the lamps it already holds.
                setScanning(true);
                break;
            case 1:
                connectAllDevices();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestLocationPermission();

        // Each resume with Bluetooth off asks to enable it. The first resume that finds it on
        // starts the initial scan.
        if(!bluetoothAdapter.isEnabled()){
            Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i, 1);
        }
        else{
            if(!scanStarted){
                startInitialScan();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
