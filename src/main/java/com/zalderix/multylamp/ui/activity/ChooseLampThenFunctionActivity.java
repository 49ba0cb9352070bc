/*
 * Shows the same room-tab lamp picker, but its Next item only shows a toast with the size of this
 * class's own static lamp list. onCreate loads rooms from the database, then builds one
 * ChooseLampFragment per room and passes the room id as the "roomId" argument. Nothing is returned
 * to the caller, and the screen stays open after Next.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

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

public class ChooseLampThenFunctionActivity extends BaseActivity{

	private ViewPager viewPager;
	private TabLayout tabLayout;
	
	private List<Room> rooms = new ArrayList<Room>();
	
	/**
	 * Kept apart from ChooseLampActivity.lamps. It is public and static so outside code can add to
	 * it, and this class only reads its size.
	 */
	public static List<Lamp> lamps = new ArrayList<Lamp>();

	private void setupViewPager() {
		
		List<String> titles = new ArrayList<String>();
		List<Fragment> fragments = new ArrayList<Fragment>();
		
		// Titles and fragments are added in the same pass, which keeps tab i bound to room i.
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
		this.tabLayout.setTabsFromPagerAdapter(adapter);

		// Scrollable mode lets many room tabs fit without being squeezed to the screen width.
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

		// Cleared first, so a failed query gives no tabs rather than stale rooms.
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
		  
		// Id 0 links this item to the check in onOptionsItemSelected.
		menu.add(0, 0, 0, getString(R.string.Next)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	  
	@Override   
	public boolean onOptionsItemSelected(MenuItem item) {
	
		if(item.getItemId() == 0){

			// Only reports the count; the chosen lamps are not passed on from here.
			Toast.makeText(this, "Lamps.size:" + lamps.size(), Toast.LENGTH_LONG).show();
		}

		return super.onOptionsItemSelected(item);
	}
}
