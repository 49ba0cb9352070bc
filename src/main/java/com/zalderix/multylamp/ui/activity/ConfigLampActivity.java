/*
 * Walks the user through the lamps whose room id is 0, one at a time, taking a name, a room and a
 * group for each and saving them. currentIndex points into lamps. refreshCurrentLamp shows that
 * lamp and skips any that already has a room, and the Next view saves the current one. Both reload
 * the room-0 lamps once the index passes the end, and finish with RESULT_OK when none are left.
 * Choices in the expandable list set selectedRoom and selectedGroup, and both must be set before a
 * lamp is saved. Back or the up arrow finishes with RESULT_CANCELED.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.ViewCache;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.InputDialog;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class ConfigLampActivity extends BaseActivity{

	private EditText nameEditText;
	private ExpandableListView expandableListView;
	private TextView nextStepView;
	private TextView infoTextView;

	/**
	 * Rows of list group 0, where child k shows rooms[k-1].
	 */
	private List<Room> rooms = new ArrayList<Room>();

	/**
	 * Both are reset on every refreshCurrentLamp, so each lamp's room and group are chosen anew.
	 */
	private Room selectedRoom;
	private OuterGroup selectedGroup;
	/**
	 * Index into lamps of the lamp being configured. It can equal lamps.size() just before the
	 * screen finishes.
	 */
	private int currentIndex;

	private LampConfigAdapter adapter;
	/**
	 * Lamps LampManager reports for room 0. It is reloaded whenever the index runs past its end.
	 */
	private List<Lamp> lamps = new ArrayList<Lamp>();

	private void initViews(){

		nameEditText = (EditText) findViewById(R.id.editText_Name);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		nextStepView = (TextView) findViewById(R.id.nextStep);
		infoTextView = (TextView) findViewById(R.id.info);
	}

	private void refreshCurrentLamp(){

		// Clearing the choices first means the lamp shown next never inherits the previous lamp's
		// room or group.
		selectedRoom = null;
		selectedGroup = null;

		if(currentIndex < lamps.size()){

			nameEditText.setText(lamps.get(currentIndex).getName());
			// For example, currentIndex 1 of 3 lamps shows "current-2, total-3".
			infoTextView.setText("current-" + (currentIndex+1) + ", total-" + lamps.size());

			//check it is already config, if yes, just jump to next
			if(lamps.get(currentIndex).getRoomId() != 0){

				// When skipping runs off the end, the list is reloaded with the lamps LampManager
				// now reports for room 0.
				currentIndex++;
				if(currentIndex >= lamps.size()){

					// A reload may still find room-0 lamps, and then the walk restarts at index 0.
					// Only an empty result ends the screen with RESULT_OK.
					if(LampManager.getLampsByRoom(0).size() > 0){

						//refresh lamps list
						lamps.clear();
						lamps.addAll(LampManager.getLampsByRoom(0));

						currentIndex = 0;
					}else{
						this.setResult(RESULT_OK);
						this.finish();
					}
				}

				// The recursive call shows the next lamp and runs the same skip check on it.
				this.refreshCurrentLamp();

				// For the AWS_IOT product, the per-lamp commands below are not sent.
				if(AppConfig.product == ConfigEntity.Product_Entity.AWS_IOT){
					return;
				}

				// Sends command 0x2E with argument 0xFF to every lamp in LampManager.allLamps,
				// addressed by MAC and lamp id.
				for(int i=0;i<LampManager.allLamps.size();i++){

					DataService.getInstance().send(this, LampManager.allLamps.get(i).getMac(), 0x2E,LampManager.allLamps.get(i).getLampId(),0xFF);

				}
			}
		}

		// Redraws the list so the group headers drop the cleared room and group names.
		adapter.notifyDataSetChanged();
	}

	private void cancelConfig(){
		// Lamps saved before the cancel stay saved; only the result code differs from a full run.
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each matching broadcast re-reads the current lamp's name into the field and runs the
			// skip check again.
			refreshCurrentLamp();
		}
	};

	private static IntentFilter createRefreshFilter() {
		final IntentFilter filter = new IntentFilter();
		// Registered in onCreate and unregistered in onDestroy. The action string must match the
		// sender's exactly.
		filter.addAction("com.zalderix.multylamp.service.ACTION_GET_LAMP_NAME");
		return filter;
	}

	public void loadRooms(Context context) {

		// Unlike the room pickers, the list is cleared only when the query returns a list. A null
		// result or a DbException keeps the rooms already loaded.
		DbManager db = DatabaseHolder.getInstance().getDatabase(context);
		try {
			List<Room> temp = db.findAll(Room.class);

			if (temp != null) {

				rooms.clear();
				rooms.addAll(temp);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_lamp);
		
		initViews();

		Log.d("ds", "start config lamp");

		//set toolbar
		Toolbar toolbar = (Toolbar)this.findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();  
         ab.setHomeAsUpIndicator(R.drawable.back);  
         ab.setDisplayHomeAsUpEnabled(true);
         ab.setTitle(getString(R.string.ConfigLamp));

		// Only lamps with room id 0 are walked, starting at index 0.
		lamps.clear();
		lamps.addAll(LampManager.getLampsByRoom(0));
         
         // Rooms must load before the adapter is attached, because getChildrenCount sizes group 0
         // from them.
         this.loadRooms(this);

		adapter = new LampConfigAdapter();
		expandableListView.setAdapter(adapter);

		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,final int groupPosition, final int childPosition, long id) {

				// Collapsing the tapped group closes it once a choice is made.
				expandableListView.collapseGroup(groupPosition);

				if(groupPosition == 0){

					// Child 0 of group 0 is the "+ Add room" row; the other children map to
					// rooms[childPosition-1].
					if(childPosition == 0){
						InputDialog dialog = new InputDialog(ConfigLampActivity.this);
						dialog.setTitle(getString(R.string.AddRoom));
						dialog.setNameListener(new InputDialog.NameListener() {

							@Override
							public void onNameEntered(String name) {
								
								Room room = new Room();
								room.setName(name);
								room.setPicPath(AppFileUtils.getAppDir(ConfigLampActivity.this) + "/defaultScene" + getString(R.string.SittingRoom));
								
								DbManager db = DatabaseHolder.getInstance().getDatabase(ConfigLampActivity.this);
								try{
									// xUtils stores the room and writes its generated id back onto
									// the object.
									db.saveBindingId(room);
								}catch(DbException e){
									e.printStackTrace();
								}

								// The reload puts the new room into rooms, and the notify shows it
								// as a new child row.
								loadRooms(ConfigLampActivity.this);
								adapter.notifyDataSetChanged();
							}
						});
						dialog.show();
					}else{
						// The room list is offset by one for the add row, so childPosition 2 picks
						// rooms[1].
						selectedRoom = rooms.get(childPosition-1);
						// A group chosen before belongs to the room chosen before: it is chosen anew.
						selectedGroup = null;
					}
				}else{
					// Group child c maps to group number c+1, so the five rows give numbers 1 to
					// 5. selectedRoom is set here, because group 1 has no rows until a room is
					// chosen.
					selectedGroup = LampManager.buildOuterGroup(ConfigLampActivity.this,selectedRoom.getId(),childPosition+1);
					expandableListView.deferNotifyDataSetChanged();
				}

				return false;
			}
		});

		nextStepView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both choices are required. Without them the lamp at currentIndex is left
				// untouched and the index does not move.
				if(selectedRoom == null || selectedGroup == null){
					Toast.makeText(ConfigLampActivity.this, getString(R.string.RoomAndGroupBothBeChosen), Toast.LENGTH_SHORT).show();
					return;
				}

				DbManager db = DatabaseHolder.getInstance().getDatabase(ConfigLampActivity.this);
				try{
					// Fields are written onto the list's lamp object, then stored and sent. An
					// exception in any step is only logged, and the walk still advances.
					Lamp lamp = lamps.get(currentIndex);
					lamp.setRoomId(selectedRoom.getId());
					lamp.setOuterGroupId(selectedGroup.getId());
					lamp.setOuterGroupName(selectedGroup.getName());
					lamp.setName(nameEditText.getText().toString());

					db.saveOrUpdate(lamp);

					DataService.getInstance().sendSaveLampInfoCommand(ConfigLampActivity.this, lamp);

				}catch(Exception e){
					e.printStackTrace();
				}

				currentIndex++;
				if(currentIndex >= lamps.size()){

					// Past the end, the room-0 lamps are read again. If any remain the walk
					// restarts at 0; otherwise the caller gets RESULT_OK.
					if(LampManager.getLampsByRoom(0).size() > 0){
						//refresh lamps list
						lamps.clear();
						lamps.addAll(LampManager.getLampsByRoom(0));

						currentIndex = 0;
					}else{
						ConfigLampActivity.this.setResult(RESULT_OK);
						ConfigLampActivity.this.finish();
					}
				}

				// Shows the next lamp and clears the room and group choices.
				ConfigLampActivity.this.refreshCurrentLamp();

				if(AppConfig.product == ConfigEntity.Product_Entity.AWS_IOT){
					return;
				}

				for(int i=0;i<LampManager.allLamps.size();i++){

					DataService.getInstance().send(ConfigLampActivity.this, LampManager.allLamps.get(i).getMac(), 0x2E,LampManager.allLamps.get(i).getLampId(),0xFF);

				}
			}
		});

		// Fills the name and counter for index 0 and skips lamps that already have a room. If
		// every loaded lamp has one, this can finish the screen at once.
		refreshCurrentLamp();
		registerReceiver(refreshReceiver, createRefreshFilter());

		// Repeats the 0x2E command to all lamps 500 ms after creation, with the same AWS_IOT
		// exception.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(AppConfig.product == ConfigEntity.Product_Entity.AWS_IOT){
					return;
				}

				for(int i=0;i<LampManager.allLamps.size();i++){

					DataService.getInstance().send(ConfigLampActivity.this, LampManager.allLamps.get(i).getMac(), 0x2E,LampManager.allLamps.get(i).getLampId(),0xFF);

				}
			}
		},500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try{
			// When currentIndex is past the list end, get throws, and the catch leaves the menu
			// without the switch item.
			Lamp lamp = lamps.get(currentIndex);

			// The icon shows the lamp's stored on state. invalidateOptionsMenu after a toggle
			// rebuilds it.
			if(lamp.isOn()){
				menu.add(0, 200, 200, "").setIcon(R.drawable.ic_switch_on).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}else{
				menu.add(0, 200, 200, "").setIcon(R.drawable.ic_switch_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}catch(Exception e){
			//do nothing
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(refreshReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the walk, and super then handles the key as well.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.cancelConfig();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				this.cancelConfig();
				break;
			case 200:
				// Flips the stored state first, then sends 0xA3 with 0x11 for on and 0x12 for off,
				// so the command matches the new state.
				Lamp lamp = lamps.get(currentIndex);
				lamp.setOn(!lamp.isOn());

				DataService.getInstance().send(this, lamp.getMac(), 0xA3,lamp.getLampId(),lamp.isOn()?0x11:0x12);

				// Makes onCreateOptionsMenu run again, so the icon shows the new state.
				this.invalidateOptionsMenu();

				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/********************************************LampConfigAdapter*******************************************************************************/
	class LampConfigAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Rows are reused, and ViewCache looks up the child views on the reused row.
			if(convertView == null){
				convertView = LayoutInflater.from(ConfigLampActivity.this).inflate(R.layout.item_expand_config_lamp_child, parent,false);
			}

			TextView roomNameEditText = (TextView) ViewCache.findCachedView(convertView, R.id.roomName);

			String roomName = null;
			if(groupPosition == 0){
				// The centred add row returns early, so rooms is never indexed at -1.
				if(childPosition == 0){
					roomName = "+ " + getString(R.string.AddRoom);
					roomNameEditText.setText(roomName);
					roomNameEditText.setGravity(Gravity.CENTER);
					return convertView;
				}

				roomName = rooms.get(childPosition-1).getName();
			}else{
				// Group names are built for each row from selectedRoom's id and number
				// childPosition+1.
				roomName = LampManager.buildOuterGroup(ConfigLampActivity.this,selectedRoom.getId(),childPosition+1).getName();
			}

			roomNameEditText.setText(roomName);
			roomNameEditText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			if(groupPosition == 0){
				// One extra row for "+ Add room"; for example, 3 rooms give 4 children.
				return rooms.size() + 1;
			}

			// Group 1 stays empty until a room is chosen. This also keeps getChildView from
			// reading a null selectedRoom.
			if(selectedRoom == null){
				return 0;
			}

			return 5;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// Group 0 picks the room and group 1 picks the group.
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if(convertView == null){
				convertView = LayoutInflater.from(ConfigLampActivity.this).inflate(R.layout.item_expand_config_lamp_group, parent,false);
			}

			TextView chooseTextView = (TextView) ViewCache.findCachedView(convertView, R.id.choose);
			TextView contentTextView = (TextView) ViewCache.findCachedView(convertView, R.id.roomName);

			// Stays empty when nothing has been chosen yet for this lamp.
			String content = "";
			if(groupPosition == 0){
				chooseTextView.setText(R.string.ChooseRoom);

				if(selectedRoom != null){
					content = selectedRoom.getName();
				}
			}else{
				chooseTextView.setText(R.string.ChooseGroup);

				if(selectedGroup != null){
					content = selectedGroup.getName();
				}
			}

			contentTextView.setText(content);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
