/*
 * Shows the rooms as a scrolling gallery whose last cell adds a room, plus a switch that turns
 * every lamp of the selected room on or off together. Selecting a room updates selectedRoomId,
 * LampManager.pendingLamps, the saved position and the switch image, then tells the
 * RoomChangeListener; tapping the already selected room opens ControlActivity. A long press offers
 * rename or picture replacement. A replacement goes from a source dialog through the gallery or
 * camera into temp.jpg in the storage path, then through a crop step into updateRoomPicture.
 * pendingRoom holds the target room across those screens and, through the saved state, across
 * recreation.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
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
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.BitmapUtil;
import com.zalderix.multylamp.helper.CameraUtil;
import com.zalderix.multylamp.helper.PermissionUtil;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.RoomGalleryAdapter;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.dialog.InputDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.ex.DbException;

public class RoomFragment extends Fragment {
    /**
     * Request codes matched in onActivityResult; the crop step instead uses the literal 106, which
     * is matched there as well.
     */
    final int pickImageRequestCode = 102;
    final int cameraRequestCode = 103;

    /**
     * The room list in this manager's frame_room: the one already added when the screen is made
     * again (rotation, back stack), else a new one, added.
     */
    public static RoomFragment addTo(FragmentManager manager) {
        RoomFragment added = (RoomFragment) manager.findFragmentById(R.id.frame_room);
        if (added == null) {
            added = new RoomFragment();
            manager.beginTransaction().add(R.id.frame_room, added).commit();
        }
        return added;
    }
    private RoomChangeListener roomChangeListener;
    private LampStateListener lampStateListener;
    private Gallery roomGallery;
    private RoomGalleryAdapter roomAdapter;
    /**
     * Starts at 0 until the gallery reports a selection, so the first refreshSwitchState in
     * onCreateView looks up lamps of room id 0.
     */
    private int selectedRoomId = 0;
    private ImageButton switchButton;
    private ImageView lightingView;
    private ProgressDialog progressDialog;
    /**
     * Room whose picture is being replaced; set when that option is chosen, saved in
     * onSaveInstanceState, read back in onCreateView and cleared by updateRoomPicture.
     */
    private Room pendingRoom;
    /**
     * Shows (what == 0) or dismisses (what == 1) the progress dialog while a picture is processed
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    // Assumes message 0 came first, since progressDialog is only created there.
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        // Made again while the camera or crop screen was in front, the fragment takes back the
        // room whose picture is being taken.
        if (savedInstanceState != null && savedInstanceState.containsKey("pendingRoomId")) {
            // If the lookup throws, the error is only printed and pendingRoom stays null.
            try {
                pendingRoom = DatabaseHolder.getInstance().getDatabase(getActivity()).selector(Room.class)
                        .where("id", "=", savedInstanceState.getInt("pendingRoomId")).findFirst();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        lightingView = (ImageView) view.findViewById(R.id.bg_lamp_lighting);
        roomGallery = (Gallery) view.findViewById(R.id.gallery);
        roomAdapter = new RoomGalleryAdapter(getActivity());
        roomGallery.setAdapter(roomAdapter);
        roomGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Besides the id, this replaces LampManager.pendingLamps with the new room's lamps
                // and redraws the switch for that room before the listener runs.
                selectedRoomId = roomAdapter.getRoom(position).getId();
                LampManager.pendingLamps = LampManager.getLampsByRoom(selectedRoomId);
                Log.i("", "gallery onItemSelected");
                roomAdapter.setSelectedIndex(position);
                PrefsUtil.putInt(getActivity(),"LastRoomPosition",position);  //Remember the last selected room position
                refreshSwitchState();
                if (roomChangeListener != null) {
                    Log.i("", "RoomChanged--roomId:" + selectedRoomId);
                    roomChangeListener.onRoomChanged(selectedRoomId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        roomGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last adapter position is the add-room cell, not a room, so it opens the name
                // dialog instead of selecting anything.
                if (position == roomAdapter.getCount() - 1) {
                    InputDialog dialog = new InputDialog(getActivity());
                    dialog.setNameListener(new InputDialog.NameListener() {
                        @Override
                        public void onNameEntered(String text) {
                            //Disable to add and delete room
                            if (!PermissionUtils.hasPermission("AddAndDeleteRoom")) {
                                PermissionUtils.showPermissionDialog(getActivity());
                                return;
                            }
                            Room room = new Room();
                            // The new id is one more than the id of the last room in the adapter's
                            // list, e.g. rooms with ids 1, 2 and 3 give id 4.
                            room.setId(roomAdapter.getRooms().get(roomAdapter.getRooms().size() - 1).getId() + 1);
                            room.setName(text);
                            // A new room starts with the default scene picture path built from the
                            // app dir and the localised SittingRoom string.
                            room.setPicPath(AppFileUtils.getAppDir(getActivity()) + "/defaultScene" + getString(R.string.SittingRoom));
                            org.xutils.DbManager dbManager = DatabaseHolder.getInstance().getDatabase(getActivity());
                            try {
                                // If saving fails the error is only printed, yet default scenes
                                // are still created and the list reloaded.
                                dbManager.saveBindingId(room);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            LampManager.createDefaultScenes(getActivity(), room);
                            roomAdapter.loadRooms(getActivity());
                            roomAdapter.notifyDataSetChanged();
                            // After reloading, getCount() - 2 is the last real room because the
                            // add cell sits at getCount() - 1; the listener is told of that room
                            // directly, without moving the gallery selection.
                            selectedRoomId = roomAdapter.getRoom(roomAdapter.getCount() - 2).getId();
                            if (roomChangeListener != null) {
                                Log.i("", "RoomChanged--roomId:" + selectedRoomId);
                                roomChangeListener.onRoomChanged(selectedRoomId);
                            }
                        }
                    });
                    dialog.show();
                } else {
                    //Get lamps come from room
                    int roomId = roomAdapter.getRoom(position).getId();
                    // A tap opens the control screen only when the tapped room is the one the
                    // selection listener last recorded; a tap on any other room does nothing here.
                    if (selectedRoomId == roomId) {
                        List<Lamp> roomLamps = LampManager.getLampsByRoom(selectedRoomId);
                        // A room with no lamps shows a toast instead of opening an empty control
                        // screen.
                        if (roomLamps.size() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.NoLampInRoom), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        LampManager.isLoading = true;
                        // pendingLamps is emptied and refilled in place with the room's lamps
                        // before ControlActivity starts.
                        LampManager.pendingLamps.clear();
                        LampManager.pendingLamps.addAll(roomLamps);
                        Intent intent = new Intent(getActivity(), ControlActivity.class);
                        intent.putExtra("lampName", roomAdapter.getRoom(position).getName());
                        startActivity(intent);
                    }
                }
            }
        });
        roomGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long pressing the add cell is consumed with no menu; returning true also stops
                // the press from turning into a click.
                if (position == roomAdapter.getCount() - 1) {
                    return true;
                }
                final Room room = (Room) roomAdapter.getRooms().get(position);
                showRoomOptions(getActivity(), room);
                return true;
            }
        });

        switchButton = (ImageButton) view.findViewById(R.id.imageButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lamps are looked up again on every press so the switch acts on the room
                // selected at that moment.
                List<Lamp> roomLamps = LampManager.getLampsByRoom(selectedRoomId);
                Log.i("", "roomLamps.size:" + roomLamps.size());
                if (roomLamps.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.NoLampInRoom), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new state is the opposite of the first lamp's state, and all lamps are set
                // to it, e.g. lamps [on, off] give shouldLight false and both are turned off.
                boolean shouldLight = !roomLamps.get(0).isOn();
                for (int i = 0; i < roomLamps.size(); i++) {
                    Lamp lamp = roomLamps.get(i);
                    lamp.setOn(shouldLight);
                    // Each lamp gets its own send with its MAC and lamp id; the last value is 0x11
                    // when the lamp is now on and 0x12 when it is off.
                    DataService.getInstance().send(getActivity(), lamp.getMac(), 0xa3, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);
                }
                // The button image and lighting overlay follow the first lamp, which now matches
                // every lamp in the room.
                if (roomLamps.get(0).isOn()) {
                    switchButton.setImageResource(R.drawable.switch_on);
                    lightingView.setVisibility(View.VISIBLE);
                } else {
                    switchButton.setImageResource(R.drawable.switch_off);
                    lightingView.setVisibility(View.INVISIBLE);
                }
                if (lampStateListener != null) {
                    lampStateListener.onLampStateChanged(roomLamps.get(0).isOn());
                }
            }
        });
        refreshSwitchState();
        return view;
    }

    /**
     * Item 0 picks a stored image and item 1 takes a photo; both results arrive in
     * onActivityResult with the request codes above.
     */
    private void showPictureSourceDialog(final Context context) {
        ArrayList<DialogMenuItem> items = new ArrayList<>();
        items.add(new DialogMenuItem(getString(R.string.Local), 0));
        items.add(new DialogMenuItem(getString(R.string.Camera), 0));
        final NormalListDialog dialog = new NormalListDialog(context, items);
        BounceTopEnter showAnim = new BounceTopEnter();
        SlideBottomExit dismissAnim = new SlideBottomExit();
        dialog.title(getString(R.string.ChoosePicture))
                .showAnim(showAnim)
                .dismissAnim(dismissAnim)
                .show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent i = new Intent(Intent.ACTION_PICK, null);
                        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(i, pickImageRequestCode);
                        break;
                    case 1:
                        CameraUtil.takePhoto(getActivity(), cameraRequestCode);
                        break;
                }
                dialog.dismiss();
            }
        });

        // Storage and camera permissions are requested after the dialog is shown, while the user
        // is still choosing.
        PermissionUtil.requestStoragePermissions(getActivity());
        PermissionUtil.checkCameraPermission(getActivity());
    }

    private void showRoomOptions(final Context context, final Room room) {
        // The order of these items sets the positions tested below: 0 renames, 1 replaces the
        // picture.
        final String[] stringItems = {getString(R.string.Rename), getString(R.string.ReplacePicture)};
        final ActionSheetDialog optionDialog = new ActionSheetDialog(context, stringItems, null);
        optionDialog.title(getString(R.string.PleaseChoose));
        optionDialog.isTitleShow(false);
        optionDialog.cancelText(getString(R.string.Cancel));
        optionDialog.setCanceledOnTouchOutside(false);
        optionDialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both options dismiss the action sheet before opening their own dialog.
                if (position == 0) {
                    //change room name
                    optionDialog.dismiss();
                    InputDialog inputDialog = new InputDialog(getActivity());
                    inputDialog.setNameListener(new InputDialog.NameListener() {
                        @Override
                        public void onNameEntered(String text) {
                            //Disable to rename
                            if (!PermissionUtils.hasPermission("RenameRoom")) {
                                PermissionUtils.showPermissionDialog(getActivity());
                                return;
                            }
                            // The name is set on the adapter's own Room object, so the gallery
                            // shows it at once even if the database save then fails.
                            room.setName(text);
                            roomAdapter.notifyDataSetChanged();
                            org.xutils.DbManager dbManager = DatabaseHolder.getInstance().getDatabase(getActivity());
                            try {
                                dbManager.saveOrUpdate(room);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    inputDialog.show();
                } else if (position == 1) {
                    optionDialog.dismiss();
                    // The room is stored before the source dialog so that the later picture
                    // results know which room to update.
                    pendingRoom = room;
                    showPictureSourceDialog(context);
                }
            }
        });
        optionDialog.show();
    }

    /**
     * Not a plain getter: it reads the gallery's current selection and overwrites selectedRoomId
     * with that room's id before returning it.
     */
    public int getSelectedRoomId() {
        selectedRoomId = roomAdapter.getRoom(roomGallery.getSelectedItemPosition()).getId();
        return selectedRoomId;
    }

    /**
     * setSelection makes the gallery fire onItemSelected, which updates the lamps, the switch and
     * the listener.
     */
    public void selectRoomAt(final int position) {
        roomGallery.setSelection(position);
    }

    public void setOnRoomChangeListener(RoomChangeListener l) {
        roomChangeListener = l;
    }

    public void setOnLampStateListener(LampStateListener l) {
        lampStateListener = l;
    }

    /**
     * When the room has no lamps the switch and overlay keep whatever they showed before.
     */
    public void refreshSwitchState() {
        List<Lamp> roomLamps = LampManager.getLampsByRoom(selectedRoomId);
        if (roomLamps.size()>0) {
            if (roomLamps.get(0).isOn()) {
                switchButton.setImageResource(R.drawable.switch_on);
                lightingView.setVisibility(View.VISIBLE);
            } else {
                switchButton.setImageResource(R.drawable.switch_off);
                lightingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * After reloading, the selected id is taken again from the gallery position, because the room
     * at that position may have changed.
     */
    public void reloadRooms() {
        roomAdapter.loadRooms(getActivity());
        roomAdapter.notifyDataSetChanged();
        getSelectedRoomId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(RoomFragment.class.getSimpleName(), "onActivityResult -requestCode:" + requestCode + " resultCode:" + resultCode);

        switch (requestCode) {
            case pickImageRequestCode:
                // -1 is Activity.RESULT_OK, so a cancelled pick or photo leaves the room
                // unchanged.
                if (resultCode != -1)
                    break;
                // Decoding, resizing and writing the picture run on a worker thread, and the
                // handler shows a progress dialog while they run.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("", "开始处理图片");
                        handler.sendEmptyMessage(0);
                        Uri uri = intent.getData();
                        Log.e("uri", uri.toString());
                        ContentResolver cr = getActivity().getContentResolver();
                        Bitmap bitmap;
                        try {
                            InputStream picked = cr.openInputStream(uri);
                            // The decoded picture passes through BitmapUtil.compressBitmap with
                            // 800 by 800 before it is written out.
                            bitmap = BitmapUtil.compressBitmap(BitmapFactory.decodeStream(picked), 800, 800);
                            try {
                                picked.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.i("", "处理后的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                            try {
                                // The result goes to temp.jpg in the storage path, the same file
                                // the camera branch and updateRoomPicture read.
                                FileOutputStream out = new FileOutputStream(AppFileUtils.getStoragePath(getActivity()) + "/" + "temp.jpg");
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                                Log.i("", "cache pic 已经保存");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The progress dialog is dismissed before cropping starts, even when
                            // writing the file failed.
                            handler.sendEmptyMessage(1);
                            File filePath = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                            // Request code 106 is the case below that saves the cropped picture.
                            CameraUtil.cropPhoto(getActivity(), filePath, 106, 150, 100);
                        } catch (FileNotFoundException e) {
                            Log.e("Exception", e.getMessage(), e);
                        }
                    }
                }).start();
                break;
            case cameraRequestCode:
                if (resultCode != -1) {
                    break;
                }
                // The camera branch skips decoding and crops temp.jpg from the storage path
                // directly.
                File filePath = new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg");
                CameraUtil.cropPhoto(getActivity(), filePath, 106, 150, 100);
                break;
            case 106:
                if (resultCode != -1) {
                    break;
                }
                // Precondition: pendingRoom was set by the replace option or restored from the
                // saved state.
                updateRoomPicture();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved, and the room is reloaded from the database in onCreateView.
        if (pendingRoom != null) {
            outState.putInt("pendingRoomId", pendingRoom.getId());
        }
    }

    private void updateRoomPicture() {
        // Each room keeps its picture at a fixed path made from its id, e.g. room 5 gives
        // pic_room_id_5 in the app dir.
        String orgPath = AppFileUtils.getAppDir(getActivity()) + "/pic_room_id_" + pendingRoom.getId();
        // The cropped temp.jpg is copied over that path; true is passed as the third argument to
        // copyFile.
        AppFileUtils.copyFile(new File(AppFileUtils.getStoragePath(getActivity()) + "/temp.jpg"), new File(orgPath), true);
        pendingRoom.setPicPath(orgPath);
        Log.i("", "changePic:" + pendingRoom.getPicPath());
        org.xutils.DbManager dbManager = DatabaseHolder.getInstance().getDatabase(getActivity());
        try {
            dbManager.saveOrUpdate(pendingRoom);
        } catch (DbException ex) {
            ex.printStackTrace();
        }
        // Cleared so that a later result cannot apply the picture to this room again.
        pendingRoom = null;
        // Both image caches are cleared because a replaced picture keeps the same path, so a
        // cached copy of the old image could otherwise be shown for it.
        x.image().clearMemCache();
        x.image().clearCacheFiles();
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Called after the switch button changes the room's lamps, with true when they were turned on.
     */
    interface LampStateListener {
        void onLampStateChanged(boolean turnOn);
    }

    /**
     * Called with the new room id when the gallery selection changes or a room is added.
     */
    interface RoomChangeListener {
        void onRoomChanged(int roomId);
    }
}
