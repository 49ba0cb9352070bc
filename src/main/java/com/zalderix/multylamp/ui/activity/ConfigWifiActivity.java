/*
 * Lets the user pick a WiFi network from the phone's last scan and sends that network, with a
 * typed password, to one lamp. onCreate must run loadCurrentSsid first, because it sets the
 * WifiManager field that enableWifi and scanWifiNetworks use. The scan results fill a list that
 * the inner adapter reads directly. A tap compares the row with the phone's current network: the
 * same network only shows a dialog, any other opens a password prompt. A password the lamp accepts
 * is framed by ConfigingWifiActivity.buildConfigPacket and sent through DataService to the MAC
 * passed in the intent, and the activity then closes with RESULT_OK.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.helper.ViewCache;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.InputDialog;

import java.util.ArrayList;
import java.util.List;

public class ConfigWifiActivity  extends BaseActivity {

     ListView deviceListView;
     /**
      * Filled once in onCreate and never refreshed, so the list shows only the networks the system
      * had cached when the screen opened.
      */
     private List<ScanResult> scanResults = new ArrayList<>();
     private ScanResultAdapter adapter;
     private ProgressDialog progressDialog;
     /**
      * The phone's network as WifiInfo reports it, which can be wrapped in double quotes, or null
      * when there is no connection info.
      */
     private String currentSsid;
     /**
      * Holds the tapped network's name until the password dialog's listener needs it.
      */
     private String selectedSsid;
     private WifiManager wifiManager;


     /** Sends the network to the lamp; false, with a toast, for a password it can't take. */
     private boolean buildAndSendConfig(String ssid,String passwd) {
          // The frame format and the password length rule live in ConfigingWifiActivity, so both
          // screens send identical frames.
          byte[] b = ConfigingWifiActivity.buildConfigPacket(ssid, passwd);
          if (b == null) {
               return false;
          }
          //send
          DataService.getInstance().send(this,b,getIntent().getStringExtra("mac"));
          return true;
     }
     private void loadCurrentSsid() {
          // Sets the shared field that enableWifi and scanWifiNetworks read, so this must run
          // before them.
          wifiManager= (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          currentSsid=null;
          if (wifiInfo != null) {
               currentSsid= wifiInfo.getSSID();
          }
     }
     private void setupDeviceList() {
          deviceListView = (ListView) findViewById(R.id.lv_bleList);
          adapter = new ScanResultAdapter();
          deviceListView.setAdapter(adapter);
          deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ScanResult result = adapter.getScanResult(position);
                    // ScanResult.SSID has no quotes while the connected SSID may have them, so
                    // quotes are added before comparing; for example, a row "Home" matches a
                    // connection reported as "\"Home\"".
                    if (currentSsid.equals("\"" + result.SSID + "\"")) {
                         showAlreadySetDialog();
                    }else{
                         selectedSsid=result.SSID;
                         showPasswordDialog();
                    }
               }
          });
     }
     private void showAlreadySetDialog() {
          NormalDialog alreadySetDialog = new NormalDialog(this);
          alreadySetDialog.title(getString(R.string.NoNeedToSet));
          alreadySetDialog.content(getString(R.string.NoNeedToSet_content));
          alreadySetDialog.setCanceledOnTouchOutside(false);
          alreadySetDialog.btnText(new String[]{});
          alreadySetDialog.setOnBtnClickL(new OnBtnClickL[]{});
          alreadySetDialog.show();
     }
     private void showPasswordDialog() {
          // The text the user types arrives through the name listener and is used as the WiFi
          // password.
          InputDialog nameDialog = new InputDialog(ConfigWifiActivity.this);
          nameDialog.setNameListener(new InputDialog.NameListener() {
               @Override
               public void onNameEntered(String name) {
                    // The screen stays open when the password is rejected, so the user can try
                    // again.
                    if (buildAndSendConfig(selectedSsid,name)) {
                         setResult(RESULT_OK);
                         finish();
                    }
               }
          });
          nameDialog.setTitle(getString(R.string.WifiPassword));
          nameDialog.show();
     }
     public void enableWifi() {
          boolean wifiEnabled = wifiManager.isWifiEnabled();
          if(!wifiEnabled){
               // Asks the system to turn WiFi on, because no scan results can come back while it
               // is off.
               wifiManager.setWifiEnabled(true);
          }
     }
     public List<ScanResult> scanWifiNetworks() {
          PermissionUtil.checkLocationPermission(this);
          return wifiManager.getScanResults();// maybe more than 1 items with the same ssid !!!!!

     }


     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_ble_device_list);
          Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
          setSupportActionBar(toolbar);
          ActionBar ab = getSupportActionBar();
          ab.setHomeAsUpIndicator(R.drawable.back);
          ab.setDisplayHomeAsUpEnabled(true);
          ab.setTitle(getString(R.string.DeviceList));
          loadCurrentSsid();
          enableWifi();
          // Filled before setupDeviceList attaches the adapter, so the first draw already shows
          // the rows.
          scanResults.addAll(scanWifiNetworks());
          setupDeviceList();
          progressDialog = new ProgressDialog(this);
          progressDialog.setCanceledOnTouchOutside(false);
     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
               case android.R.id.home:
                    finish();
                    return true;
          }
          return super.onOptionsItemSelected(item);
     }
     /**
      * Reads the activity's scanResults list directly rather than a copy of it, so rows always
      * match what a tap resolves through getScanResult.
      */
     class ScanResultAdapter extends BaseAdapter {
          public ScanResult getScanResult(int position) {
               return scanResults.get(position);
          }
          @Override
          public int getCount() {
               return scanResults.size();
          }

          @Override
          public Object getItem(int position) {
               return getScanResult(position);
          }

          @Override
          public long getItemId(int position) {
               // The list position is the row id; rows carry no id of their own.
               return position;
          }
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
               if (convertView == null) {
                    // A view is inflated only when the ListView has none to recycle; recycled rows
                    // are filled again below.
                    convertView = View.inflate(ConfigWifiActivity.this, R.layout.item_list, null);
               }
               TextView tv_devName = (TextView) ViewCache.findCachedView(convertView, R.id.tv_devName);
               ScanResult scanResult = scanResults.get(position);
               String ssid = PrefsUtil.getString(ConfigWifiActivity.this, scanResult.SSID);// a stored name, if any, is shown instead of the ssid
               if (ssid==null || ssid.equals("")){
                    ssid = scanResult.SSID;
               }
               // When both the stored name and the SSID are empty, as with a hidden network, the
               // row shows the unknown-device text.
               if (ssid != null && ssid.length() > 0) {
                    tv_devName.setText(ssid);
               } else {
                    tv_devName.setText(getString(R.string.unknownDevice));
               }
               return convertView;
          }
     }
     @Override
     public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
          super.onRequestPermissionsResult(requestCode,permissions,grantResults);
     }

}
