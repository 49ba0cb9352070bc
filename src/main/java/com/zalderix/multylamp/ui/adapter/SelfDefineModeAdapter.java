/*
 * Shows lighting modes for the pending lamps in a RecyclerView: first the built-in modes, then
 * user-defined image modes read from the database for the first lamp's type. Tapping a mode sends
 * it to every pending lamp over DataService and redraws. The gray mask is cleared only on the mode
 * the first lamp is using while it is on. addSelfDefineMode gives a new mode an id, a file name
 * and an image, saves it on a worker thread and redraws through refreshHandler. Long-pressing a
 * user mode offers to delete it.
 */
package com.zalderix.multylamp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.helper.DisplayUtil;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SelfDefineModeAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Holds the same list object as LampManager.pendingLamps, which must not be empty. The first
     * lamp decides the lamp type, music support and which item is shown as active.
     */
    private List<Lamp> lamps;
    /**
     * Sorted by ascending modeId, since orderBy gets false. Item positions past the built-ins
     * index into this list.
     */
    private List<ImageSelfDefine007> selfDefineModes;
    private int screenWidth;

    /**
     * modeIconIds and modeIds are parallel lists: built-in position i shows modeIconIds[i] and
     * sends modeIds[i], which is i + 1.
     */
    private List<Integer> modeIconIds = new ArrayList<>();
    private List<Integer> modeIds = new ArrayList<>();



    public SelfDefineModeAdapter(final Context context) {
        this.context = context;
        this.lamps = LampManager.pendingLamps;
        final DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        final DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {

            selfDefineModes = db.selector(ImageSelfDefine007.class).
                    where("lampType", "=", lamps.get(0).getType()).orderBy("modeId", false).findAll();

            if (selfDefineModes != null) {
                for (int i = 0; i < selfDefineModes.size(); ++i) {
                    ImageSelfDefine007 imageSelfDefine007 = selfDefineModes.get(i);
                    // Colours are loaded now for each mode, because the click handler reads the
                    // first colour of the tapped mode.
                    imageSelfDefine007.setJColors(imageSelfDefine007.getJColors(db));
                }
            }
        }catch (DbException e) {
            e.printStackTrace();
        }
        // This is null when the query throws or returns null. An empty list keeps getItemCount and
        // bindHolder working with built-ins only.
        if (selfDefineModes == null) {
            Log.i("", "image007List == null");
            selfDefineModes = new ArrayList<>();
        }

        modeIconIds.add(R.drawable.mode_candle);
        modeIconIds.add(R.drawable.mode_warm);
        modeIconIds.add(R.drawable.mode_sunlight);
        modeIconIds.add(R.drawable.mode_snow);
        modeIconIds.add(R.drawable.mode_dream);
        modeIconIds.add(R.drawable.mode_relax);
        modeIconIds.add(R.drawable.mode_reading);
        modeIconIds.add(R.drawable.mode_work);
        // The music mode, id 9, is offered only when the first lamp reports isHasMai, giving nine
        // built-ins instead of eight.
        if (lamps.get(0).isHasMai()) {
          modeIconIds.add(R.drawable.mode_music);
        }

        modeIds.add(1);
        modeIds.add(2);
        modeIds.add(3);
        modeIds.add(4);
        modeIds.add(5);
        modeIds.add(6);
        modeIds.add(7);
        modeIds.add(8);
        if (lamps.get(0).isHasMai()) {
            modeIds.add(9);
        }
    }

    /**
     * Switches every pending lamp to built-in mode modeIds[position], marks it on and sends
     * command 0xa5 with its lamp id and mode id. It then records the first lamp's mode in
     * ItemPicFragment.defaultMode, redraws to move the gray mask, and rebuilds the Activity's
     * options menu.
     */
    private void sendModeToLamps(int position) {
        for (int i = 0; i < lamps.size(); ++i) {
            Lamp lamp = lamps.get(i);
            lamp.setState(Lamp.STATE_MODE);
            lamp.setModeId(modeIds.get(position));
            lamp.setOn(true);
            DataService.getInstance().send(context, lamp.getMac(), 0xa5, lamp.getLampId(), lamp.getModeId());
        }
        ItemPicFragment.defaultMode = lamps.get(0).getModeId();
        notifyDataSetChanged();
        ((Activity) context).invalidateOptionsMenu();
    }



    /**
     * Shows a one-entry list dialog. Choosing entry 0 removes the mode's image file, its database
     * row and its colours, drops it from selfDefineModes, and clears the xUtils memory and file
     * image caches. Any choice dismisses the dialog.
     */
    private void confirmDelete(final ImageSelfDefine007 imageSelfDefine007) {
        final ArrayList<DialogMenuItem> items = new ArrayList<>();
        items.add(new DialogMenuItem("", 0));

        final NormalListDialog dialog = new NormalListDialog(context,items);

        BounceTopEnter showAnim = new BounceTopEnter();
        SlideBottomExit dismissAnim = new SlideBottomExit();
        dialog.title("Please Choose").showAnim(showAnim).dismissAnim(dismissAnim).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    //delete imageSelfDefine007

                    File file = new File(imageSelfDefine007.getImagePath());
                    try {
                        // Whatever the delete returns or throws, the database removal below still
                        // runs.
                        file.delete();
                        Log.i("","file delete success!");
                    }catch (Exception e){}
                    DbManager db = DatabaseHolder.getInstance().getDatabase(context);
                    try {
                        db.delete(imageSelfDefine007);
                        db.delete(imageSelfDefine007.getJColors());
                    }catch (DbException e) {
                        e.printStackTrace();
                    }
                    selfDefineModes.remove(imageSelfDefine007);

                    x.image().clearMemCache();
                    x.image().clearCacheFiles();
                    notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
    }
    public  SelfDefineModeHolder inflateHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new SelfDefineModeHolder(view);
    }

    /**
     * 添加新的自定义光效
     * */
    public void addSelfDefineMode( final ImageSelfDefine007 imageSelfDefine007){

        for (int i = 0; i < selfDefineModes.size(); ++i) {
            Log.i("aaa", "self define mode id:" + selfDefineModes.get(i).getModeId());
        }

        // Ids go on after the newest mode of any lamp type, as the colours (JColor) are kept by id alone.
        ImageSelfDefine007 newest = null;
        try {
            // With true, orderBy sorts descending, so findFirst returns the largest modeId across
            // all lamp types.
            newest = DatabaseHolder.getInstance().getDatabase(context).selector(ImageSelfDefine007.class).orderBy("modeId", true).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // With stored ids up to 104 the new mode gets 105; with none stored, or after a failed
        // query, it starts at 100.
        imageSelfDefine007.setModeId(newest != null ? newest.getModeId() + 1 : 100);


        final List<JColor> jColors = imageSelfDefine007.getJColors();

        // Colours get the id before the worker thread saves them, so they stay linked to this mode
        // in the database.
        for (int i = 0; i < jColors.size(); ++i) {
            jColors.get(i).setModeId(imageSelfDefine007.getModeId());
        }

        //group or single

        int modeId = imageSelfDefine007.getModeId();

        // The file name records group when LampManager.isLoading is true and single otherwise. For
        // lamp type 3 and id 105 this gives single_type3_mode105.png in the app directory.
        String type =  LampManager.isLoading==true ? "group" : "single";

        imageSelfDefine007.setLampType(lamps.get(0).getType());
        String fileName = type + "_type" + imageSelfDefine007.getLampType() + "_mode" + modeId + ".png";

        imageSelfDefine007.setImagePath(AppFileUtils.getAppDir(context) + "/" + fileName);

        // The mode is listed and set on the lamps at once, but the list only redraws when the
        // worker posts to refreshHandler.
        selfDefineModes.add(imageSelfDefine007);
        for (int j = 0; j < lamps.size(); ++j) {
            lamps.get(j).setModeId(imageSelfDefine007.getModeId());
        }
        new Thread(new Runnable() {                       //添加新的自定义模式图片,文件操作,新开线程避免阻塞
            @Override
            public void run() {
                final DbManager db = DatabaseHolder.getInstance().getDatabase(context);
                try {
                    // saveBindingId stores the mode and writes the generated key back onto the
                    // entity.
                    db.saveBindingId(imageSelfDefine007);
                    db.save(jColors);
                    for (int i = 0; i < jColors.size(); ++i) {
                        Log.i("aaa", "save jColor-state:" + jColors.get(i).getLampState());
                    }
                }catch (DbException e) {
                    e.printStackTrace();
                }
                // The picture is copied from temp.jpg under the storage path, so that file must
                // already hold the new image. The copy runs even if the database save failed.
                AppFileUtils.copyFile(new File(AppFileUtils.getStoragePath(context)  + "/temp.jpg"), new File(imageSelfDefine007.getImagePath()), true);
                Log.i("aaa", "");
                refreshHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    public void bindHolder(final SelfDefineModeHolder holder, final int position){
        Log.i("", "position:" + position);
        // Positions from modeIconIds.size() onward are user modes; with nine built-ins, position
        // 10 shows selfDefineModes[1].
        if(position >= modeIconIds.size()) {

            final ImageSelfDefine007 imageSelfDefine007 = selfDefineModes.get(position - modeIconIds.size());
            Log.i("", "db img path:" + imageSelfDefine007.getImagePath());

            // User pictures are cropped to the screen width by 200 dp.
            ImageOptions options = new ImageOptions.Builder().setCrop(true).setImageScaleType(ImageView.ScaleType.CENTER_CROP).setFadeIn(false).setSize(screenWidth, DisplayUtil.dpToPx(context, 200.0F)).build();
            x.image().bind(holder.image, imageSelfDefine007.getImagePath(), options);
            holder.itemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (position >= modeIconIds.size()) {
                        confirmDelete(imageSelfDefine007);
                    }
                    return true;
                }
            });
        }else {                      //本地已有光效
            holder.image.setImageResource(modeIconIds.get(position));
            // Clearing the long-click listener matters because a reused holder may still carry the
            // delete listener from a user mode.
            holder.itemRoot.setOnLongClickListener(null);

        }
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);		// 居中并大小刚好填满空间
        //设置选中和未选中状态
        if ((position >= modeIconIds.size() && lamps.get(0).isOn() && selfDefineModes.get(position - modeIconIds.size()).getModeId() ==  lamps.get(0).getModeId())
                || (position < modeIconIds.size() && modeIds.get(position) == lamps.get(0).getModeId() && lamps.get(0).isOn())) {
            // The mask is hidden only when the first lamp is on and its mode id equals this item's
            // id; every other item stays grayed.
            holder.grayMask.setVisibility(View.INVISIBLE);
        } else {
            holder.grayMask.setVisibility(View.VISIBLE);
        }

        holder.itemRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position >= modeIconIds.size()) {
                    final int modePosition = position - modeIconIds.size();
                    // Only the first colour of the mode is used, so a user mode must have at least
                    // one saved colour or get(0) throws.
                    final JColor jColor = selfDefineModes.get(modePosition).getJColors().get(0);
                    Log.i("", "jColor.state:" + jColor.getLampState());
                    for (int i = 0; i < lamps.size(); ++i) {
                        final Lamp lamp = lamps.get(i);
                        lamp.setOn(true);
                        lamp.setModeId(selfDefineModes.get(position - modeIconIds.size()).getModeId());

                        // Lamp state 0 applies RGB plus lightness with commands 0xa1 and 0xa2, and
                        // state 1 applies white with 0xa1 and 0xa7. Any other state only marks the
                        // lamp on with the new mode id and sends nothing.
                        if (jColor.getLampState() == 0) {
                            lamp.setState(Lamp.STATE_RGB);
                            lamp.setR(jColor.getR());
                            lamp.setG(jColor.getG());
                            lamp.setB(jColor.getB());
                            lamp.setLightness(selfDefineModes.get(modePosition).getLightness());
                            DataService.getInstance().send(context, lamp.getMac(), 0xa1, lamp.getLampId(), lamp.getR(), lamp.getG(), lamp.getB());
                            DataService.getInstance().send(context, lamp.getMac(), 0xa2, lamp.getLampId(), selfDefineModes.get(modePosition).getLightness());
                        } else
                        if (jColor.getLampState() == 1) {
                            lamp.setState(Lamp.STATE_WHITE);
                            lamp.setWhite(jColor.getWhite());
                            lamp.setLightness_d(selfDefineModes.get(modePosition).getLightness());
                            // The two channel values add up to 255; a white of 200 sends 55 and
                            // 200.
                            DataService.getInstance().send(context, lamp.getMac(), 0xa1, lamp.getLampId(), 255 - jColor.getWhite(), jColor.getWhite());
                            DataService.getInstance().send(context, lamp.getMac(), 0xa7, lamp.getLampId(), lamp.getLightness_d());
                        }
                    }
                    // The lamps' new mode id moves the gray mask on redraw.
                    notifyDataSetChanged();
                } else {
                    sendModeToLamps(position);
                }
            }
        });
    }

   /**
    * Created at field initialisation, so messages run on the looper of the thread that built the
    * adapter. The worker in addSelfDefineMode posts here to redraw.
    */
   Handler refreshHandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
           super.handleMessage(msg);
           notifyDataSetChanged();
       }
   };

    @Override
    public int getItemCount() {
        Log.i("", "image007List.size():" + selfDefineModes.size());
        // Built-ins come first, then user modes: eight or nine, plus the number of stored modes.
        return modeIconIds.size() + selfDefineModes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SelfDefineModeHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public static class SelfDefineModeHolder extends RecyclerView.ViewHolder {
        public final View grayMask;
        public final View itemRoot;
        public final ImageView image ;

        public SelfDefineModeHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            image = (ImageView)itemView. findViewById(R.id.image);
            grayMask = itemView.findViewById(R.id.gray);
        }
    }
}
