/*
 * Activity that inflates the activity_xmwoman_detail1 layout, binds its title image and recycler
 * view, and in onCreate builds a local list of twenty Metadata objects, each titled "aaa".
 */
package com.ximalaya.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.ximalaya.model.Metadata;

import java.util.ArrayList;
import java.util.List;

public class XMWomanDetailActivity1 extends AppCompatActivity {

    private ImageView titleImage;
    private RecyclerView recyclerView;

    /**
     * Runs only after setContentView, because findViewById searches the inflated layout; before
     * that both fields would come back null.
     */
    private void initViews() {
        titleImage=(ImageView) findViewById(R.id.titleImage);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xmwoman_detail1);
        initViews();
        List<Metadata> list=new ArrayList<>();

        for (int i=0;i<20;i++){
            Metadata metadata=new Metadata();
            metadata.setTitle("aaa");
            list.add(metadata);
        }

    }

}
