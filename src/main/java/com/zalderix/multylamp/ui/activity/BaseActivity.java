/*
 * Common base for the app's screens. It applies the night or day theme with a matching status-bar
 * text colour, builds the connecting and connection-failed dialogs, and listens for broadcasts
 * from the lamp service and for system dialogs being closed. The receiver is registered in
 * onCreate and unregistered in onDestroy. It turns each service broadcast into a call to an
 * overridable hook such as onGattConnected or onLightnessReceived, decoding the byte payload
 * first. Activity and permission results are also forwarded to the fragments a subclass hosts.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Shown while a connection is made; a connect event closes it, and the failure dialog's Try
     * again button reopens it.
     */
    private ProgressDialog connectingDialog;//连接对话框
    private AlertDialog failureDialog;//提示失败的对话框
    /**
     * Set on the first disconnect broadcast while the protocol is Bluetooth and cleared on the
     * next connect, so the enable-Bluetooth prompt opens at most once for each dropped connection.
     */
    private boolean disconnectHandled = false;//主要是控制在断开时只执行一次
    /**
     * Time in ms of the previous home-key press, used to detect two presses within one second.
     */
    private long lastHomeKeyTime = 0;
    /**
     * While true, the toolbar home button no longer finishes the screen.
     */
    public boolean navigationLocked = false;
    /**
     * While true, connection timeouts show no failure dialog. onCreate sets it, and so do
     * cancelling the connecting dialog and choosing Ignore.
     */
    protected boolean connectCancelled;
    private MessageDialog warningDialog;


    /**
     * On Android 6 and later, sets the light-status-bar flag for dark status text or clears it for
     * light text, keeping all other visibility flags; older versions are left unchanged.
     */
    public static void setLightStatusBar(Activity activity, boolean bFontColorDark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                int ui = decor.getSystemUiVisibility();
                if (bFontColorDark) {
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decor.setSystemUiVisibility(ui);
            }
        }
    }


    /**
     * Delivers the result to a fragment and then, depth first, to every child fragment under it,
     * each with the same values.
     */
    private void dispatchFragmentResult(Fragment parent, int requestCode, int resultCode, Intent data) {
        Log.i("", "handleResult");
        if (parent == null) return;
        // Only the low 16 bits are passed on, because the support library packs the requesting
        // fragment's index into the higher bits; for example 65537 (0x10001) arrives as 1.
        parent.onActivityResult(requestCode & 0x0000ffff, resultCode, data);// 16位内有效
        List<Fragment> fragments = parent.getChildFragmentManager().getFragments();//收集子Fragment的集合
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    dispatchFragmentResult(fragment, requestCode, resultCode, data);//递归调用下一级子Fragment的返回设置
                }
            }
        }

    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. Any exception, such as one from a missing data extra, is
            // printed and the broadcast is dropped.
            try {
                final String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    Log.i("", "homekey");
                    // The reason extra separates home-key presses from other ways system dialogs
                    // close.
                    String reason = intent.getStringExtra("reason");
                    if ("homekey".equals(reason)) {
                        //按下Home键
                        Log.i("", "homekey");
                        long curHomeKeyTime = System.currentTimeMillis();
                        // Two home-key presses less than 1000 ms apart bring the app back by
                        // launching SplashActivity3; presses at 0 and 800 ms relaunch it, but
                        // presses at 0 and 1200 ms do not.
                        if (curHomeKeyTime - lastHomeKeyTime < 1000) {
                            //回到前台
                            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            ComponentName cn = new ComponentName(getPackageName(), SplashActivity3.class.getName());
                            launchIntent.setComponent(cn);
                            startActivity(launchIntent);
                            Log.i("", "返回前台");
                        }
                        // Updated on every home press, so a third press soon after the second
                        // relaunches the app again.
                        lastHomeKeyTime = curHomeKeyTime;
                    }
                } else if ("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED".equals(action)) {
                    // Connection state is tracked only for the Bluetooth protocol, but the hook
                    // runs for every protocol.
                    if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
                        disconnectHandled = false;
                    }
                    onGattConnected(context);
                } else if ("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                    if (!disconnectHandled && AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
                        disconnectHandled = true;
                        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        // If the drop came from Bluetooth being turned off, the user is asked to
                        // turn it back on. The answer returns with request code 1, and in this
                        // class a cancel finishes the screen.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        }
                    }
                    onGattDisconnected(context);
                } else if ("com.zalderix.multylamp.service.ACTION_GATT_CONNECT_TIME_OUT".equals(action)) {
                    onConnectTimeout(context);
                } else if ("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE".equals(action)) {
                    final byte[] data = intent.getByteArrayExtra("data");
                    // The first byte, read unsigned, reports on for 0xd1 and off for 0xd2; an
                    // empty payload or any other value calls no hook.
                    if (data.length > 0 && 0xd1 == (data[0] & 0xFF)) {
                        onSwitchStateReceived(true);
                    } else if (data.length > 0 && 0xd2 == (data[0] & 0xFF)) {
                        onSwitchStateReceived(false);
                    }
                } else if ("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS".equals(action)) {
                    final byte[] data = intent.getByteArrayExtra("data");
                    // The first byte is read unsigned (0 to 255) and halved by integer division,
                    // giving 0 to 127; for example 200 becomes 100, and 201 also becomes 100.
                    int lightness = data[0] & 0xff;
                    lightness /= 2;
                    onLightnessReceived(lightness);
                } else if ("com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM".equals(action)) {
                    final byte[] data = intent.getByteArrayExtra("data");
                    Log.i("", "data0:" + (data[0] & 0xff));
                    Log.i("", "data1:" + (data[1] & 0xff));
                    Log.i("", "data2:" + (data[2] & 0xff));
                    // The first three bytes are passed unsigned and in order; a shorter payload
                    // throws and is caught below.
                    onColorTempReceived(data[0] & 0xff, data[1] & 0xff, data[2] & 0xff);

                } else if ("com.zalderix.multylamp.service.ACTION_GET_MODE".equals(action)
                        || "com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED".equals(action)
                        || "com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE".equals(action)) {
                    intent.getByteArrayExtra("data");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hooks with empty bodies; subclasses override the ones they need.
     */
    protected void onLightnessReceived(int lightness) {

    }

    protected void onColorTempReceived(int colorTemData0, int colorTemData1, int colorTemData2) {

    }

    protected void onSwitchStateReceived(boolean isOpen) {

    }

    private static IntentFilter createIntentFilter() {
        // The receiver gets only the actions listed here, so an action handled in onReceive must
        // also be added to this filter.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GATT_CONNECT_TIME_OUT");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_MODE");
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED");
        return intentFilter;
    }

    protected void onGattConnected(Context context) {
        // Closes both connection dialogs; they exist only after onCreate has run.
        if (connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        if (failureDialog.isShowing()) {
            failureDialog.dismiss();
        }
    }

    protected void onGattDisconnected(Context context) {

    }

    protected void onConnectTimeout(Context context) {
        // Shows the failure dialog unless the user has given up on connecting or the dialog is
        // already showing.
        if (!connectCancelled && !failureDialog.isShowing()) {
            failureDialog.show();
        }
    }

    /*设置toolbar 的文字*/
    public void setToolbarTitle(String title) {
        // Needs a layout that has a tool_bar view already set by setContentView; the toolbar is
        // installed again as the action bar on each call.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Permissions asked for through the activity (a page's helper asks that way) are answered to
     * its pages too; a page's own requests already reach it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests made through a fragment carry its index above bit 16 and are skipped here.
        if ((requestCode >> 16) == 0) {
            // Only top-level fragments are told; their children are not.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getFragments() != null) {
            // Each top-level fragment and all of its children get the result before the
            // Bluetooth-cancel check below.
            for (int i = 0; i < fm.getFragments().size(); i++) {
                Fragment resultFragment = fm.getFragments().get(i);
                dispatchFragmentResult(resultFragment, requestCode, resultCode, data);
            }
        }
        // Code 1 is the one the receiver uses for its enable-Bluetooth prompt; declining that
        // prompt closes the screen.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            // User chose not to enable Bluetooth.
            Toast.makeText(this, "Action canceled", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A translucent status bar on Android 4.4 and later lets the content draw beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The theme is chosen before a subclass calls setContentView. Status-bar text is dark on
        // the white theme and light on the black one.
        if (LampManager.nightMode) {
            setTheme(R.style.myBlackTheme);
            setLightStatusBar(BaseActivity.this, false);
        } else {
            setTheme(R.style.myWhiteTheme);
            setLightStatusBar(BaseActivity.this, true);
        }
        if (connectingDialog == null) {
            connectingDialog = new ProgressDialog(this, R.style.dialog);
            connectingDialog.setCanceledOnTouchOutside(false);
            // Since touches outside are ignored, only Back cancels; that counts as giving up, so
            // later timeouts stay silent.
            connectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    connectCancelled = true;
                }
            });
            connectingDialog.setMessage(getString(R.string.ConnectDevice));
        }
        // Cannot be dismissed, so the user must pick Try again, which reopens the connecting
        // dialog, or Ignore, which silences later timeouts.
        failureDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.ConnectFailed)).setMessage(getString(R.string.check))
                .setPositiveButton(getString(R.string.TryAgain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!connectingDialog.isShowing()) {
                            connectingDialog.show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.IGNORE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectCancelled = true;
                    }
                })
                .setCancelable(false).create();
        warningDialog = new MessageDialog(this);
        warningDialog.setTitle("Waring");
        warningDialog.setType(1);
        // Registered for the activity's whole life; onDestroy unregisters it.
        registerReceiver(gattReceiver, createIntentFilter());
        // Starts as cancelled, so a timeout shows nothing until this flag is cleared.
        connectCancelled = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first means no broadcast reaches the hooks while the dialogs are being
        // closed.
        unregisterReceiver(gattReceiver);
        if (connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        if (failureDialog.isShowing()) {
            failureDialog.dismiss();
        }
        if (warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!navigationLocked) {
                    finish();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
