/*
 * Shows the items of a RoomDataStore, handed in through setHomeData, as a vertical list, with each
 * item's image loaded by Glide. It also adds one options-menu entry per genre. Tapping a row opens
 * XMWomanDetailActivity1, and choosing a genre opens XMAlbumListActivity with that genre's name
 * and the resource value "local". setHomeData must run before onCreateView and
 * onCreateOptionsMenu, because both read homeData's womanItems and genres directly.
 */
package com.ximalaya.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.ximalaya.activity.XMAlbumListActivity;
import com.ximalaya.activity.XMWomanDetailActivity1;
import com.ximalaya.data.RoomDataStore;
import com.ximalaya.model.Metadata;

import java.util.List;

public class XMHomeFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Single source for both the list rows and the genre menu entries, so the menu ids and the
     * genre array indexes stay in step.
     */
    private RoomDataStore homeData;

    public void setHomeData(RoomDataStore roomDataStore) {
        this.homeData = roomDataStore;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, and no genre entries appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xm_home, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given the store's womanItems list itself, and each row is bound by
        // position from it.
        HomeAdapter mAdapter = new HomeAdapter(R.layout.item_xm_home, homeData.womanItems);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The intent carries no extras and the position is not read, so every row opens
                // the detail activity the same way.
                Intent intent = new Intent(getActivity(), XMWomanDetailActivity1.class);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // One item per genre, a tag of the music category; ids start after the activity's item 0.
        for (int i = 0; i < homeData.genres.length; i++) {
            menu.add(Menu.NONE, i + 1, Menu.NONE, homeData.genres[i]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Turns a menu id back into a genre index. For example, with three genres the ids are 1 to
        // 3 and map to indexes 0 to 2, while item 0 gives -1 and goes to super.
        int genre = item.getItemId() - 1;
        if (genre < 0 || genre >= homeData.genres.length) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(getActivity(), XMAlbumListActivity.class);
        // The album list receives the genre text itself, not its index.
        intent.putExtra("tag_name", homeData.genres[genre]);
        intent.putExtra("resource", "local");
        startActivity(intent);
        return true;
    }

    /**
     * Raw BaseQuickAdapter over Metadata items; convert casts each item before binding.
     */
    class HomeAdapter extends BaseQuickAdapter {

        public HomeAdapter(int layoutResId, @Nullable List<Metadata> data) {
            super(layoutResId, data);
        }

        /**
         * When the image URL is null or empty, no Glide load starts and the recycled ImageView
         * keeps whatever it last showed.
         */
        protected void bindItem(BaseViewHolder viewHolder, Metadata womanItem){
            // The image view is looked up with an id from the support design library's R class, so
            // the item layout must use that id.
            ImageView imageView = viewHolder.getView(android.support.design.R.id.image);
            if (!TextUtils.isEmpty(womanItem.getImageUrl())) {
                Glide.with(getActivity()).load(womanItem.getImageUrl()).into(imageView);
            }
            // Title and artist go into the two text views by fixed ids; unlike the image, they are
            // set on every bind.
            viewHolder.setText(R.id.textView6, womanItem.getTitle());
            viewHolder.setText(R.id.textView7, womanItem.getArtist());

        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, Object o) {
            // A list entry that is not a Metadata throws ClassCastException here.
            bindItem(baseViewHolder,(Metadata)o);
        }
    }
}
