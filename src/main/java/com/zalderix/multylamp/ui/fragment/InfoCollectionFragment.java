/*
 * Builds a tabbed pager with one chart fragment per title in titles. Each tab's fragment gets its
 * index under the "roomId" argument. Index 2 uses a ColumnChartFragment and every other index a
 * TemperatureFragment. The TabLayout takes its tabs and titles from the pager's adapter.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.adapter.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class InfoCollectionFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_manage, container, false);
		initViewPager(view);
		return view;
	}

	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Five titles make five tabs, and their order sets each tab's index and fragment type.
	 */
	private String[] titles=new String[]{"湿度","空气","开灯时长","耗电","温度"};
	
	private void initViewPager(View view) {
		List<String> titlesList=new ArrayList<>();
		List<Fragment> fragmentList=new ArrayList<>();
		for(int i=0;i<titles.length;i++){
			titlesList.add(titles[i]);
			Fragment fragment;
			if(i==2){
				fragment=new ColumnChartFragment();
			}else{
				fragment=new TemperatureFragment();
			}
			Bundle bundle=new Bundle();
			// The value stored under "roomId" is the tab index, from 0 to 4, not the id of a room.
			bundle.putInt("roomId", i);
			fragment.setArguments(bundle);
			fragmentList.add(fragment);
		}
		viewPager=(ViewPager) view.findViewById(R.id.view_pager);
		tabLayout=(TabLayout) view.findViewById(R.id.tab_layout);
		// The child fragment manager ties the pages to this fragment's lifecycle.
		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getChildFragmentManager(), fragmentList, titlesList);
		viewPager.setAdapter(tabAdapter);
		tabLayout.setupWithViewPager(viewPager);
		// Scrollable mode lets all five titles fit by scrolling instead of squeezing them into the
		// tab bar's width.
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		viewPager.setAdapter(tabAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				Log.i("","viewpager position:"+position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

}
