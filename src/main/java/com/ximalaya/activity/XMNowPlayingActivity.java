/*
 * Hosts the now-playing fragment and hands it a name and image URL. The static fields keep the
 * last values received, so an intent without extras, such as the one from the home screen's
 * toolbar button, shows the previous sound again.
 */
package com.ximalaya.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.BaseActivity;
import com.ximalaya.fragment.XMNowPlayingFragment2;

public class XMNowPlayingActivity extends BaseActivity {

    //保存当前的界面数据
    public static String currentName;
    public static String currentImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置布局xml
        setContentView(R.layout.activity_now_playing);

        // A missing extra keeps the stored value instead of overwriting it with null.
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            currentName = name;
        }
        String imageURL = getIntent().getStringExtra("imageURL");
        if (imageURL != null) {
            currentImageUrl = imageURL;
        }
        //新建fragment
        XMNowPlayingFragment2 fragment = new XMNowPlayingFragment2();
        //为fragment传递数据
        Bundle bundle = new Bundle();
        bundle.putString("name",currentName);
        bundle.putString("imageURL",currentImageUrl);
        fragment.setArguments(bundle);
        //添加fragment; a screen made again from saved state gets its fragment back by itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_fragment, fragment).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item still goes on to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
