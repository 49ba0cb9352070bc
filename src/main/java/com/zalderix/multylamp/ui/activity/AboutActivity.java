/*
 * Shows the about screen: a settings row that reports the installed version as the newest
 * software, and options-menu items that start a configuration upload or download. The activity
 * builds its ConfigTransferPresenter at construction and serves as that presenter's LoadingView,
 * so the presenter's progress calls land on showLoading and hideLoading here. onCreate must
 * inflate the layout before setupUpdateItem looks up the row by id.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.ui.dialog.MessageDialog;
import com.zalderix.multylamp.ui.view.LoadingView;
import com.zalderix.multylamp.ui.presenter.ConfigTransferPresenter;
import com.zalderix.multylamp.ui.widget.SettingItemView;

/**
 * About screen. It implements LoadingView so that ConfigTransferPresenter can show and hide progress
 * through this activity.
 */
public class AboutActivity extends BaseActivity implements LoadingView{
    /**
     * Created by showLoading and dismissed by hideLoading, so hideLoading expects a showLoading
     * call before it.
     */
    private ProgressDialog progressDialog;
    private ConfigTransferPresenter presenter;
    private SettingItemView updateItem;

    public AboutActivity(){
       // The presenter receives this activity as its LoadingView; hostContext supplies the Context
       // it needs.
       presenter = new ConfigTransferPresenter(this);
    }

    /**
     * Must run after setContentView, since the row is looked up in the inflated layout. A click
     * opens a message dialog whose text is the newest-software string followed by the version name
     * from AppInfoUtils.
     */
    private void setupUpdateItem(){
        updateItem = (SettingItemView)findViewById(R.id.update);
        updateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MessageDialog dialog = new MessageDialog(AboutActivity.this);
                dialog.show();
                dialog.setMessage(getString(R.string.SoftwareIsNewest) + AppInfoUtils.getVersionName(AboutActivity.this));
                dialog.setTitle(getString(R.string.SoftwareUpdate));
                dialog.setIcon(R.drawable.ic_update);
                dialog.setType(1);
            }
        });
    }

    @Override
    public void showLoading(){
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
    }

    @Override
    public void hideLoading(){
        progressDialog.dismiss();
    }

    @Override
    public Context hostContext(){
        // The presenter gets its Context through this method, and it is the activity itself.
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupUpdateItem();
        setToolbarTitle(getString(R.string.About));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen, and every item id, handled or not, still goes on to the
        // base class.
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
        }
        else{
            // Item id 0 starts an upload and id 1 a download through the presenter. Other ids are
            // ignored.
            switch(item.getItemId()){
                case 0:
                    Log.i("", "\u9009\u62e9\u4e86\u4e0a\u4f20\u529f\u80fd");
                    presenter.startUpload();
                    break;
                case 1:
                    Log.i("", "\u9009\u62e9\u4e86\u4e0b\u8f7d\u529f\u80fd");
                    presenter.startDownload();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
