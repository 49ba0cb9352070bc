/*
 * Shows the scenes saved for the current room in a grid, applies a scene to that room's lamps when
 * its tile is tapped, and manages scenes through dialogs. A child RoomFragment reports room
 * changes into roomId, and every lookup, save and reload here uses that stored id. Tapping a saved
 * scene turns each SceneItem back into lamp state and DataService sends; creating or updating a
 * scene goes the other way, copying each lamp of the room into a SceneItem. Replacing a scene
 * picture passes through several activity results: pick or camera, crop with request code 6, then
 * a copy into a per-scene file. The scene to change is held in pendingScene across those steps.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Dialog;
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.BitmapUtil;
import com.zalderix.multylamp.helper.CameraUtil;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.SceneListAdapter;
import com.zalderix.multylamp.ui.activity.SceneEditActivity;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.zalderix.multylamp.ui.widget.ProgressOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.ex.DbException;

public class SceneFragment extends Fragment implements
        RoomFragment.RoomChangeListener,
        RoomFragment.LampStateListener {

    /**
     * Grid whose position 0 is the add tile; the other positions map to scenes through
     * sceneAdapter.getScene.
     */
    private GridView sceneGrid;
    private ProgressOverlay loadingView;
    /**
     * Stays -1 until onRoomChanged stores the room chosen in the child RoomFragment; earlier
     * reloads and lamp lookups use -1.
     */
    private int roomId = -1;
    private SceneListAdapter sceneAdapter;
    private final int editRequestCode = 100;
    /**
     * Scene picked for "replace picture" in showSceneActions; it is read later in onActivityResult
     * case 6, after the crop returns.
     */
    private Scene pendingScene;

    /**
     * Request codes for the gallery pick and the camera; onActivityResult matches them as the
     * literals 2 and 3.
     */
    final int pickRequestCode = 2;
    final int cameraRequestCode = 3;
    final int cancelRequestCode = 4;
    private ProgressDialog progressDialog;

    /**
     * Created with the fragment, so it handles messages on the thread that built it; the gallery
     * worker thread in onActivityResult sends 0 to show the progress dialog and 1 to dismiss it,
     * so the dialog is only touched here.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The dialog is built lazily on the first show and reused for later ones.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    private void showOperationGuide() {
        // The stored value is the app version name at the time the guide was last dismissed.
        String show = PrefsUtil.getString(getActivity(),"OPERATION_SHOW2");

        // The guide shows once per app version: with "1.0" stored and "1.1" installed it appears,
        // and after one tap it stays hidden until the version name changes.
        if (!AppInfoUtils.getVersionName(getActivity()).equals(show)) {
            final Dialog dialog = new Dialog(getActivity(),R.style.Dialog_Fullscreen);

            dialog.setContentView(R.layout.dialog_operation);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.operation_click3);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the current version name only when the image is tapped means a guide
                    // that is never tapped shows again next time.
                    PrefsUtil.putString(getActivity(),"OPERATION_SHOW2", AppInfoUtils.getVersionName(getActivity()));
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    private void showSceneActions(final Scene scene){
        // The order of this array sets the positions checked below: 0 rename, 1 picture, 2 update,
        // 3 delete.
        final String[] actions = {getString(R.string.Rename), getString(R.string.ReplacePicture), getString(R.string.UpdateScene),getString(R.string.Delete)};
        final ActionSheetDialog actionDialog = new ActionSheetDialog(getActivity(),actions,null);
        actionDialog.title(getString(R.string.PleaseChoose));
        actionDialog.isTitleShow(false);
        actionDialog.cancelText(getString(R.string.Cancel));
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.setOnOperItemClickL(new OnOperItemClickL(){
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is closed before the chosen action runs, so each action opens its own
                // dialog or works on the database without the sheet on screen.
                actionDialog.dismiss();
                if(position == 0){
                    renameScene(scene);
                }else if(position == 1){
                    //替换场景图片
                    pendingScene = scene;
                    showPhotoChooser();

                }else if (position == 2){
                    //更新scene
                    copyScene(scene);
                }else if (position == 3){
                    deleteScene(scene);
                }
            }
        });
        actionDialog.show();
    }

    private void showPhotoChooser(){
        // Two entries whose positions match the switch below: 0 opens the gallery, 1 the camera.
        final ArrayList<DialogMenuItem> menuItems = new ArrayList<>();
        //Local
         DialogMenuItem item0 = new DialogMenuItem(getString(R.string.Local), 0);
         DialogMenuItem item1 = new DialogMenuItem(getString(R.string.Camera), 0);

        menuItems.add(item0);
        menuItems.add(item1);

        final NormalListDialog chooser = new NormalListDialog(getActivity(),menuItems);
        BounceTopEnter animIn = new BounceTopEnter();
        SlideBottomExit animOut = new SlideBottomExit();
        chooser.title(getString(R.string.ChoosePicture)).showAnim(animIn).dismissAnim(animOut).show();

        chooser.setOnOperItemClickL(new OnOperItemClickL(){

            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        // The gallery result comes back to onActivityResult with code 2
                        // (pickRequestCode).
                        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                        pickIntent.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(pickIntent, pickRequestCode);
                    }
                    break;
                    case 1:
                    	//使用拍照
                        CameraUtil.takePhoto(getActivity(), cameraRequestCode);
                    	break;
                }
                // Dismissed after either choice; any other position only closes the dialog.
                chooser.dismiss();
            }
        });

        // Permission requests go out while the chooser is open, before the user picks a source.
        PermissionUtil.requestStoragePermissions(getActivity());
        PermissionUtil.checkCameraPermission(getActivity());
    }

    private void deleteScene(Scene scene){

        // The scene's items are deleted before the scene row, and the grid is reloaded even when a
        // DbException was caught, so the grid shows whatever rows remain.
        org.xutils.DbManager db = DatabaseHolder.getInstance().getDatabase(getActivity());
        try {
            db.delete(scene.getItems(db));
            db.delete(scene);
        }catch (DbException ex){
           ex.printStackTrace();
        }
        sceneAdapter.reloadForRoom(roomId);

    }

    private void openSceneEditor(){
        // pendingLamps is set even when the list is empty; the toast branch starts no activity.
        List<Lamp> lamps = LampManager.getLampsByRoom(roomId);
        LampManager.pendingLamps = lamps;
        if(lamps.size() == 0){
            Toast.makeText(getActivity(),getString(R.string.NoLampToSet),Toast.LENGTH_SHORT).show();
        }else {
            Intent editIntent = new Intent(getActivity(), SceneEditActivity.class);
            // The edit activity gets the room id as an extra and reads the lamps from
            // LampManager.pendingLamps set above.
            editIntent.putExtra("roomId", roomId);
            startActivityForResult(editIntent, editRequestCode);
        }
    }
    private void renameScene(final Scene scene){

    	InputDialog dialog = new InputDialog(getActivity());
		dialog.setTitle(getString(R.string.Rename));
    	dialog.setNameListener(new InputDialog.NameListener() {
			
			@Override
			public void onNameEntered(String name) {
		        // The new name is set on the object passed in, so the same Scene instance the grid
		        // supplied is saved again; saveOrUpdate updates the row that already has this
		        // scene's id.
		        scene.setName(name);
		        org.xutils.DbManager db = DatabaseHolder.getInstance().getDatabase(getActivity());
		        try {
		            db.saveOrUpdate(scene);
		        }catch (DbException ex){
		            ex.printStackTrace();
		        }
		        sceneAdapter.reloadForRoom(roomId);
			}
		});
    	dialog.show();
    }

    private void addScene(){
        // Adding a scene means only asking for a name; the scene content comes from the current
        // lamp states inside the dialog callback.
        showAddSceneDialog();
    }

    /**
     * Updating a scene replaces it: name, picture path and order are read before deleteScene
     * removes the row and its items, then a new scene is built from the room's current lamp states
     * and saved under a new id with the same myOrder, so its place in the grid stays the same.
     */
    private void copyScene(Scene sceneTemp){

        String sceneName = sceneTemp.getName();
        String stringPath= sceneTemp.getStringPath();
        int myOrder =sceneTemp.getMyOrder();
        deleteScene(sceneTemp);
        org.xutils.DbManager db = DatabaseHolder.getInstance().getDatabase(getActivity());

        Scene scene = new Scene();
        scene.setRoomId(roomId);
        List<Lamp> list = LampManager.getLampsByRoom(roomId);
        for (int i = 0; i < list.size(); i++) {

            Lamp lamp = list.get(i);

            SceneItem sceneItem = new SceneItem();
            sceneItem.setIntName(lamp.getIntName());
            // X and Y are stored as -1 for items built from lamp state.
            sceneItem.setX(-1);
            sceneItem.setY(-1);
            sceneItem.setR(lamp.getR());
            sceneItem.setG(lamp.getG());
            sceneItem.setB(lamp.getB());
            sceneItem.setLampId(lamp.getLampId());
            sceneItem.setMac(lamp.getMac());
            // Placeholder only; after db.saveBindingId(scene) each item takes scene.getSceneId().
            sceneItem.setSceneId(0);
            sceneItem.setOn(lamp.isOn());
            sceneItem.setState(lamp.getState());
            // White-state lamps keep their brightness in lightness_d, so that value is stored; the
            // click handler's case 1 writes it back with setLightness_d, which keeps the round
            // trip consistent.
            if (lamp.getState() == Lamp.STATE_WHITE) {
                sceneItem.setLightness(lamp.getLightness_d());
            } else {
                sceneItem.setLightness(lamp.getLightness());
            }
            sceneItem.setModeId(lamp.getModeId());
            sceneItem.setWhite(lamp.getWhite());
            scene.items.add(sceneItem);

        }

        scene.setName(sceneName);
        scene.setAddFromControlSide(true);
        // The old picture path string is kept as is, so a picture file named after the old scene
        // id still belongs to the new scene.
        scene.setStringPath(stringPath);

        try {
            scene.setMyOrder(myOrder);
            // saveBindingId writes the scene and fills in its generated id, which the loop then
            // copies into each item before the items are saved.
            db.saveBindingId(scene);
            for (int i = 0; i < scene.items.size(); i++) {
                SceneItem item = scene.items.get(i);
                item.setSceneId(scene.getSceneId());
            }
            db.saveOrUpdate(scene.items);
        } catch (DbException ex) {
            ex.printStackTrace();
        }

        sceneAdapter.reloadForRoom(roomId);
    }

    private void showAddSceneDialog(){

		InputDialog dialog = new InputDialog(getActivity());
    	dialog.setNameListener(new InputDialog.NameListener() {
			
			@Override
			public void onNameEntered(String name) {
				   // Builds a new scene from the current state of every lamp in roomId, in the
				   // same way copyScene does, but with the typed name and the default picture
				   // path.
				   org.xutils.DbManager db = DatabaseHolder.getInstance().getDatabase(getActivity());

			        Scene scene = new Scene();
			        scene.setRoomId(roomId);
			        List<Lamp> list = LampManager.getLampsByRoom(roomId);
			        for(int i = 0; i < list.size(); i ++){

			            Lamp lamp = list.get(i);

			            SceneItem sceneItem = new SceneItem();
			            sceneItem.setIntName(lamp.getIntName());
			            sceneItem.setX(-1);
			            sceneItem.setY(-1);
			            sceneItem.setR(lamp.getR());
			            sceneItem.setG(lamp.getG());
			            sceneItem.setB(lamp.getB());
			            sceneItem.setLampId(lamp.getLampId());
			            sceneItem.setMac(lamp.getMac());
			            sceneItem.setSceneId(0);
			            sceneItem.setOn(lamp.isOn());
			            sceneItem.setState(lamp.getState());
			            if(lamp.getState() == Lamp.STATE_WHITE) {
			                sceneItem.setLightness(lamp.getLightness_d());
			            }else{
			                sceneItem.setLightness(lamp.getLightness());
			            }
			            sceneItem.setModeId(lamp.getModeId());
			            sceneItem.setWhite(lamp.getWhite());
			            scene.items.add(sceneItem);

			        }

			        scene.setName(name);
			        scene.setAddFromControlSide(true);
			        scene.setStringPath(AppFileUtils.getAppDir(getActivity()) + "/defaultSceneGroup");

			        try {
			            // The selector sorts by myOrder in descending order, so findFirst returns
			            // the scene with the highest order; with a highest order of 5 the new
			            // scene gets 6 and sorts after it.
			            Scene lastScene = db.selector(Scene.class).orderBy("myOrder", true).findFirst();
			            int  order = lastScene.getMyOrder();
			            order = order + 1;
			            scene.setMyOrder(order);
			            // The scene must be saved first so getSceneId returns its new id for the
			            // items.
			            db.saveBindingId(scene);
			            for(int i = 0; i < scene.items.size(); i ++){
			                SceneItem item = scene.items.get(i);
			                item.setSceneId(scene.getSceneId());
			            }
			            db.saveOrUpdate(scene.items);
			        } catch (DbException ex) {
			            ex.printStackTrace();
			        }

			        sceneAdapter.reloadForRoom(roomId);
			}
		});
    	dialog.setTitle(getString(R.string.SaveAsSceneTitle));
    	dialog.show();

    }

    @Override
    public void onRoomChanged(int roomId) {
        // Keeping the id here is what later adds, edits, copies and lamp lookups use.
        this.roomId = roomId;
        sceneAdapter.reloadForRoom(roomId);
    }

    @Override
    public void onLampStateChanged(boolean isOn) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("SceneFragment", "SceneFragment.onActivityResult");
        switch (requestCode){
            case 2:{

                // Gallery pick: the image is decoded and re-encoded off the main thread, with the
                // handler showing the wait dialog for the duration.
                if (resultCode == getActivity().RESULT_OK) {

                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            handler.sendEmptyMessage(0);
                            Uri originalUri = data.getData();
                            Log.e("uri",originalUri.toString());
                            ContentResolver resolver = getActivity().getContentResolver();
                            try {
                                // compressBitmap gets the decoded image with bounds of 800 and
                                // 800, and the log below records the resulting size.
                                Bitmap bitmap = BitmapFactory.decodeStream(resolver.openInputStream(originalUri));
                                Bitmap newBitmap = BitmapUtil.compressBitmap(bitmap,800,800);
                                Log.i("","处理后的bitmap width:"+newBitmap.getWidth() + " height:"+newBitmap.getHeight());

                                try {
                                    // The result always goes to temp.jpg in the storage path; the
                                    // camera branch and case 6 read that same path.
                                    FileOutputStream out = new FileOutputStream(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    Log.i("","cache pic 已经保存");

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // The dialog is dismissed before cropping starts, even if writing
                                // the file threw and was caught above.
                                handler.sendEmptyMessage(1);
                                File temp = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");

                                // The crop uses request code 6, so its result reaches case 6
                                // below; the other arguments are passed to CameraUtil as they
                                // stand.
                                CameraUtil.cropPhoto(getActivity(),temp,6,100,100);

                            } catch (FileNotFoundException e) {
                                Log.e("Exception", e.getMessage(),e);
                            }
                        }

                    }).start();
                }
            }
            break;
            case 3:{

                //拍照返回的数据
                if (resultCode == getActivity().RESULT_OK) {
                    // Camera return: the file at temp.jpg is cropped with the same arguments and
                    // request code 6 as the gallery branch.
                    File temp = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");

                    CameraUtil.cropPhoto(getActivity(),temp,6,100,100);
                }

            }
            break;
            case 4:{

                if (resultCode == getActivity().RESULT_OK) {
                    // When isCancel is true the method returns early; since nothing follows the
                    // switch, both outcomes end here without further work.
                    boolean isCancel = data.getBooleanExtra("isCancel",false);
                    if(isCancel){
                        return;
                    }

                }
            }
            break;
            case 6:{

                //裁剪后的图片数据
                if (resultCode == getActivity().RESULT_OK) {
                    // Only a scene chosen through "replace picture" gets the new image; with
                    // pendingScene null the cropped file is left unused.
                    if(pendingScene != null) {
                        // The file name joins room and scene id, so room 3 and scene 12 give
                        // ".../sceneComeFromControl3-12", one file per scene in the app directory.
                        String path = AppFileUtils.getAppDir(getActivity()) + "/sceneComeFromControl" + pendingScene.getRoomId() + "-" + pendingScene.getSceneId();
                        File file = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                        File pathFile = new File(path);

                        AppFileUtils.copyFile(file, pathFile, true);  //把已经修改过的 文件复制到 图片存储的地方
                        pendingScene.setStringPath(path);

                        org.xutils.DbManager db = DatabaseHolder.getInstance().getDatabase(getActivity());
                        try {
                            // Saving the new path updates the scene's existing row, because
                            // pendingScene already has an id.
                            db.saveOrUpdate(pendingScene);
                        } catch (DbException ex) {
                            ex.printStackTrace();
                        }

                        // Both the memory and disk image caches are cleared so the grid does not
                        // reuse a picture loaded earlier for the same path.
                        x.image().clearMemCache();
                        x.image().clearCacheFiles();

                        sceneAdapter.reloadForRoom(roomId);

                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The only menu item has id 0 and no title, just an icon; onOptionsItemSelected matches
        // that id to open the scene editor.
        menu.add(0,0,0,"")
                .setIcon(R.drawable.icon_controller_8)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_scene,container,false);

        // The click listener below holds this instance to refresh the switch state.
        final RoomFragment roomFragment = RoomFragment.addTo(getChildFragmentManager());
        // This fragment receives room changes and lamp state changes from the child RoomFragment.
        roomFragment.setOnRoomChangeListener(this);
        roomFragment.setOnLampStateListener(this);

        sceneGrid = (GridView) rootView.findViewById(R.id.gridView_scene);
        sceneAdapter = new SceneListAdapter(getActivity());
        sceneGrid.setAdapter(sceneAdapter);

        loadingView = new ProgressOverlay(getActivity());

        sceneGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the add tile; adding needs the "EditScene" permission, otherwise
                // only a toast is shown.
                if(position == 0) {     //Add Scene

                    if (!PermissionUtils.hasPermission("EditScene")) {
                        Toast.makeText(getActivity(), getString(R.string.PermissionNeeded), Toast.LENGTH_LONG).show();
                    } else {
                        addScene();
                    }

                }else{
                    // Lamps of the current room; built-in scenes act on this list and not on
                    // stored scene items.
                    final List<Lamp> lamps = LampManager.getLampsByRoom(roomId);
                    Scene scene = sceneAdapter.getScene(position);

                    Log.i("scene","scene:"+scene);

                    if(scene.items == null || scene.items.size() == 0){
                        // Scenes without items are the built-in mode scenes at the end of the grid

                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);
                            lamp.setOn(true);

                            // The last three positions pick the built-in effect: with 10 tiles,
                            // position 7 sets mode 1, position 8 sets mode 8, and position 9 sends
                            // 0x0f without changing the stored modeId; every lamp in the room is
                            // switched on first.
                            if (position == sceneAdapter.getCount() - 3) {
                                lamp.setState(Lamp.STATE_MODE);
                                lamp.setModeId(1);
                                DataService.getInstance().send(getActivity(),lamp.getMac(), 0xa5, lamp.getLampId(), lamp.getModeId());
                            } else if (position == sceneAdapter.getCount() - 2) {
                                lamp.setState(Lamp.STATE_MODE);
                                lamp.setModeId(8);
                                DataService.getInstance().send(getActivity(),lamp.getMac(), 0xa5, lamp.getLampId(), lamp.getModeId());
                            } else if (position == sceneAdapter.getCount() - 1) {
                                lamp.setState(Lamp.STATE_MODE);
                                DataService.getInstance().send(getActivity(),lamp.getMac(), 0xa5, lamp.getLampId(), 0x0f);
                            }

                        }

                    }else{
                        Log.i("scene","onclick scene,position:"+position);
                        Log.i("scene","scene.items.size():"+scene.items.size());
                        //加载scene数据
                        for (int i = 0; i < scene.items.size(); i++) {
                            // Each item finds its lamp by lamp id and MAC; items whose lamp is not
                            // found are skipped.
                            Lamp lamp = LampManager.findLamp(scene.items.get(i).getLampId(), scene.items.get(i).getMac());

                            if (lamp != null) {
                                lamp.setOn(scene.items.get(i).isOn());

                                // For an item stored as off, the switched-off lamp gets the 0xa3
                                // send, and continue skips the colour and mode commands; because
                                // this branch only runs when isOn is false, the ternary always
                                // yields 0x12 here.
                                if(!lamp.isOn()){
                                    DataService.getInstance().send(getActivity(), lamp.getMac(), 0xa3, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);
                                    continue;
                                }

                                // The stored state is switched on as raw ints: 0 restores RGB
                                // colour and lightness, 1 restores white and its lightness, 2
                                // restores the mode id; other values change only the on flag.
                                switch (scene.items.get(i).getState()){
                                    case 0:{
                                        lamp.setState(Lamp.STATE_RGB);
                                        lamp.setLightness(scene.items.get(i).getLightness());
                                        lamp.setR(scene.items.get(i).getR());
                                        lamp.setG(scene.items.get(i).getG());
                                        lamp.setB(scene.items.get(i).getB());

                                        DataService.getInstance().send(getActivity(), lamp.getMac(),0xa1,lamp.getLampId(),scene.items.get(i).getR(),scene.items.get(i).getG(), scene.items.get(i).getB());
                                        //lightness
                                        DataService.getInstance().send(getActivity(), lamp.getMac(),0xa2,lamp.getLampId(),scene.items.get(i).getLightness());
                                    }
                                    break;
                                    case 1:{
                                        lamp.setLightness_d(scene.items.get(i).getLightness());
                                        lamp.setState(Lamp.STATE_WHITE);
                                        lamp.setWhite(scene.items.get(i).getWhite());

                                        // The 0xa1 send for white carries 255 minus the white
                                        // value and then the white value, so white 200 sends 55
                                        // and 200; lightness then follows with 0xa7 instead of the
                                        // RGB branch's 0xa2.
                                        DataService.getInstance().send(getActivity(), lamp.getMac(),0xa1,lamp.getLampId(),255 -scene.items.get(i).getWhite(),scene.items.get(i).getWhite());
                                        DataService.getInstance().send(getActivity(), lamp.getMac(),0xa7,lamp.getLampId(),scene.items.get(i).getLightness());
                                    }
                                    break;
                                    case 2:{
                                        lamp.setState(Lamp.STATE_MODE);
                                        lamp.setModeId(scene.items.get(i).getModeId());
                                        DataService.getInstance().send(getActivity(), lamp.getMac(), 0xa5, lamp.getLampId(), lamp.getModeId());
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    //更新状态
                    roomFragment.refreshSwitchState();
                }
            }
        });

        sceneGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The add tile has no action sheet, and returning true consumes the long press for
                // it as well.
                if(position == 0){
                    return true;
                }
                Scene scene = sceneAdapter.getScene(position);
                // Returning true below marks the long press as handled, so the tile's normal click
                // does not also apply the scene.
                showSceneActions(scene);

                return true;
            }
        });

        // Called once for each created view, and shows only if the version check passes.
        showOperationGuide();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == 0) {   //Edit
            openSceneEditor();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with whatever roomId is stored at this point, so the grid is refreshed each time
        // the fragment resumes, including on return from the editor or image activities.
        sceneAdapter.reloadForRoom(roomId);
    }
}
