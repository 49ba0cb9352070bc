/*
 * Shows the albums for one tag as a paged list, fetched through CommonRequest and appended page by
 * page as the user scrolls. onCreate builds the views, gives albumList an empty list, then asks
 * for the first page. The adapter's load-more callback asks for further pages while currentPage is
 * below totalPage. The shared albumList holds the paging state, and the loading flag keeps one
 * request in flight at a time. Each row shows an animated marker when the player's current track
 * belongs to that album, and tapping a row opens the track list for it.
 */
package com.ximalaya.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.ui.activity.BaseActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMAlbumListActivity extends BaseActivity {
    /**
     * Keeps the paging counters from the last loaded page; its currentPage decides which page
     * number is requested next.
     */
    AlbumList albumList = new AlbumList();
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private XmPlayerManager playerManager;
    /**
     * True while a page request is pending; set in createIntentFilter and cleared in both the
     * success and the error callback.
     */
    private boolean loading;

    /**
     * An album counts as playing only while the player is playing and its current sound is a Track
     * whose album id equals this album's id; a radio or paused playback gives false.
     */
    private boolean isAlbumPlaying(Album aModel) {
        PlayableModel playableModel = playerManager.getCurrSound();
        if (playerManager.isPlaying() && playableModel instanceof Track) {
            return ((Track) playableModel).getAlbum().getAlbumId() == aModel.getId();
        }

        return false;
    }

    /**
     * Binds rows of the shared list item layout; convert casts every item to Album, so the
     * adapter's data must hold albums only.
     */
    class AlbumAdapter extends BaseQuickAdapter {
        public AlbumAdapter(int layoutResId, @Nullable List<Album> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            bindAlbum(helper, (Album) item);
        }

        protected void bindAlbum(BaseViewHolder holder, Album aModel) {
            holder.setText(R.id.title, aModel.getAlbumTitle());
            // Appends a unit suffix to the track count, so 12 becomes "12首".
            holder.setText(R.id.subCount, aModel.getIncludeTrackCount() + "首");

            ImageView imageView = holder.getView(R.id.imageView10);
            Glide.with(XMAlbumListActivity.this.getBaseContext())
                    .load(aModel.getCoverUrlSmall())
                    .into(imageView);

            ImageView imageIsPlaying = holder.getView(R.id.imageView11);
            // The marker view's drawable must be an AnimationDrawable or null, or this cast
            // throws.
            AnimationDrawable animDrawable = (AnimationDrawable) imageIsPlaying.getDrawable();

            // Both branches are needed because rows are recycled: a row that showed the playing
            // album must be hidden and its animation stopped when it is rebound to another album.
            if (isAlbumPlaying(aModel)) {
                imageIsPlaying.setVisibility(View.VISIBLE);
                if (animDrawable != null && !animDrawable.isRunning()) {
                    animDrawable.start();
                }
            } else {
                imageIsPlaying.setVisibility(View.GONE);
                if (animDrawable != null && animDrawable.isRunning()) {
                    animDrawable.stop();
                }
            }
        }
    }

    private void initViews() {
        ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
        // The intent must carry a "resource" extra, since equals is called on it directly: "local"
        // loads a drawable id from "image" with mode_relax as fallback, "net" loads "image" as a
        // URL, and any other value leaves the header empty.
        if (getIntent().getStringExtra("resource").equals("local")) {
            Glide.with(this).load(getIntent().getIntExtra("image", R.drawable.mode_relax)).into(titleImage);
        } else if (getIntent().getStringExtra("resource").equals("net")) {
            Glide.with(this).load(getIntent().getStringExtra("image")).into(titleImage);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlbumAdapter(R.layout.item_xm_play_list, albumList.getAlbums());

        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // More pages remain while totalPage exceeds currentPage, e.g. page 2 of 5 leads to
                // a request for page 3; at 5 of 5 the footer is put in its end state instead.
                if (albumList.getTotalPage() > albumList.getCurrentPage()) {
                    createIntentFilter();
                } else {
                    adapter.loadMoreEnd();
                }
            }
        }, recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(XMAlbumListActivity.this, XMTrackListActivity.class);
                Log.e("sd", "albumId" + ((Album) (XMAlbumListActivity.this.adapter.getData().get(position))).getId());
                // Sends the album id as a string, the "net" resource and the large cover, which is
                // what XMTrackListActivity reads from its intent.
                intent.putExtra("albumId", "" + ((Album) (XMAlbumListActivity.this.adapter.getData().get(position))).getId());
                intent.putExtra("resource", "net");
                intent.putExtra("image", ((Album) (XMAlbumListActivity.this.adapter.getData().get(position))).getCoverUrlLarge());
                startActivity(intent);
            }
        });
    }

    public void createIntentFilter() {
        // Ignores the call while a request is pending, so repeated load-more events cannot ask for
        // the same page twice.
        if (loading) {
            return;
        }
        loading = true;
        Map<String, String> map = new HashMap();

        map.put("category_id", "2");
        map.put("calc_dimension", "1");
        // tag_name comes from the starting intent; the category and dimension values are fixed.
        map.put("tag_name", getIntent().getStringExtra("tag_name"));
        // Asks for the page after the last one loaded, e.g. currentPage 3 gives "page" = "4".
        map.put("page", "" + (albumList.getCurrentPage() + 1));
        Log.i("sss", "onSuccess--size:-start loading");
        CommonRequest.getAlbumList(map, new IDataCallBack<AlbumList>() {
            @Override
            public void onSuccess(AlbumList object) {
                onAlbumListLoaded(object);
            }

            @Override
            public void onError(int code, String message) {
                adapter.loadMoreFail();
                loading = false;
            }

            public void onAlbumListLoaded(AlbumList list) {
                Log.i("sss", "onSuccess--size:" + list.getAlbums().size());
                Log.i("sss", "onSuccess--size-tag_name" + list.getTagName());
                // Copies the new page's albums and counters into albumList first, so the next
                // load-more check and page number use them, then adds the albums to the adapter
                // and closes the footer before clearing loading.
                albumList.getAlbums().addAll(list.getAlbums());
                albumList.setCategoryId(list.getCategoryId());
                albumList.setCurrentPage(list.getCurrentPage());
                albumList.setTotalPage(list.getTotalPage());
                albumList.setTagName(list.getTagName());
                albumList.setTotalCount(list.getTotalCount());
                adapter.addData(list.getAlbums());
                adapter.notifyDataSetChanged();
                adapter.loadMoreComplete();
                loading = false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xm_playlist);

        initViews();
        setToolbarTitle("专辑");

        // Gives albumList an empty list before the first request, because onAlbumListLoaded
        // appends to it.
        albumList.setAlbums(new ArrayList<>());
        playerManager = XmPlayerManager.getInstance(this);
        createIntentFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds every row on return so the playing markers follow playback changes made while
        // this screen was hidden.
        adapter.notifyDataSetChanged();
    }
}
