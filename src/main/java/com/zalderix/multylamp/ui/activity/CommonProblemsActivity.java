/*
 * A help screen that sets up a toolbar with a back arrow and title, then fills an expandable list
 * from HelpAdapter. Tapping the arrow closes the screen.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.adapter.HelpAdapter;

public class CommonProblemsActivity extends BaseActivity{

	private ExpandableListView expandableListView;
	private void initViews(){

		// Must run after setContentView, because findViewById searches the inflated layout.
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_problems);
		
		initViews();
		
		//set toolbar
		Toolbar toolbar = (Toolbar)this.findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		ActionBar ab = getSupportActionBar();  
         ab.setHomeAsUpIndicator(R.drawable.back);  
         ab.setDisplayHomeAsUpEnabled(true);
         ab.setTitle(getString(R.string.CommonProblems));
		
		HelpAdapter helpAdapter = new HelpAdapter(this);
		expandableListView.setAdapter(helpAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// android.R.id.home is the id the toolbar's up arrow reports, and
		// setDisplayHomeAsUpEnabled above turns that arrow on.
		if(item.getItemId() == android.R.id.home){
			this.finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
