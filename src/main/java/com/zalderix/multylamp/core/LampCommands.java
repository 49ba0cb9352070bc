/*
 * Turns white, colour and mode choices into lamp commands. Each call first updates the in-memory
 * Lamp (on, state and value) and then passes the lamp's MAC, a command code, its id and the values
 * to the DataService singleton. The list variants repeat the single-lamp call for each lamp, in
 * list order.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;

import java.util.List;

public class LampCommands {
    /**
     * 发送　单个灯的白光渐变指令
     *
     * @param context
     * @param lamp
     * @param white
     */
    public static void sendWhite(Context context, Lamp lamp, int white) {
        // The model is updated before sending, so the send reads its values back from the lamp
        // rather than from the arguments.
        lamp.setOn(true);
        lamp.setState(Lamp.STATE_WHITE);
        lamp.setWhite(white);
        // Two values are sent that always add up to 255. For example, white 200 sends 55 and 200.
        DataService.getInstance().send(context, lamp.getMac(), 0xa1, lamp.getLampId(), 255 - lamp.getWhite(), lamp.getWhite());
    }

    /**
     * 发送　单个灯的彩光渐变指令
     *
     * @param context
     * @param lamp
     * @param red
     * @param green
     * @param blue
     */
    public static void sendRgb(Context context, Lamp lamp, int red, int green, int blue) {
        lamp.setOn(true);
        lamp.setState(Lamp.STATE_RGB);
        lamp.setR(red);
        lamp.setG(green);
        lamp.setB(blue);
        // White and colour share command code 0xa1 and differ only in carrying two values instead
        // of three after the lamp id.
        DataService.getInstance().send(context, lamp.getMac(), 0xa1, lamp.getLampId(), lamp.getR(), lamp.getG(),
                lamp.getB());
    }

    /**
     * 发送WW渐变到多个灯
     * @param context
     * @param w
     */
    public static void sendWhiteToLamps(Context context, List<Lamp> checkLampList, int w) {
        // Each lamp gets its own send, so n lamps mean n messages; an empty list sends nothing and
        // a null list throws.
        for (int i = 0; i < checkLampList.size(); i++) {
            sendWhite(context, checkLampList.get(i), w);
        }
    }

    public static void sendRgbToLamps(Context context, List<Lamp> checkLampList, int red, int green, int blue) {
        for (int i = 0; i < checkLampList.size(); i++) {
            sendRgb(context, checkLampList.get(i), red, green, blue);
        }
    }

    public static void sendMode(Context context, Lamp lamp, int modeId) {
        lamp.setOn(true);
        lamp.setState(Lamp.STATE_MODE);
        lamp.setModeId(modeId);
        // Modes use command code 0xa5, with the mode id as the only value.
        DataService.getInstance()
                .send(context, lamp.getMac(), 0xa5, lamp.getLampId(), lamp.getModeId());
    }

    public static void sendModeToLamps(Context context, List<Lamp> checkLampList, int modeId) {
        for (int i = 0; i < checkLampList.size(); i++) {
            sendMode(context, checkLampList.get(i), modeId);
        }
    }
}
