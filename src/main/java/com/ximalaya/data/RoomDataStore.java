/*
 * Holds the data behind the radio screens: a Metadata list parsed from the woman_main.txt asset at
 * construction, and a radio list fetched by id through the Ximalaya open SDK. fetchRadios requests
 * the stations named in radioIds and, on success, onRadioListLoaded fills radios and the parallel
 * radioItems display list before the caller's callback runs. Playing flags come from comparing
 * each item's stored id with the id of the sound the shared XmPlayerManager is playing, and
 * refreshPlayingState recomputes them later; playRadio starts a station by its index in radios.
 */
package com.ximalaya.data;

import android.content.Context;
import android.util.Log;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.net.JsonHelper;
import com.zalderix.multylamp.helper.FileUtil;
import com.zalderix.multylamp.ui.callback.DoneCallback;
import com.ximalaya.model.Metadata;
import com.ximalaya.model.PlaybackState;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.radio.RadioListById;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomDataStore {
    public List<Metadata> womanItems = new ArrayList<>();
    /**
     * Rebuilt in step with radios, so index i in both lists refers to the same station and adapter
     * positions can be passed to playRadio.
     */
    public List<PlaybackState> radioItems = new ArrayList<>();
    /**
     * Sent unchanged as the comma-separated ids parameter of the radio request.
     */
    public String radioIds = "100,92,80,121,999";
    private XmPlayerManager playerManager;
    public List<Radio> radios = new ArrayList<>();
    public String[] genres = {"新歌", "老歌", "流行", "粤语", "日韩", "翻唱", "文艺", "民谣", "古典", "纯音乐", "电子"};
    private String[][] courses = {
            {"瑜伽休息术", "无眠之眠，彻底放松", ""},
            {"轻安境·放松系列", "睡前小按摩 + 心灵观想"},
            {"轻读助眠：经典古诗文", "聆听华夏文化之韵"},
            {"一小时深度助眠", "漫漫长夜持续陪伴"},
            {"睡眠障碍自测题", "你最近睡得好吗？"},
            {"测测你的动物睡眠模式", "超经典的睡眠小测试"},
            {"睡前舒缓筋膜按摩法", "睡前舒缓疲劳 美体塑形"},
            {"正念呼吸初级练习", "彻底放松 引导减压"},
            {"回到当下：冥想训练课", "静心 凝神 聚焦 焕新"},
            {"全身扫描放松法", "压力失眠专用"},
            {"15分钟呼吸助眠疗法", "紧张焦虑失眠专用"},
            {"晨练瑜伽21天", "良好状态 从早晨开始"},
            {"白领减压塑形计划", "生活再累 也要让自己变好"},
            {"生理期运动系列", "量身打造 健康无拘束"},
            {"安神8穴按摩教程", "安神定志 促进睡眠"},
            {"零基础瑜伽入门", "轻松掌握15种基础动作"},
            {"艾扬格瑜伽基础入门", "瑜伽经典 身心平和"},
            {"世界顶级瑜伽导师系列", "各式流派 皆可入门体验"},
            {"睡前舒缓瑜伽10式", "简单入门10个瑜伽动作"},
    };

    /**
     * Any read or parse failure is only printed, and a null parse result is ignored; either way
     * womanItems stays the empty list.
     */
    public RoomDataStore(Context context) {
        this.playerManager = XmPlayerManager.getInstance(context);

        String json = null;
        try {
            json = FileUtil.readAsset(context, "woman_main.txt");
            List<Metadata> womanList = JsonHelper.getInstance().getParser().fromJsonList(json, Metadata.class);
            if (womanList != null) {
                womanItems = womanList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRadioListLoaded(RadioListById model) {
        radios.clear();
        radios.addAll(model.getRadios());
        Log.e("aaa", "获取音乐成功 " + "radioList.size:" + radios.size());

        // The duration field carries the radio's data id rather than a time, and
        // refreshPlayingState matches on it. Example: if the player is playing radio 92, only the
        // item built from radio 92 gets playing=true.
        radioItems.clear();
        for (int i = 0; i < radios.size(); i++) {
            Radio radio = radios.get(i);
            PlaybackState state = new PlaybackState();
            state.setUrl(radio.getCoverUrlLarge());
            state.setPosition(R.drawable.icon_music);
            state.setName(radio.getRadioName());
            state.setPlaying(false);
            long playingId = getPlayingRadioId();
            if (playerManager.isPlaying() && radio.getDataId() == playingId)
                state.setPlaying(true);
            state.setDuration(radio.getDataId());
            radioItems.add(state);
        }
    }

    /**
     * Returns 0 when nothing plays, when there is no current sound, or when its kind is none of
     * Radio, Track or Schedule; a Schedule yields its radio id rather than its own.
     */
    private long getPlayingRadioId() {
        if (playerManager.isPlaying()) {
            PlayableModel model = playerManager.getCurrSound();
            if (model == null)
                return 0;
            Log.i("aaa", "currSound kind:" + model.getKind());
            if (model instanceof Radio) {
                return ((Radio) model).getDataId();
            } else if (model instanceof Track) {
                return ((Track) model).getDataId();
            } else if (model instanceof Schedule) {
                return ((Schedule) model).getRadioId();
            }
        }
        return 0;
    }

    /**
     * Clears every flag first so a stopped or changed station loses its mark, then sets it only on
     * the item whose stored id equals the playing id.
     */
    public void refreshPlayingState() {
        for (int i = 0; i < radioItems.size(); i++) {
            radioItems.get(i).setPlaying(false);
            if (playerManager.isPlaying()) {
                long playingId = getPlayingRadioId();
                Log.i("aa", "playing sound id:" + playingId);
                Log.i("aa", "item sound id:" + radioItems.get(i).getDuration());
                if (radioItems.get(i).getDuration() == playingId)
                    radioItems.get(i).setPlaying(true);
            }
        }
    }

    /**
     * The index refers to radios, so it must lie within the list loaded by fetchRadios.
     */
    public void playRadio(int index) {
        playerManager.playLiveRadioForSDK(radios.get(index), -1, -1);
    }

    public void fetchRadios(final DoneCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("ids", radioIds);
        // The request is asynchronous; the callback fires on both success and error, and on error
        // the existing lists are left as they were.
        CommonRequest.getRadiosByIds(map, new IDataCallBack<RadioListById>() {
            @Override
            public void onSuccess(RadioListById object) {
                onRadioListLoaded(object);
                if (callback != null)
                    callback.onDone();
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null)
                    callback.onDone();
            }
        });
    }
}
