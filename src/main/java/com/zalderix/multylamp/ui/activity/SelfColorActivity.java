/*
 * Lets the user pick a lamp colour from a saved photo and returns the choice. onCreate loads
 * temp.jpg, scales it through BitmapUtil and shows it in a SelfView that reports colour picks to
 * onColorTempReceived and white picks to onWhiteChanged. Both callbacks send the value to every
 * lamp in LampManager.pendingLamps, mark each lamp's state and record the last pick in jColor. A
 * seek bar sends brightness with a command chosen by each lamp's state. Save returns jColor and
 * the first lamp's lightness through setResult, but only after a pick has been made; back and
 * close return the same data with isCancel true.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BitmapUtil;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.SelfView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelfColorActivity extends BaseActivity implements SelfView.OnColorListener, SelfView.OnWhiteListener {
    /**
     * Refers to LampManager.pendingLamps itself rather than a copy. The first lamp supplies the
     * initial slider value and the returned lightness, so the list must not be empty.
     */
    private List<Lamp> lamps;
    /**
     * Set by either pick callback and never cleared; Save is allowed only once it is true.
     */
    private boolean colorChanged;
    /**
     * Holds only the last pick: lampState 0 with r, g, b for colour, or 1 with white for white;
     * fields not touched by that pick keep earlier values.
     */
    JColor jColor = new JColor();


    /**
     * Two-button dialog whose left button has empty text; both buttons only dismiss it. It is
     * shown on open and when Save is pressed before any pick.
     */
    private void showReminder() {
        NormalDialog dialog = new NormalDialog(this);
        dialog.title(getString(R.string.KindlyReminder)).content(getString(R.string.PleasePickColor)).btnText("",
                getString(R.string.OK));
        dialog.setOnBtnClickL(new OnBtnClickL() {
                     @Override
                     public void onBtnClick() {
                         dialog.dismiss();
                     }
                 }, new OnBtnClickL() {
                     @Override
                     public void onBtnClick() {
                         dialog.dismiss();
                     }
                 }
        );

        dialog.show();
    }

    /**
     * isCancel tells the caller whether to apply the data. Lightness is read from lightness for an
     * RGB lamp and from lightness_d for a white lamp, and stays 0 for any other state. RESULT_OK
     * is set for both save and cancel, with jColor sent as a one-element list.
     */
    private void finishWithResult(boolean isCancel) {
        Log.i("","jColor.state:"+jColor.getLampState());
        Intent intent = new Intent(this,ControlActivity.class);
        intent.putExtra("isCancel",isCancel);
        int lightness=0;
        if (lamps.get(0).getState() == Lamp.STATE_RGB)lightness=lamps.get(0).getLightness();
        else if (lamps.get(0).getState() == Lamp.STATE_WHITE)lightness=lamps.get(0).getLightness_d();
        intent.putExtra("lightness", lightness);
        ArrayList<JColor> list = new ArrayList<>();
        list.add(jColor);
        intent.putParcelableArrayListExtra("jcolorList",list);
        setResult(Activity.RESULT_OK,intent);
        SelfColorActivity.this.finish();
    }

    @Override
    public void onColorTempReceived(int r, int g, int b) {
        // Each pending lamp gets command 161 with its lamp id and r, g, b. Setting state RGB and
        // mode 0 routes later slider moves to the RGB brightness command. With no lamps, jColor
        // keeps its old values but colorChanged is still set.
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            DataService.getInstance().send(this, lamp.getMac(), 161, lamp.getLampId(), r, g, b);
            lamp.setState(Lamp.STATE_RGB);
            lamp.setModeId(0);

            jColor.setLampState(0);
            jColor.setR(r);
            jColor.setG(g);
            jColor.setB(b);
        }

        colorChanged = true;
    }

    @Override
    public void onWhiteChanged(int white) {
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            // The two channel values always add up to 255: white 55 sends 200 and 55.
            DataService.getInstance().send(this, lamp.getMac(), 161, lamp.getLampId(), 0xFF - white, white);
            lamp.setState(Lamp.STATE_WHITE);
            lamp.setModeId(0);

            jColor.setLampState(1);
            jColor.setWhite(white);
        }

        colorChanged = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_color007);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu_close);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.SelfDefine));

        lamps = LampManager.pendingLamps;

        FrameLayout frameLayout = (FrameLayout) findViewById(android.support.constraint.R.id.parent);

        FileInputStream fis = null;
        try {
            // Reads the photo left as temp.jpg where the picture and crop steps write it.
            String photoFileName = AppFileUtils.getStoragePath(this) + "/temp.jpg";
            fis = new FileInputStream(photoFileName);
        } catch (FileNotFoundException e) {
            // No photo to pick colours from: the screen closes with nothing chosen.
            e.printStackTrace();
            finish();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            // The stream is needed only for decoding, so it is closed right away; a failure to
            // close is only printed.
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("", "处理前的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());


        // Passes a 500 by 500 bound to BitmapUtil before the image goes into SelfView.
        bitmap = BitmapUtil.compressBitmap(bitmap, 500, 500);

        SelfView sv = new SelfView(this, bitmap,true);
        sv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // This activity answers both listener types, so colour picks and white picks both come
        // back to the methods above.
        sv.setOnGetColorListener(this);
        sv.setOnGetDoubleColorListener(this);

        frameLayout.addView(sv);

        SeekBar seekBar = (SeekBar) findViewById(R.id.bar_lightness);
        // Range is 0 to 200. The start value is the first lamp's lightness even when that lamp is
        // in white state.
        seekBar.setMax(200);
        seekBar.setProgress(lamps.get(0).getLightness());

        // The listener is attached after the initial setProgress, so that start value is not sent
        // to the lamps.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("", "onProgressChanged");
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    // The state set by the last pick chooses the command: 162 with lightness for
                    // RGB, 167 with lightness_d for white. Lamps in any other state are neither
                    // sent anything nor changed.
                    if (lamp.getState() == Lamp.STATE_RGB) {
                        //RGB
                        lamp.setLightness(progress);
                        DataService.getInstance().send(SelfColorActivity.this, lamp.getMac(), 162, lamp.getLampId(), progress);
                    } else if (lamp.getState() == Lamp.STATE_WHITE) {
                        lamp.setLightness_d(progress);
                        DataService.getInstance().send(SelfColorActivity.this, lamp.getMac(), 167, lamp.getLampId(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        jColor.setR(255);//确保r不为0
        showReminder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id that onOptionsItemSelected treats as Save.
        menu.add(1, 1, 1, getString(R.string.Save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts as cancel. Only the ACTION_DOWN event is handled, and returning true stops the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult(true);
                break;

            case 1: //Save
                // Save without any pick shows the reminder and keeps the screen open.
                if (colorChanged) {
                    finishWithResult(false);
                }
                else {
                    showReminder();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
