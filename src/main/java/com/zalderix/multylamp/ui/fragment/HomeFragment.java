/*
 * Shows the lamps of one room as an expandable list of groups, while a child RoomFragment picks
 * the room and reports changes back through its two listener interfaces. The chosen room id is
 * kept in currentRoomId, and refreshRoomList rebuilds the adapter for it after a room change, on
 * resume, after certain activity results and when a new-lamp broadcast arrives. Taps on a group or
 * a lamp fill the static LampManager.pendingLamps list and open the control screen, except
 * switch-type lamps, which are toggled in place. Long presses open an action sheet for renaming,
 * moving, grouping, setting as default or configuring WiFi.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.helper.AppInfoUtils;
import com.zalderix.multylamp.helper.PrefsUtil;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.LampListAdapter;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;
import com.zalderix.multylamp.ui.activity.BackToDeviceListActivity;
import com.zalderix.multylamp.ui.activity.ConfigWifiActivity;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.InputWifiActivity;
import com.zalderix.multylamp.ui.activity.MainActivity;
import com.zalderix.multylamp.ui.activity.MoveGroupActivity;
import com.zalderix.multylamp.ui.activity.MoveRoomActivity;
import com.zalderix.multylamp.ui.activity.SceneActivity;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.ximalaya.activity.XMHomeActivity;

import java.util.List;

import org.xutils.ex.DbException;

public class HomeFragment extends Fragment implements RoomFragment.RoomChangeListener,
		RoomFragment.LampStateListener {
	private final String logTag = HomeFragment.class.getSimpleName();
	/**
	 * Created once and kept across view recreation; onResume, the broadcast receiver and the
	 * delayed scroll all call into it, so it must exist before any of them run.
	 */
	private RoomFragment roomFragment;
	/**
	 * Starts at 0 until RoomFragment reports a room or onResume reads the selected one.
	 */
	private int currentRoomId = 0;

	private ExpandableListView expandableListView;

	/**
	 * Replaced by a fresh instance on every refreshRoomList call, so listeners always reach it
	 * through this field rather than keeping their own reference.
	 */
	private LampListAdapter adapter;

	@Override
	public void onRoomChanged(final int roomId) {
		// Set first: the list is built for the room now chosen.
		currentRoomId=roomId;
		refreshRoomList(roomId);
	}

	@Override
	public void onLampStateChanged(boolean status) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("", "onActivityResult--requestCode：" + requestCode + "--resultCode："
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK, so a move, group or WiFi screen that was cancelled leaves the
		// list as it is, while request code 110 refreshes whatever the result.
		if (requestCode == requestMoveLamp
				&& resultCode == -1) {
			Log.i("", "HomeFragment onActivityResult--MOVELAMPACTION--initList");
		} else if (requestCode == 110) {
			Log.i("", "HomeFragment onActivityResult--CONFIGLamp");
		} else {
			// Any other request skips the rebuild below.
			return;
		}
		refreshRoomList(currentRoomId);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first keeps items from piling up each time invalidateOptionsMenu in the
		// receiver makes this run again.
		menu.clear();
		inflater.inflate(R.menu.menu_home, menu);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		// The field outlives the view, so a recreated view must not add a second RoomFragment to
		// the child manager; a fragment made again (rotation) finds the one already added.
		if (roomFragment == null) {
			roomFragment = RoomFragment.addTo(getChildFragmentManager());
			roomFragment.setOnRoomChangeListener(this);
			roomFragment.setOnLampStateListener(this);
		}


		expandableListView = (ExpandableListView) view
				.findViewById(R.id.expandableListView);
		expandableListView.setGroupIndicator(null);
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// A tap on a group header controls the whole group at once instead of expanding or
				// collapsing it, since returning true consumes the click.
				OuterGroup outerGroup = adapter.getOuterGroup(groupPosition);
				LampManager.isLoading = true;// 分组，直接进ControlActivity
				// The shared static list is cleared and refilled just before the control screen
				// starts, so it holds only this group's lamps.
				LampManager.pendingLamps.clear();
				LampManager.pendingLamps.addAll(outerGroup.getLamps());
				Intent controlIntent = new Intent(getActivity(),
						ControlActivity.class);
				controlIntent.putExtra("lampName", outerGroup.getName());
				startActivity(controlIntent);
				adapter.setSelectedGroup(currentRoomId,outerGroup.getId());
				return true;
			}
		});
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Log.i("", "onChildClick");
						final Lamp lamp = adapter.getLamp(groupPosition,
								childPosition);
						// Taps on lamps that are not connected are swallowed without any feedback.
						if (!lamp.isConnected()) {
							return true;
						}
						adapter.setSelectedLamp(lamp);
						Log.i("", "lamp mac:" + lamp.hashCode());
						// && binds tighter than ||, so this reads as product types 9 to 18 or type
						// 137; for example product type 12 is toggled here and never opens the
						// control screen.
						if (lamp.getProductType() > 8
								&& lamp.getProductType() < 19||lamp.getType()==137) {// switch-type lamps, turn on/off directly
							lamp.setOn(!lamp.isOn());
							// The state code follows the new value: a lamp just switched on sends
							// 17, one just switched off sends 18.
							int state = lamp.isOn() ? 17 : 18;
							DataService.getInstance().send(
									getActivity(),
									lamp.getMac(),
									163,
									lamp.getLampId(), state);
							adapter.notifyDataSetChanged();
							return true;
						}
						Intent controlIntent = new Intent(getActivity(),
								ControlActivity.class);
						// For the Test product the target is replaced by
						// AppConfig.mainActivityClass, but the same extras and pending lamp are
						// still set.
						if (AppConfig.product == ConfigEntity.Product_Entity.Test) {
							controlIntent = new Intent(getActivity(),
									AppConfig.mainActivityClass);
						}
						controlIntent.putExtra("lampName", lamp.getName());
						// Unlike the group path, isLoading is false here and pendingLamps holds
						// exactly this one lamp.
						LampManager.isLoading = false;
						LampManager.pendingLamps.clear();
						LampManager.pendingLamps.add(lamp);
						startActivity(controlIntent);
						return true;
					}
				});
		expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row views carry their group and child positions under these two tags; a
				// child position of -1 is treated as a group header.
				int groupPosition=(int) view.getTag(R.string.tag1);
				int childPosition=(int) view.getTag(R.string.tag2);
				if(childPosition==-1)//group
				{
					final OuterGroup outerGroup = adapter.getOuterGroup(groupPosition);
					showLampOptions(null, outerGroup);
				}else{
					final Lamp lamp = adapter.getLamp(groupPosition,childPosition);
					showLampOptions(lamp, null);
				}
				return true;
			}
		});
		// The list is built before scrollToLastRoom, whose delayed room selection then fires
		// onRoomChanged and rebuilds the list for that room.
		refreshRoomList(currentRoomId);
		scrollToLastRoom();
		showOperationDialog();
			
		// Two delayed redraws, at 3 and 4 seconds, repaint the rows with any lamp state that
		// changed after the list was first drawn.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 3000);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		}, 4000);
		// The receiver is registered on the host activity, so it is removed in onDestroy rather
		// than when the view goes away.
		getActivity().registerReceiver(stateReceiver, createStateFilter());
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(stateReceiver);
	}

	private final int requestMoveLamp = 101;
	private final int requestAddLamp = 109;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case 0:
			// Item ids 0 and 1 are plain numbers rather than resource ids; id 1 assumes the host
			// activity is a MainActivity.
			intent = new Intent(getActivity(), XMHomeActivity.class);
			startActivity(intent);
			break;
		case 1:
			PrefsUtil.putBoolean(getActivity(), "HasOld8Box", true);
			((MainActivity) getActivity()).openDrawer();
			break;
		case R.id.menu_add:

			if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
				// Once a lamp is chosen, the list leads back to it and lets another be picked.
				intent = new Intent(getActivity(), BackToDeviceListActivity.selectedDevice != null
						? BackToDeviceListActivity.class : BLEDeviceListActivity.class);
			}else
			{
				intent = new Intent(getActivity(), InputWifiActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.menu_scene:
			intent = new Intent(getActivity(), SceneActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Exactly one of lamp and outerGroup is non-null. A group gets two entries (rename, set
	 * default), a lamp gets four and a Bluetooth lamp five (config wifi last). The switch
	 * positions below follow these array orders.
	 */
	private void showLampOptions(final Lamp lamp, final OuterGroup outerGroup) {
		String[] items;
		if(lamp==null){
			// A group has no move or group entries, so positions 0 and 1 here mean rename and set
			// default.
			items = new String[] { getString(R.string.Rename),  getString(R.string.SetAsDefault) };
		}else if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
			// A Bluetooth lamp can also be given a WiFi network.
			items = new String[] { getString(R.string.Rename), getString(R.string.Move),
					getString(R.string.AddToGroup), getString(R.string.SetAsDefault), getString(R.string.ConfigWifi)};
		}else{
			items = new String[] { getString(R.string.Rename), getString(R.string.Move),
					getString(R.string.AddToGroup), getString(R.string.SetAsDefault)};
		}
		
		final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), items, null);
        dialog.title(getString(R.string.PleaseChoose));
        dialog.isTitleShow(false);
        dialog.cancelText(getString(R.string.Cancel));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnOperItemClickL(new OnOperItemClickL() {

                @Override
                public void onOperItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
					Intent intent;
					// Cases that break fall through to the dismiss at the end, while cases that
					// return dismiss the sheet themselves or leave it open, as the group default
					// does.
					if(lamp==null){
						switch (position) {
						case 0:
							renameGroup(outerGroup);
							break;
						case 1:
							// Set as default for a group sends command 45 to each lamp in it, one
							// send per lamp; an empty group sends nothing.
							List<Lamp> lamps = outerGroup.getLamps();
							for ( int i = 0; i < lamps.size(); i++) {
								Lamp l=lamps.get(i);
								DataService.getInstance().send(getActivity(), l.getMac(), 45, l.getLampId());
							}
							break;

						default:
							return;
						}
					}else{
					switch (position) {
					case 0:
						renameLamp(lamp);
						break;
					case 1:
						dialog.dismiss();
						// The sheet is dismissed before the permission check, so a refused
						// permission shows its dialog with the sheet already closed.
						if (!PermissionUtils.hasPermission("MoveLamp")) {
							PermissionUtils.showPermissionDialog(getActivity());
							return;
						}
						intent = new Intent(getActivity(), MoveRoomActivity.class);
						intent.putExtra("lampId",lamp.getLampId());
						intent.putExtra("mac", lamp.getMac());
						// The move, group and WiFi screens all reuse requestMoveLamp, so
						// onActivityResult refreshes the list after any of them returns RESULT_OK.
						startActivityForResult(intent, requestMoveLamp);
						return;
					case 2:
						dialog.dismiss();
						if (!PermissionUtils.hasPermission("EditLampGroup")) {
							PermissionUtils.showPermissionDialog(getActivity());
							return;
						}
						intent = new Intent(getActivity(), MoveGroupActivity.class);
						intent.putExtra("lampId",lamp.getLampId());
						intent.putExtra("mac", lamp.getMac());
						startActivityForResult(intent, requestMoveLamp);
						return;
					case 3:
							dialog.dismiss();
							DataService.getInstance().send(getActivity(), lamp.getMac(), 45, lamp.getLampId());
						return;
					// Position 4 only exists in the Bluetooth item array, so this case is reached
					// only for Bluetooth lamps.
					case 4:
						dialog.dismiss();
						intent = new Intent(getActivity(), ConfigWifiActivity.class);
						intent.putExtra("mac", lamp.getMac());
						startActivityForResult(intent, requestMoveLamp);
						return;
					default:
						return;
					}
						
					}
					dialog.dismiss();
                }
			});

        dialog.show();
	}

	private void renameLamp(final Lamp lamp) {
		// The permission check runs before any dialog is built, so a refusal shows only the
		// permission dialog.
		if (!PermissionUtils.hasPermission("RenameLamp")) {
			PermissionUtils.showPermissionDialog(getActivity());
			return;
		}
		InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.show();
        inputDialog.setTitle(getString(R.string.Rename));
        // The field starts with the current name, unlike the group rename, whose field starts with
        // whatever InputDialog shows by default.
        inputDialog.setInputText(lamp.getName());
        inputDialog.setNameListener(new InputDialog.NameListener() {
			@Override
			public void onNameEntered(String name) {
				// The new name is set on the in-memory lamp at once, so the list shows it on the
				// next redraw, and then sent to be saved.
				lamp.setName(name);
				DataService.getInstance().sendSaveLampInfoCommand(getActivity(), lamp);
			}
			
		
        });
	}
	
	private void renameGroup(final OuterGroup outerGroup) {
		if (!PermissionUtils.hasPermission("EditLampGroup")) {
			PermissionUtils.showPermissionDialog(getActivity());
			return;
		}
		InputDialog inputDialog = new InputDialog(getActivity());
		inputDialog.show();
		inputDialog.setTitle(getString(R.string.Rename));
		inputDialog.setNameListener(new InputDialog.NameListener() {

			@Override
			public void onNameEntered(String name) {
				// Each member lamp gets the new group name and its own save command, so a group of
				// three lamps sends three commands.
				outerGroup.setName(name);
				final List<Lamp> lamps=outerGroup.getLamps();
				for (int i = 0; i < lamps.size(); i++) {
					lamps.get(i).setOuterGroupName(outerGroup.getName());
					DataService.getInstance().sendSaveLampInfoCommand(getActivity(), lamps.get(i));
				}
				// The database write runs on a new thread, off the UI thread; a DbException is
				// only printed, and the names already changed in memory stay changed.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							DatabaseHolder.getInstance().getDatabase(getActivity()).saveOrUpdate(lamps);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	private void refreshRoomList(int roomId) {
		// The third argument is the currentRoomId field, not the roomId parameter, which is why
		// callers update the field before calling.
		adapter = new LampListAdapter(getActivity(), LampManager
				.getOuterGroupsForRoom(getActivity(), roomId),currentRoomId);
		expandableListView.setAdapter(adapter);// 不要去掉这句
		// Every group is expanded after each rebuild, because a freshly set adapter shows all
		// groups collapsed.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			expandableListView.expandGroup(i);// 要展开所有group
		}
	}
	
	private void showOperationDialog(){
		// The guide is shown once per device: it is skipped when the stored id equals this
		// device's unique id.
		String shownForId=PrefsUtil.getString(getActivity(), "OPERATION_SHOW");
		String uniqueDeviceId=AppInfoUtils.getUniqueId(getActivity());
		if(uniqueDeviceId.equals(shownForId)){
			return;
		}
		final Dialog dialog=new Dialog(getActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.dialog_operation);
        final ImageView imageView=(ImageView) dialog.findViewById(R.id.imageView);
        // The tag tracks the step: tag 1 on the first tap swaps in the second image and sets tag
        // 2, and the second tap stores the device id and dismisses, so the guide takes two taps to
        // close.
        imageView.setTag(1);
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index=(int)imageView.getTag();
				if(index==1){
					imageView.setTag(2);
					imageView.setImageResource(R.drawable.operation_click2);
				}else{
					PrefsUtil.putString(getActivity(), "OPERATION_SHOW", AppInfoUtils.getUniqueId(getActivity()));
					dialog.dismiss();
				}
				
			}
		});
        dialog.show();
	}

	private void scrollToLastRoom() {
		final int lastPosition = PrefsUtil.getInt(getActivity(),
				"LastRoomPosition", 0);
		// A stored position of 0, or none at all, keeps the first room and schedules nothing.
		if (lastPosition == 0) {// first room
			return;
		}
		// Waits one second, presumably so RoomFragment has its rooms loaded before a position is
		// chosen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				roomFragment.selectRoomAt(lastPosition);
			}
		}, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rooms are reloaded at once, but the selected room is read only 500 ms later, and the
		// list is rebuilt for whatever is selected by then.
		roomFragment.reloadRooms();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				currentRoomId = roomFragment.getSelectedRoomId();
				Log.d(logTag, "onResume currentRoomId:" + currentRoomId);
				refreshRoomList(currentRoomId);
			}
		},500);
	
	}

	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the new-lamp action reloads the rooms and rebuilds the list; the other three
			// registered actions just redraw the current rows.
			if (intent.getAction().equals("com.zalderix.multylamp.service.ACTION_NewLampAdded")) {
				roomFragment.reloadRooms();
				currentRoomId=roomFragment.getSelectedRoomId();
				refreshRoomList(currentRoomId);
			}
			// When any lamp reports music, the options menu is rebuilt through
			// onCreateOptionsMenu.
			if(LampManager.anyLampHasMusic()){
				getActivity().invalidateOptionsMenu();//onCreateOptionsMenu
			}
			adapter.notifyDataSetChanged();
		}
	};

	private IntentFilter createStateFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalderix.multylamp.service.ACTION_LAMP_CONNECT_STATE_CHANGE");
		intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
		intentFilter.addAction("com.zalderix.multylamp.service.ACTION_NewLampAdded");
		return intentFilter;
	}
}
