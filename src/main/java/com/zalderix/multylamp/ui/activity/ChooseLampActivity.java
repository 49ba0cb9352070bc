/*
 * Shows one tab per room stored in the database, each holding a ChooseLampFragment that gets the
 * room's id as its "roomId" argument. On Save it returns the lamp ids of the shared static lamp
 * list to the caller. onCreate loads the rooms before it builds the pager, because setupViewPager
 * makes tabs only from the rooms list. The result goes back through setResult as an int array
 * under "ids".
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.adapter.FragmentTabAdapter;
import com.zalderix.multylamp.ui.fragment.ChooseLampFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class ChooseLampActivity extends BaseActivity{

	private ViewPager viewPager;
	private TabLayout tabLayout;
	
	/**
	 * Filled only by loadRooms and read by setupViewPager, so it must be loaded first.
	 */
	private List<Room> rooms = new ArrayList<Room>();
	
	/**
	 * Public and static so code outside this activity can add lamps to it. It outlives any one
	 * instance, and this class only reads it.
	 */
	public static List<Lamp> lamps = new ArrayList<Lamp>();

	private void setupViewPager() {
		
		List<String> titles = new ArrayList<String>();
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		// Tab i and fragment i come from the same room, so titles and pages stay aligned. With no
		// rooms the pager has no pages.
		for(int i=0;i<rooms.size();i++){
			
			titles.add(rooms.get(i).getName());
			
			ChooseLampFragment fragment = new ChooseLampFragment();
			Bundle args = new Bundle();
			args.putInt("roomId", rooms.get(i).getId());
			fragment.setArguments(args);
			
			fragments.add(fragment);
		}
		
		this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
		this.tabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
		
		FragmentTabAdapter adapter = new FragmentTabAdapter(this
				.getSupportFragmentManager(), fragments, titles);
		this.viewPager.setAdapter(adapter);
		
		this.tabLayout.setupWithViewPager(viewPager);
		// Rebuilds the tabs from the adapter's page titles, which here are the room names.
		this.tabLayout.setTabsFromPagerAdapter(adapter);

		this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				
				Log.i("", "viewpager position:" + position);
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	public void loadRooms(Context context) {

		// Cleared before the query, so a failed or null read leaves the list empty instead of
		// holding stale rooms.
		rooms.clear();
		
		DbManager db = DatabaseHolder.getInstance().getDatabase(context);
		try {
			List<Room> temp = db.findAll(Room.class);

			if (temp != null) {
				rooms.addAll(temp);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_controller_set);
		
		this.setToolbarTitle(getString(R.string.SetRemoteController));
		
		this.loadRooms(this);
		
		setupViewPager();
		
	}
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		  
		// Id 0 is the value onOptionsItemSelected checks to run the save.
		menu.add(0, 0, 0, getString(R.string.Save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	  
	@Override   
	public boolean onOptionsItemSelected(MenuItem item) {
	
		if(item.getItemId() == 0){

			Log.d("", "Lamps.size:" + lamps.size());

			// Copies each lamp id in list order. For example, lamps with ids 3 and 7 give {3, 7},
			// and an empty list gives an empty array.
			final int[] ints = new int[lamps.size()];
			for(int i=0;i<lamps.size();i++){
				ints[i] = lamps.get(i).getLampId();
			}

			// setResult hands this intent to whichever activity started this one for a result. The
			// named class does not decide where the result goes.
			Intent data = new Intent(ChooseLampActivity.this,RemoteControllerSimpleActivity.class);
			data.putExtra("ids", ints);
			ChooseLampActivity.this.setResult(RESULT_OK,data);
			ChooseLampActivity.this.finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
