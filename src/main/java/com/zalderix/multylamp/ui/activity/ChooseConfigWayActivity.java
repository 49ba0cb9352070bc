/*
 * Lets the user pick one of two setup options from a three-column grid, then opens the Wi-Fi input
 * screen with flags that match the choice. onCreate inflates the layout, builds the grid and sets
 * the title. A tap on a cell picks the intent extras by its position, starts the next screen and
 * closes this one. A toolbar item with id 0 goes back to MainActivity instead.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseConfigWayActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private void setupRecyclerView(){
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(ChooseConfigWayActivity.this, 3));

        // The two placeholder objects only set the item count. convert never reads them, so each
        // cell's content comes from its position alone.
        List<Object> list = new ArrayList<>();
        list.add(new Object());
        list.add(new Object());

        ProductAdapter adapter = new ProductAdapter(R.layout.item_choose_product, list);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                Intent intent;

                // Position 0 asks the next screen to configure a lamp without smart config, and
                // position 1 sets the opposite flags. Any other position returns here, so no
                // screen opens.
                switch (position){
                    case 0:
                        intent = new Intent(ChooseConfigWayActivity.this,InputWifiActivity.class);
                        intent.putExtra("jumpToSmartConfig",false);
                        intent.putExtra("needConfigLamp",true);
                        break;
                    case 1:
                        intent = new Intent(ChooseConfigWayActivity.this,InputWifiActivity.class);
                        intent.putExtra("jumpToSmartConfig",true);
                        intent.putExtra("needConfigLamp",false);
                        break;
                    default:
                        return;
                }

                startActivity(intent);
                // Finishing removes this chooser from the back stack, so Back on the next screen
                // does not come here.
                finish();
            }
        });
    }

    class ProductAdapter extends BaseQuickAdapter<Object,BaseViewHolder>{

        public ProductAdapter(int layoutResId,@Nullable List<Object> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            // Labels each cell with its 1-based position, so the cells read "1" and "2". The
            // empty-string prefix turns the int into a String for setText.
            helper.setText(R.id.name1, ""+(helper.getLayoutPosition()+1));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_config_way);

        setupRecyclerView();
        setToolbarTitle(getString(R.string.ChooseProductType));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This class adds no menu item of its own. An item with id 0 from the base menu, if there
        // is one, reopens MainActivity and closes this screen.
        if(item.getItemId() == 0){

            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
