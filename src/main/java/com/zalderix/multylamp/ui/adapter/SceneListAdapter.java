/*
 * Lists the scenes of one room behind a leading add-scene cell, so list position n shows scene
 * n-1. reloadForRoom queues a database read on a single background thread. That read loads the
 * room's scenes with their items and hands the list to refreshHandler, which swaps it into scenes
 * and redraws.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.entity.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SceneListAdapter extends BaseAdapter {

	private Context context;

	List<Scene> scenes = new ArrayList<>();

	/**
	 * A single thread runs queued reloads one after another, so results arrive in the order they
	 * were requested.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();

	public SceneListAdapter(Context context) {
		this.context = context;
	}


	public Scene getScene(int itemPosition) {
		// Position 0 is the add-scene cell and has no scene, so callers get null there.
		if (itemPosition == 0) {
			return null;
		} else {
			return scenes.get(itemPosition - 1);
		}

	}

	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The list read on the background thread replaces the shown one here, on the UI thread.
			scenes.clear();
			scenes.addAll((List<Scene>) msg.obj);
			notifyDataSetChanged();
		}
	};


	private void queryScenes(final int roomId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				List<Scene> loaded = new ArrayList<>();

				DbManager db = DatabaseHolder.getInstance().getDatabase(context);
				try {
					// With true, xUtils orderBy sorts descending, so the scene with the highest
					// myOrder comes first.
					List<Scene> list = db.selector(Scene.class).where("roomId", "=", roomId).orderBy("myOrder", true).findAll();
					if (list != null) {
						loaded.addAll(list);
					}

					if (loaded.size() > 0) {
						for (int i = 0; i < loaded.size(); ++i) {
							// Each scene's items are read on this worker thread, through the same
							// DbManager, before the list is posted.
							loaded.get(i).items = loaded.get(i).getItems(db);
						}
					}


				} catch (DbException e) {
					e.printStackTrace();
				}

				// The list is posted even after a DbException, holding whatever was read by then,
				// so a failed read can empty the shown list.
				refreshHandler.obtainMessage(0, loaded).sendToTarget();
			}
		});

	}

	public void reloadForRoom(int roomId) {
		queryScenes(roomId);
	}


	@Override
	public int getCount() {
		return scenes.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getScene(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are inflated fresh on every call and convertView is not reused, so the two row
		// layouts never mix.
		if (position == 0) {
			View view = LayoutInflater.from(context).inflate(R.layout.item_scene_add, parent, false);
			return view;
		} else {
			View view = LayoutInflater.from(context).inflate(R.layout.item_mode, parent, false);

			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView name = (TextView) view.findViewById(R.id.name);

			Scene scene = scenes.get(position - 1);
			ImageOptions options = new ImageOptions.Builder()
					.setImageScaleType(ImageView.ScaleType.CENTER_INSIDE)
					.build();
			x.image().bind(image, scene.getStringPath(), options);


			name.setText(scenes.get(position - 1).getName());

			return view;
		}

	}
}
