package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.fragment.HomeFragment;
import com.zalderix.multylamp.ui.fragment.SettingFragment;

/**
 * The main screen: HomeFragment with the rooms and their lamps, and the settings in a drawer.
 * HomeFragment handles the menu: item 0 opens the music screen, item 1 the drawer.
 */
public class MainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        getSupportActionBar().setTitle(R.string.app_name);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, new HomeFragment())
                    .add(R.id.drawer_content, new SettingFragment())
                    .commit();
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (LampManager.anyLampHasMusic() && menu.findItem(0) == null) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.Music).setIcon(R.drawable.icon_music);
        }
        if (menu.findItem(1) == null) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.Settings);
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
