/*
 * Gallery adapter that turns the radioItems list of a shared RoomDataStore into square cover
 * cells, with the selected position enlarged and the rest shrunk. Cell sizes are computed once
 * from the screen width in the constructor. getView reads the item at each position to set its
 * icon, cover image, title visibility and playing animation. Callers move the highlight through
 * setSelectedItem, which triggers a full rebind, and getCount and getView read the store's list
 * directly on every call.
 */
package com.ximalaya.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.helper.AlphaTransformation;
import com.zalderix.multylamp.helper.DisplayUtil;
import com.zalderix.multylamp.helper.ViewCache;
import com.ximalaya.data.RoomDataStore;
import com.ximalaya.model.PlaybackState;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class RoomAdapter extends BaseAdapter {

    private Context context;
    //水平的gallery数据源
    private RoomDataStore dataStore;
    //当前选中的位置
    private int selectedPosition;
    /**
     * Pixel sizes derived in the constructor; heights always equal widths, so every cell and image
     * is square.
     */
    private int screenWidth, screenHeight, selectedWidth, normalWidth, selectedHeight, normalHeight;

    /**
     * The context must be an Activity, since the cast reads display metrics from its window
     * manager. Example: a 1080 px wide screen gives selectedWidth (int)(1080*0.56)=604 and
     * normalWidth (int)(604*0.66)=398.
     */
    public RoomAdapter(Context context, RoomDataStore store) {
        this.context = context;
        Log.i("", "RoomAdapter init");

        //计算图片和item的宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        selectedWidth = (int) (screenWidth * 0.56);
        normalWidth = (int) (selectedWidth * 0.66);
        selectedHeight = selectedWidth;
        normalHeight = normalWidth;
        //选中宽度比普通宽度多一半
        this.dataStore = store;
    }

    /**
     * Reads the store's list directly, so a position outside radioItems throws
     * IndexOutOfBoundsException.
     */
    public PlaybackState getItemAt(int position) {
        return dataStore.radioItems.get(position);
    }

    /**
     * Rebinds only on a real change; selectedPosition starts at 0, so selecting position 0 first
     * causes no refresh.
     */
    public void setSelectedItem(int position) {
        if (position != selectedPosition) {
            Log.e("", "selectedItem changed");
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        Log.i("", "itemList_horizontal.getCount:" + this.dataStore.radioItems.size());
        return dataStore.radioItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup par) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xm_home_horizontal, par, false);
        }

        // Every cell gets the full selected size whatever its state, so the Gallery spacing stays
        // fixed and only the inner image shrinks for unselected items.
        Gallery.LayoutParams params = new Gallery.LayoutParams(selectedWidth,
                selectedHeight);
        convertView.setPadding(0, DisplayUtil.dpToPx(context, 20.0F), 0, DisplayUtil.dpToPx(context, 20.0F));
        convertView.setLayoutParams(params);

        ImageView bgImageView = ViewCache.findCachedView(convertView, R.id.bgImageView), iconView = ViewCache.findCachedView(convertView, android.support.v4.R.id.icon);
        ImageView icon_playing = ViewCache.findCachedView(convertView, R.id.icon_playing);
        TextView title = ViewCache.findCachedView(convertView, android.support.v4.R.id.title);
        // getPosition holds a drawable resource id here, which RoomDataStore sets to icon_music
        // for each radio.
        iconView.setImageResource(dataStore.radioItems.get(pos).getPosition());
        // Applied in order: center crop, the alpha step, then rounded corners of radius 50 on all
        // four corners with no margin.
        MultiTransformation multi = new MultiTransformation<>(new CenterCrop(), new AlphaTransformation(34),
                new RoundedCornersTransformation(50, 0, RoundedCornersTransformation.CornerType.ALL));
        //加载帧动画
        AnimationDrawable animationDrawable = (AnimationDrawable) icon_playing.getDrawable();
        //正在播放
        if (dataStore.radioItems.get(pos).isPlaying()) {
            icon_playing.setVisibility(View.VISIBLE);
            if (animationDrawable != null) {
                // Starting only when not running keeps a recycled view that is rebound while
                // playing from jumping back to its first frame.
                if (!animationDrawable.isRunning())
                    animationDrawable.start();
            }
        } else {
            icon_playing.setVisibility(View.GONE);
            if (animationDrawable != null && animationDrawable.isRunning())
                animationDrawable.stop();
        }

        String imgurl = dataStore.radioItems.get(pos).getUrl();
        // If the cover URL fails to load, mode_reading is shown instead.
        Glide.with(context).load(imgurl)
                .apply(RequestOptions.bitmapTransform(multi).error(R.drawable.mode_reading))
                .into(bgImageView);

        // Selected cell: image at full size pinned to the bottom, title shown, and both scale
        // animations restarted on every bind of this position, including rebinds from
        // notifyDataSetChanged.
        if (selectedPosition == pos) {
            Animation action = AnimationUtils.loadAnimation(context,
                    R.anim.my_scale_action);
            Animation action2 = AnimationUtils.loadAnimation(context,
                    R.anim.my_scale_action_textview);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    selectedWidth, selectedHeight);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bgImageView.setLayoutParams(params2);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    selectedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            title.setLayoutParams(params1);
            title.setVisibility(View.VISIBLE);

            bgImageView.startAnimation(action);
            title.startAnimation(action2);
        } else {

            // Unselected cell: image at the smaller size centered in the cell, and the title
            // hidden.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    normalWidth, normalHeight);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            bgImageView.setLayoutParams(params2);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    normalWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            title.setLayoutParams(params1);
            title.setVisibility(View.GONE);
        }
        return convertView;
    }
}
