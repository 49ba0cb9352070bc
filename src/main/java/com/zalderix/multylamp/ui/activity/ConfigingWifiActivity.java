/*
 * Gives the home WiFi network to a series of lamps by moving the phone onto each lamp's own
 * network in turn. onCreate reads the home network name, its password and the list of lamp network
 * names from the intent. It registers a receiver and, three seconds later, connects to the first
 * lamp network using a fixed password. When a lamp reports its system state on that network, the
 * receiver sends the configuration frame to every connected lamp. Two seconds later tryNextDevice
 * moves to the next lamp network, or back to the home network after the last one. Once the phone
 * is back on the home network, lamps are reloaded for that network and MainActivity opens.
 * deviceIndex and lastSwitchTime are shared by the receiver and the delayed tasks, and every
 * network switch is throttled to at most one per second.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.MyApplication;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.helper.NetworkUtil;
import com.zalderix.multylamp.helper.WifiHelper;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ConfigingWifiActivity extends BaseActivity {
     private WifiHelper deviceConfigSender;
     private TextView infoText;
     private List<String> deviceWifiNames;
     /**
      * Position in deviceWifiNames of the lamp network being configured; a value equal to the list
      * size means every lamp network is done and the home network is next.
      */
     private int deviceIndex;
     /**
      * The password used to join every lamp network.
      */
     private final String defaultPassword = "12345678";
     private String userWifiName;
     private String userWifiPassword;
     private ImageView progressImage;
     /**
      * Time of the last network switch; a switch within one second of it is skipped.
      */
     private long lastSwitchTime = 0;
     MessageDialog networkErrorDialog;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          connectCancelled = true;
          setContentView(R.layout.activity_wifi_configing);
          Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
          setSupportActionBar(toolbar);
          ActionBar ab = getSupportActionBar();
          ab.setHomeAsUpIndicator(R.drawable.back);
          ab.setDisplayHomeAsUpEnabled(true);
          ab.setTitle(getString(R.string.ConfigingWifi));
          networkErrorDialog = new MessageDialog(this);
          initViews();
          Intent intent = getIntent();
          userWifiName = intent.getStringExtra("userWifiName");
          userWifiPassword = intent.getStringExtra("userWifiPassword");
          deviceWifiNames = intent.getStringArrayListExtra("deviceWifiNameList");
          if (deviceWifiNames == null || deviceWifiNames.size() == 0) {
               Toast.makeText(ConfigingWifiActivity.this, "no wifi is found", Toast.LENGTH_LONG).show();
               finish();
          }
          // Every path in the flow is driven by this receiver, so it must be registered before the
          // first connect below.
          registerReceiver(wifiReceiver, buildIntentFilter());
          deviceConfigSender = new WifiHelper(this);
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                    // Stops the first connect when the activity is already closing, for example
                    // after the empty-list finish above.
                    if (isFinishing()) {
                         return;
                    }
                    deviceConfigSender.connectWifi(deviceWifiNames.get(deviceIndex), defaultPassword);
                    infoText.setText(getString(R.string.ConfigingWifiAlert1) + "" + deviceWifiNames.size() + "" + getString(R.string.ConfigingWifiAlert2) + "" + deviceWifiNames.size() + "" + getString(R.string.ConfigingWifiAlert3));
                    lastSwitchTime = System.currentTimeMillis();
               }
          }, 3000);
          MyApplication.getInstance().onWifiConfigStart();
          checkNetworkAndWarn();
          // Saves the lamps now, so that at the end they can be reloaded by the home network name.
          LampManager.saveLampsToDb(ConfigingWifiActivity.this);
     }


     private void initViews() {
          infoText = (TextView) findViewById(android.support.v4.R.id.info);
          progressImage = (ImageView) findViewById(R.id.progressImage);
          Animation shake = AnimationUtils.loadAnimation(this, R.anim.myprogressbar);
          progressImage.startAnimation(shake);
     }
     /** The 0xF1 frame that gives a lamp its network; null, with a toast, for a password it can't take. */
     static byte[] buildConfigPacket(String ssid, String passwd) {
          // An empty password is accepted for open networks; any other password must be 8 to 30
          // characters, counted as Java chars, not bytes.
          if (passwd.length() != 0) {// connect to open wifi allows no password
               if (passwd.toString().length() < 8 || passwd.toString().length() > 30) {
                    Toast.makeText(BleUtils.context, "password shouldn't be less than 8 or more than 30", Toast.LENGTH_SHORT).show();
                    return null;
               }
          }
          // UTF-8 bytes, so names and passwords beyond ASCII reach the lamp whole.
          byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
          byte[] p = passwd.getBytes(StandardCharsets.UTF_8);
          // Layout: two header bytes, a length byte, 0xF1, 1, the SSID length and bytes, the
          // password length and bytes, and a checksum byte. For SSID "ab" and an empty password
          // the frame is 10 bytes long.
          byte[] b = new byte[6 + s.length + 1 + p.length + 1];
          b[0] = (byte) 0xfe;
          b[1] = (byte) 0xef;
          // Counts the bytes after the first three, from 0xF1 through the checksum; it is 7 for
          // the 10-byte example, and the cast keeps only the low 8 bits.
          b[2] = (byte) (b.length - 3);
          b[3] = (byte) 0xf1;
          b[4] = 1;
          // Bytes are signed in Java, so 0xF1 adds -15 here. Only the sum's low 8 bits reach the
          // frame, and those are the same as with unsigned addition.
          int checksum = b[3] + b[4];
          b[5] = (byte) s.length;
          checksum += b[5];
          for (int i = 0; i < s.length; i++) {
               b[i + 6] = s[i];
               checksum += s[i];
          }
          b[6 + s.length] = (byte) p.length;
          checksum += p.length;
          for (int i = 0; i < p.length; i++) {
               b[6 + s.length + 1 + i] = p[i];
               checksum += p[i];
          }
          // The checksum byte is the complement of the sum's low byte. For "ab" with no password
          // the sum is -15 + 1 + 2 + 97 + 98 + 0 = 183, which is 0xB7, so the byte is 0x48.
          b[6 + s.length + 1 + p.length] = (byte) (checksum ^ 0xFF);
          return b;
     }

     private void checkNetworkAndWarn() {
          Log.i("", "NetworkUtil.getNetworkState:" + NetworkUtil.getNetworkState(this));
          try {
               if (LampManager.isMusicDeviceName(getCurrentSsid())) {
                    // NetworkUtil states 2 to 5 trigger the warning; the dialog names the lamp
                    // network the phone is expected to be on.
                    if (NetworkUtil.getNetworkState(this) == 2 || NetworkUtil.getNetworkState(this) == 3 || NetworkUtil.getNetworkState(this) == 4||NetworkUtil.getNetworkState(this) == 5) {
                         networkErrorDialog.setTitle(getString(R.string.NetworkError));
                         networkErrorDialog.setMessage(getString(R.string.UseWifiNetwork1) + deviceWifiNames.get(deviceIndex) + getString(R.string.UseWifiNetwork2) + deviceWifiNames.get(deviceIndex) + getString(R.string.UseWifiNetwork3));
                         networkErrorDialog.setType(1);
                         networkErrorDialog.show();
                    }
               }
          } catch (IndexOutOfBoundsException e) {
               e.printStackTrace();
          }
     }

     BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
               if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    System.out.println("");
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                         System.out.println("wifi网络连接断开");
                         // A selection made on one network is not kept across a disconnect.
                         LampManager.selectedLamps.clear();
                    } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                         WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                         WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                         System.out.println("" + wifiInfo.getSSID());
                         checkNetworkAndWarn();
                         // Each new connection is announced to the service so it can initialise
                         // its addressing on that network.
                         ConfigingWifiActivity.this.sendBroadcast(new Intent("com.zalderix.multylamp.service.IP_INIT"));
                         //connect to next jellyfish
                         if (deviceIndex < deviceWifiNames.size() || (deviceIndex >= deviceWifiNames.size() && !deviceConfigSender.getCurrentSsid().equals(userWifiName))) {
                              if (!(deviceIndex < deviceWifiNames.size() && deviceConfigSender.getCurrentSsid().equals(deviceWifiNames.get(deviceIndex)))) {// if phone is still on the device's wifi network, we do nothing
                                   if (System.currentTimeMillis() - lastSwitchTime > 1000) {
                                        lastSwitchTime = System.currentTimeMillis();
                                        // After the last lamp network nothing is reconnected here;
                                        // tryNextDevice has already asked for the home network.
                                        if (deviceIndex < deviceWifiNames.size()) {
                                             deviceConfigSender.connectWifi(deviceWifiNames.get(deviceIndex), defaultPassword);
                                        }
                                   }
                              }
                         } else {
                              // The one-second delay lets the home connection settle before lamps
                              // are reloaded and MainActivity starts; finish keeps this screen out
                              // of the back stack.
                              Handler handler = new Handler();
                              handler.postDelayed(new Runnable() {
                                   @Override
                                   public void run() {
                                        LampManager.selectedLamps.clear();
                                        LampManager.allLamps.clear();
                                        LampManager.loadLampsFromDBByWifiName(ConfigingWifiActivity.this, userWifiName);
                                        Intent intent = new Intent(ConfigingWifiActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                   }
                              }, 1000);
                         }
                    }
               } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    switch (wifiState) {
                         case WifiManager.WIFI_STATE_DISABLED:
                              System.out.println("");
                              break;
                         case WifiManager.WIFI_STATE_ENABLED:
                              System.out.println("");
                              break;
                    }
               } else if (intent.getAction().equals("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE")) {
                    // On a lamp's own network, the lamps that answer are the ones to give the home WiFi.
                    for (Lamp lamp : LampManager.allLamps) {
                         if (lamp.isConnected() && !LampManager.selectedLamps.contains(lamp)) {
                              LampManager.selectedLamps.add(lamp);
                         }
                    }
                    // Built once from the home network's name and password, then sent to each
                    // selected lamp.
                    byte[] b = buildConfigPacket(userWifiName, userWifiPassword);
                    // No packet for a password the lamp can't take (the toast says so): nothing is sent.
                    for (int i = 0; b != null && i < LampManager.selectedLamps.size(); i++) {
                         DataService.getInstance().send(context, b, LampManager.selectedLamps.get(i).getMac());
                    }
                    Handler handler = new Handler();
                    // The two-second pause gives the lamps time to take the frame before the phone
                    // leaves their network.
                    handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                              tryNextDevice();
                         }
                    }, 2000);
               }
          }
     };

     private IntentFilter buildIntentFilter() {
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
          intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
          intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
          return intentFilter;
     }

     @Override
     protected void onDestroy() {
          // Pairs with the registration in onCreate; the receiver must not outlive the activity.
          unregisterReceiver(wifiReceiver);
          if (networkErrorDialog.isShowing()) {
               networkErrorDialog.dismiss();
          }
          super.onDestroy();
     }


     private void tryNextDevice() {
          // A call within one second of the last switch returns without advancing deviceIndex, so
          // a second state report for the same lamp cannot skip the next one.
          if (System.currentTimeMillis() - lastSwitchTime > 1000) {
               lastSwitchTime = System.currentTimeMillis();
               deviceIndex++;
               if (deviceWifiNames.size() > deviceIndex) {
                    // The middle number is how many lamp networks remain after this one; with 3
                    // networks and deviceIndex 1 it shows 1.
                    infoText.setText(getString(R.string.ConfigingWifiAlert1) + deviceWifiNames.size() + getString(R.string.ConfigingWifiAlert2) + (deviceWifiNames.size() - 1 - (deviceIndex)) + getString(R.string.ConfigingWifiAlert3));
                    deviceConfigSender.connectWifi(deviceWifiNames.get(deviceIndex), defaultPassword);
               } else {
                    infoText.setText(getString(R.string.success));
                    // Past the last lamp network the phone goes back to the home network, and the
                    // receiver's CONNECTED branch finishes the flow.
                    deviceConfigSender.connectWifi(userWifiName, userWifiPassword);
               }
          } else {
               return;
          }
     }


     private String getCurrentSsid() {
          WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          String currentSsid = null;
          if (wifiInfo != null) {
               currentSsid = wifiInfo.getSSID();
          }
          // Strips the double quotes that WifiInfo can wrap around a network name, so the result
          // compares with plain names.
          return currentSsid.replaceAll("\"", "");
     }


}
