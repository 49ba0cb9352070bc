/*
 * Lists the user's self-defined image modes in a RecyclerView and lets them add new ones through a
 * chain of activity results. The floating button opens a chooser for a gallery pick or a camera
 * shot. Both paths end in a crop request with code 6. A successful crop opens SelfColorActivity,
 * and its result becomes an ImageSelfDefine007 appended to the adapter. Gallery images are
 * decoded, resized and written to temp.jpg on a worker thread, while the handler shows and hides a
 * progress dialog. The options menu toggles every lamp in LampManager.pendingLamps, and a timer
 * redraws the on/off icon each second while the page is visible.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.MyApplication;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BitmapUtil;
import com.zalderix.multylamp.helper.CameraUtil;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.SelfDefineModeAdapter;
import com.zalderix.multylamp.ui.activity.ImageSliderActivity;
import com.zalderix.multylamp.ui.activity.SelfColorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ItemPicFragment extends Fragment {

    private RecyclerView recyclerView;
    private SelfDefineModeAdapter picAdapter;
    private FloatingActionButton fab;

    private ProgressDialog progressDialog;

    /**
     * Request codes are final fields set to constants, which is what lets them be used as case
     * labels in onActivityResult; the crop step uses the literal 6 there, so these must not take
     * that value.
     */
    final int  requestPick = 2;
    final int  requestCamera = 3;
    final int  requestSelfColor = 4;

    /**
     * Created once in onCreateView; each time the page becomes visible a new timerTask is
     * scheduled on it, and the current one is cancelled when the page is hidden.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Position 0 starts a gallery pick handled under requestPick, position 1 starts a camera
     * capture under requestCamera, and the dialog is dismissed after either choice.
     */
    private void showPicChooser(){
        ArrayList<DialogMenuItem> operateItems = new ArrayList<>();
        operateItems.add(new DialogMenuItem(getString(R.string.Local), 0));
        operateItems.add(new DialogMenuItem(getString(R.string.Camera), 0));
        final NormalListDialog dialog = new NormalListDialog(getActivity(), operateItems);
        BounceTopEnter showAnim = new BounceTopEnter();
        SlideBottomExit dismissAnim = new SlideBottomExit();
        dialog.title(getString(R.string.ChoosePicture)).showAnim(showAnim).dismissAnim(dismissAnim).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(pickIntent, requestPick);
                        break;
                    case 1:
                        CameraUtil.takePhoto(getActivity(), requestCamera);
                        break;
                }
                dialog.dismiss();
            }
        });

        // Storage and camera permission requests are issued each time the chooser opens, right
        // after the dialog is shown.
        PermissionUtil.requestStoragePermissions(getActivity());
        PermissionUtil.checkCameraPermission(getActivity());
    }


    /**
     * Reached only after a crop (request 6) returns OK; what the activity returns is handled under
     * requestSelfColor.
     */
    private void openSelfColor(){
        Intent intent = new Intent(getActivity(), SelfColorActivity.class);
        startActivityForResult(intent, requestSelfColor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // recyclerView and fab are assigned in onCreateView, which runs before onActivityCreated,
        // so they are set here.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));


        picAdapter = new SelfDefineModeAdapter(getActivity());

        recyclerView.setAdapter(picAdapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicChooser();
            }
        });

        // When the first pending lamp reports type 145 the add button is hidden, so no new modes
        // can be created from this screen; get(0) requires pendingLamps to hold at least one lamp.
        if ( LampManager.pendingLamps.get(0).getType() == 145){
            fab.setVisibility(View.GONE);
        }

    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("", "onActivityResult -requestCode:"+requestCode+" resultCode:"+resultCode);
        switch (requestCode) {
            case requestSelfColor:
                if (resultCode==Activity.RESULT_OK) {
                    // SelfColorActivity can return RESULT_OK and still ask to add nothing by
                    // setting isCancel.
                    boolean isCancel = intent.getBooleanExtra("isCancel", false);
                    if (isCancel){ return;}
                    ArrayList jColorList = intent.getParcelableArrayListExtra("jcolorList");
                    // Missing extras fall back to lightness 0 and groupControlling false.
                    int lightness = intent.getIntExtra("lightness", 0);
                    boolean groupControlling = intent.getBooleanExtra("groupControlling", false);

                    ImageSelfDefine007 selfDefineData = new ImageSelfDefine007();

                    selfDefineData.setJColors(jColorList);
                    selfDefineData.setLightness(lightness);
                    selfDefineData.setGroupControlling(groupControlling);

                    picAdapter.addSelfDefineMode(selfDefineData);
                    // After the append, getItemCount() - 1 is the index of the new entry, so the
                    // list scrolls to it.
                    recyclerView.scrollToPosition(picAdapter.getItemCount() - 1);
                }
                break;

            case requestPick:
                if (resultCode==Activity.RESULT_OK) {

                    // Decoding, resizing and writing the file run off the UI thread; the UI is
                    // only touched through handler messages 0 and 1.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            Uri uri = intent.getData();
                            Log.e("uri", uri.toString());
                            ContentResolver cr = getActivity().getContentResolver();
                            try {
                                InputStream picked = cr.openInputStream(uri);
                                Bitmap bitmap = BitmapFactory.decodeStream(picked);
                                try {
                                    picked.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Log.i("aaa","处理前的bitmap width:"+bitmap.getWidth()+" height:"+bitmap.getHeight());

                                // The bitmap passes through BitmapUtil.compressBitmap with bounds
                                // 800 and 800 before it is saved; the log lines before and after
                                // record the size change.
                                bitmap = BitmapUtil.compressBitmap(bitmap, 800, 800);

                                Log.i("aaa","处理后的bitmap width:"+bitmap.getWidth()+" height:"+bitmap.getHeight());

                                try {
                                    // Writes a JPEG at quality 100 to temp.jpg in the app storage
                                    // path, replacing any earlier file; the camera path and the
                                    // crop step read this same file.
                                    FileOutputStream out = new FileOutputStream(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();
                                    out.close();
                                    Log.i("aaa","cache pic 已经保存");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Message 1 dismisses the dialog and scrolls the list. It is sent
                                // before the crop starts, even if writing the file threw.
                                handler.sendEmptyMessage(1);

                                File file = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                                // Crops with request code 6 and the same arguments as the camera
                                // path, so both sources continue the same way in onActivityResult.
                                CameraUtil.cropPhoto(getActivity(), file, 6, 300, 180);
                            } catch (FileNotFoundException e) {
                                Log.e("Exception", e.getMessage(),e);
                            }
                        }
                    }).start();


                }
                break;
            case requestCamera:
                if (resultCode==Activity.RESULT_OK) {
                    recyclerView.scrollToPosition(picAdapter.getItemCount() - 1);
                    // The camera result carries no image here; the photo is read from temp.jpg in
                    // the storage path and sent to the same crop step.
                    File file = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                    CameraUtil.cropPhoto(getActivity(), file, 6, 300, 180);
                }
                break;
            // Crop finished: on OK the flow moves on to the colour editor, and the cropped image
            // is not read in this fragment.
            case 6:
                if (resultCode==Activity.RESULT_OK) {
                    openSelfColor();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Static, so it is shared by every instance. It is the mode sent with command 0xA5 when
     * turning on a lamp whose mode id lies outside 1 to 8, and it is then stored on that lamp.
     */
    public static int defaultMode = 1;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The icon follows only the first pending lamp; ids 200 and 201 are matched in
        // onOptionsItemSelected.
        Lamp firstLamp = LampManager.pendingLamps.get(0);
        menu.add(0, 200, 200, "")
                .setIcon((firstLamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 201, 201, getString(R.string.ColorInImage)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Receives the worker thread's messages in the order they were sent: 0 before the work, 1
     * after it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The dialog is built once, made non-cancelable and then reused on later
                    // picks.
                    if (progressDialog == null){
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("please waiting");
                    }
                    progressDialog.show();
                    break;
                case 1:
                    // Case 1 relies on case 0 having created the dialog, which the worker's send
                    // order ensures.
                    progressDialog.dismiss();
                    recyclerView.scrollToPosition(picAdapter.getItemCount() - 1);
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("", "ItemPicFragment onCreateView");
        // Without this call onCreateOptionsMenu would never run for this fragment.
        setHasOptionsMenu(true);
        MyApplication application = (MyApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.info_details_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // setUserVisibleHint can run before this point, which is why it checks timer for null.
        timer = new Timer();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 201) {
            startActivity(new Intent(getActivity(), ImageSliderActivity.class));
        }
        if (item.getItemId() == 200) {
            // Every lamp is set to the opposite of the first lamp's state, so mixed states become
            // uniform; for example, if the first lamp is on and the second is off, both end up off
            // and each is sent 0xA3 with 0x12.
            List<Lamp> lamps = LampManager.pendingLamps;
            boolean isOnFlag = lamps.get(0).isOn();
            for (int i = 0; i < lamps.size(); i++) {
                Lamp lamp = lamps.get(i);
                lamp.setOn(!isOnFlag);
                if (lamp.isOn()) {
                    lamp.setState(Lamp.STATE_MODE);

                    // A lamp turned on with a mode id from 1 to 8 gets 0xA3 with 0x11; any other
                    // lamp gets 0xA5 with defaultMode, and that mode is recorded on the lamp.
                    if (lamp.getModeId() >= 1 && lamp.getModeId() <= 8){
                        DataService.getInstance().send(getActivity(), lamp.getMac(), 0xA3, lamp.getLampId(), 0x11);
                    }else {
                        DataService.getInstance().send(getActivity(), lamp.getMac(), 0xA5, lamp.getLampId(), defaultMode);
                        lamp.setModeId(defaultMode);
                    }
                } else {
                    DataService.getInstance().send(getActivity(), lamp.getMac(), 0xA3, lamp.getLampId(), 0x12);
                }
            }

            picAdapter.notifyDataSetChanged();

            //上面notifyDataSetChanged，可能界面上还没更新灯的状态，因为灯的状态是定时任务一秒中更新一次
            //这里再做一次menu的刷新，让on/off图标立即生效！
            if (getActivity() != null) {
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
        // Both handled ids still fall through to the superclass, and its return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Each time the page becomes visible the adapter is refreshed and a task is scheduled with no
     * delay and a one-second period; hiding the page cancels the task but keeps the Timer.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && picAdapter != null) { //切换到当前页面
            picAdapter.notifyDataSetChanged(); //刷新adapter所有item
        }

        if (isVisibleToUser) { //切换到当前页面
            if (timer != null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        System.out.println("timer running");
                        // The task runs on the Timer's thread, so it checks that the fragment is
                        // still attached and moves the menu refresh onto the UI thread.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getActivity().invalidateOptionsMenu(); //时时刷新按钮状态
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                };
                timer.schedule(timerTask, 0, 1 * 1000);
            }
        } else {
            if (timer != null && timerTask != null) {
                timerTask.cancel();
            }
        }
    }
}
