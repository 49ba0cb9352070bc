package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.callback.LoginCallback;
import com.zalderix.multylamp.ui.firmware.CloudDeviceManager;
import com.zalderix.multylamp.ui.fragment.ManageFragment;

import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lamp management: the rooms and their lamps, page by page, and removing a lamp from the account.
 * parentActivity is the screen that opened it.
 */
public class DeviceManageActivity extends FragmentHostActivity {
    public static Activity parentActivity;

    @Override
    protected Fragment createFragment() {
        return new ManageFragment();
    }

    @Override
    protected String title() {
        return getString(R.string.DeviceList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, getString(R.string.Delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    /** Delete: the chosen lamp leaves the account's device list, then the app and its database. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) {
            return super.onOptionsItemSelected(item);
        }
        final List<Lamp> lamps = new ArrayList<>(LampManager.allLamps);
        ArrayList<DialogMenuItem> names = new ArrayList<>();
        for (Lamp lamp : lamps) {
            names.add(new DialogMenuItem(lamp.getName(), 0));
        }
        final NormalListDialog dialog = new NormalListDialog(this, names);
        dialog.title(getString(R.string.Delete)).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                final Lamp lamp = lamps.get(position);
                CloudDeviceManager.getInstance().deleteDevice(lamp, new LoginCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        if (!success) {
                            return;
                        }
                        LampManager.allLamps.remove(lamp);
                        try {
                            DatabaseHolder.getInstance().getDatabase(DeviceManageActivity.this).delete(lamp);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recreate();
                            }
                        });
                    }
                });
            }
        });
        return true;
    }
}
