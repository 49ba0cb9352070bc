/*
 * Lists the tracks of one album in ascending order, fetched page by page through CommonRequest
 * with the album id from the starting intent. onCreate builds the views, gives trackList an empty
 * list and requests the first page. Load-more requests follow while pages remain, and the loading
 * flag keeps one request in flight at a time. Tapping a track hands the whole loaded list to
 * XmPlayerManager starting at that track, posts a delayed play and opens the now-playing screen.
 * Rows mark the track the player is currently playing.
 */
package com.ximalaya.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMTrackListActivity extends BaseActivity {
    /**
     * Keeps the tracks and paging counters from the last loaded page; its currentPage picks the
     * next page number.
     */
    TrackList trackList = new TrackList();
    private XmPlayerManager playerManager;
    private RecyclerView recyclerView;
    private TrackAdapter adapter;
    /**
     * True while a page request is pending; cleared in both the success and the error callback.
     */
    private boolean loading;

    /**
     * convert casts every item to Track, so the adapter's data must hold tracks only.
     */
    class TrackAdapter extends BaseQuickAdapter {
        public TrackAdapter(int layoutResId, @Nullable List<Track> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            bindTrack(helper, (Track) item);
        }

        protected void bindTrack(BaseViewHolder holder, Track aModel) {
            holder.setText(R.id.title, aModel.getTrackTitle());
            holder.setText(R.id.subCount, aModel.getTrackIntro());

            ImageView imageView = holder.getView(R.id.imageView10);
            Glide.with(XMTrackListActivity.this.getBaseContext())
                    .load(aModel.getCoverUrlSmall())
                    .into(imageView);

            ImageView imageIsPlaying = holder.getView(R.id.imageView11);
            // The marker's drawable must be an AnimationDrawable or null for this cast to succeed.
            AnimationDrawable animDrawable = (AnimationDrawable) imageIsPlaying.getDrawable();

            // Shows and runs the animation only on the playing track's row, and hides and stops it
            // on every other row, because rows are recycled between tracks.
            if (isTrackPlaying(aModel)) {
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

    /**
     * Matches by data id, and only while playback is active with a Track as current sound; paused
     * playback or a radio gives false.
     */
    private boolean isTrackPlaying(Track aModel) {
        PlayableModel playableModel = playerManager.getCurrSound();
        if (playerManager.isPlaying() && playableModel instanceof Track) {
            Track track = (Track) playableModel;
            return track.getDataId() == aModel.getDataId();
        }

        return false;
    }

    public void createIntentFilter() {
        if (loading) {
            return;
        }
        loading = true;
        Log.e("ad", "albumId:" + getIntent().getStringExtra("albumId"));
        Map<String, String> map = new HashMap();
        // album_id is the string sent by XMAlbumListActivity; sort is fixed to ascending.
        map.put("album_id", getIntent().getStringExtra("albumId"));
        map.put("sort", "asc");
        // E.g. after page 1 is loaded, currentPage 1 makes the next request ask for page 2.
        map.put("page", "" + (trackList.getCurrentPage() + 1));
        CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList object) {
                onTrackListLoaded(object);
            }

            @Override
            public void onError(int code, String message) {
                // On failure the footer is marked failed and loading is cleared, so a later scroll
                // can try again.
                adapter.loadMoreFail();
                loading = false;
            }

            public void onTrackListLoaded(TrackList list) {
                // Updates the paging counters before clearing loading, so the next load-more check
                // already sees the new currentPage.
                trackList.getTracks().addAll(list.getTracks());
                trackList.setCategoryId(list.getCategoryId());
                trackList.setCurrentPage(list.getCurrentPage());
                trackList.setTotalPage(list.getTotalPage());
                trackList.setAlbumTitle(list.getAlbumTitle());
                trackList.setTotalCount(list.getTotalCount());
                adapter.addData(list.getTracks());
                adapter.notifyDataSetChanged();
                adapter.loadMoreComplete();
                loading = false;

            }
        });
    }

    private void initViews() {
        ImageView titleImage = (ImageView) findViewById(R.id.titleImage);
        // Same rule as the album screen: "resource" must be present; "local" loads a drawable id
        // from "image", "net" loads it as a URL, other values leave the header empty.
        if (getIntent().getStringExtra("resource").equals("local")) {
            Glide.with(this).load(getIntent().getIntExtra("image", R.drawable.mode_relax)).into(titleImage);
        } else if (getIntent().getStringExtra("resource").equals("net")) {
            Glide.with(this).load(getIntent().getStringExtra("image")).into(titleImage);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new TrackAdapter(R.layout.item_xm_play_list, trackList.getTracks());

        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                Log.i("aa", "onLoadMoreRequested");
                // Requests the next page while totalPage exceeds currentPage, e.g. 2 of 4; at 4 of
                // 4 the footer is put in its end state.
                if (trackList.getTotalPage() > trackList.getCurrentPage()) {
                    Log.i("aa", "load more --:totalPage" + trackList.getTotalPage() + "currentPage:" + trackList.getCurrentPage());
                    createIntentFilter();
                } else {
                    Log.i("aa", "stop load more");
                    adapter.loadMoreEnd();
                }
            }
        }, recyclerView);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, final View view, final int position) {
                // The whole loaded list becomes the play queue with the tapped position as its
                // start, so the queue matches the list as shown.
                playerManager.setPlayList(XMTrackListActivity.this.adapter.getData(), position);
                Handler handler = new Handler();
                // play() is posted to run 1000 ms later on this thread's looper, while the
                // now-playing screen opens immediately below.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playerManager.play();
                    }
                }, 1000);      //延迟1秒


                Intent intent = new Intent(XMTrackListActivity.this, XMNowPlayingActivity.class);
                // The tapped track's large cover and title become the now-playing image and name.
                intent.putExtra("imageURL", ((Track) (XMTrackListActivity.this.adapter.getData().get(position))).getCoverUrlLarge());
                intent.putExtra("name", ((Track) (XMTrackListActivity.this.adapter.getData().get(position))).getTrackTitle());
                XMTrackListActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xm_playlist);
        initViews();

        setToolbarTitle("音乐");
        playerManager = XmPlayerManager.getInstance(this);
        // Gives trackList an empty list before the first request, because onTrackListLoaded
        // appends to it.
        trackList.setTracks(new ArrayList<>());
        createIntentFilter();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row on return so the playing marker follows playback changes made while
        // this screen was hidden.
        adapter.notifyDataSetChanged();
    }

}
