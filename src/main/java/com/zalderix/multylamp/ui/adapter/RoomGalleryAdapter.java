/*
 * Feeds a Gallery of room cards: an optional device-pool entry, then the rooms stored in the
 * database, then a final add-room card that is not stored. The card at selectedIndex gets a
 * full-size picture, a visible name and scale animations. The other cards get a smaller picture
 * and a hidden name. Pictures are loaded through xUtils, and all sizes are worked out once, from
 * the screen width, in the constructor.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.ViewCache;
import com.zalderix.multylamp.entity.Room;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class RoomGalleryAdapter extends BaseAdapter {
	private List<Room> rooms = new ArrayList<>();

	/**
	 * Starts at 0, so the first card is drawn as selected until setSelectedIndex moves it.
	 */
	private int selectedIndex;  //当前选中的

	private Context context;

	private int unselectedWidth;
	private int unselectedHeight;
	private int selectedWidth;
	private int selectedHeight;

	private int screenWidth;
	private int screenHeight;
	private ImageOptions imageOptions;

	public RoomGalleryAdapter(Context context) {
		this.context = context;
		Log.i("", "RoomAdapter init");

		// Memory caching is off, so each bind loads the picture again, centre-cropped with a 300
		// by 200 size.
		imageOptions = new ImageOptions.Builder()
				.setUseMemCache(false).setImageScaleType(ImageView.ScaleType.CENTER_CROP).setSize(300, 200).build();

		loadRooms(context);

		// Reading the display metrics casts the context to Activity, so the adapter must be built
		// with one.
		DisplayMetrics dm;
		dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// With a 1080-pixel-wide screen this gives selectedWidth 604, unselectedWidth 398,
		// selectedHeight 332 and unselectedHeight 219, each truncated by the int cast.
		selectedWidth = (int) (screenWidth * 0.56);
		unselectedWidth = (int) (selectedWidth * 0.66);

		selectedHeight = (int) (selectedWidth * 0.55);
		unselectedHeight = (int) (selectedHeight * 0.66);

	}


	/**
	 * The last position is the add-room cell, which no lamp is in.
	 */
	public Room getRoom(int itemPosition){
		// Any position at or past the stored rooms yields a new add-room placeholder with id -2,
		// built afresh on every call.
		if (itemPosition < rooms.size()) {
			return rooms.get(itemPosition);
		}
		Room addRoom = new Room();
		addRoom.setId(-2);
		addRoom.setName(context.getString(R.string.AddRoom));
		addRoom.setPicPath(AppFileUtils.getAppDir(context) + "/defaultSceneRoom_Add");
		return addRoom;
	}


	public List<Room> getRooms() {
		return rooms;
	}

	public void loadRooms(Context context) {
		// Clearing first makes repeated calls rebuild the list rather than append duplicates.
		rooms.clear();

		Log.d("aaa", "initRoom:Cache.getRoomLamps(0).size" + LampManager.getLampsByRoom(0).size());
		// The pool entry, with id 0, comes first and exists only while lamps are selected or some
		// lamp is in room 0.
		if (LampManager.selectedLamps.size() > 0 || LampManager.getLampsByRoom(0).size() > 0) {
			Room roomPool = new Room();
			roomPool.setPicPath(AppFileUtils.getAppDir(context) + "/defaultSceneRoomPool");
			roomPool.setName(this.context.getString(R.string.DevicePool));
			roomPool.setId(0);

			rooms.add(roomPool);
		}

		Log.i("", "Cache.allLamps.size:" + LampManager.allLamps.size());
		DbManager db = DatabaseHolder.getInstance().getDatabase(context);

		// On a DbException the error is printed and the list keeps only the pool entry, if there
		// is one.
		try {
			List<Room> list = db.findAll(Room.class);
			if (list != null) {
				rooms.addAll(list);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}


	public void setSelectedIndex(int position) {
		// Redraws only when the index really changes, so repeated calls with the same position do
		// not rebind every card.
		if(position != selectedIndex) {
			Log.e("", "selectedItem changed");
			selectedIndex = position;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		Log.i("", "RoomAdapter.getCount:" + rooms.size());
		// One more than the stored rooms, to make room for the add-room card.
		return rooms.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getRoom(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (convertView == null) {
			v = LayoutInflater.from(context).inflate(R.layout.gallery_item_room, parent, false);
		} else {
			v = convertView;
		}
		// Every card's outer size is the selected size whether or not it is selected; only the
		// picture and text inside change size below.
		v.setLayoutParams(new Gallery.LayoutParams(selectedWidth, selectedHeight));

		ImageView picView = ((ImageView) ViewCache.findCachedView(v, R.id.gallery_pic));
		TextView text = ((TextView) ViewCache.findCachedView(v, R.id.gallery_text));

		Room room = getRoom(position);
		Log.i("", "roomImagePath:" + room.getPicPath());

		x.image().bind(picView, room.getPicPath(), imageOptions);
		text.setText(room.getName());

		// Layout params and visibility are replaced in both branches, because a recycled view may
		// still carry the other state's sizes.
		if(selectedIndex == position) {
			Animation picScale = AnimationUtils.loadAnimation(context, R.anim.my_scale_action);    				//选中的房间图片
			Animation textScale = AnimationUtils.loadAnimation(context, R.anim.my_scale_action_textview);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectedWidth, selectedHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			picView.setLayoutParams(params);

			params = new RelativeLayout.LayoutParams(selectedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(params);
			text.setVisibility(View.VISIBLE);

			picView.startAnimation(picScale);
			text.startAnimation(textScale);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(unselectedWidth, unselectedHeight);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			picView.setLayoutParams(params);

			params = new RelativeLayout.LayoutParams(unselectedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(params);
			text.setVisibility(View.GONE);
		}

		return v;
	}
}
