/*
 * Turns recognized speech into lamp commands and sends them to every lamp in
 * LampManager.pendingLamps, while subclasses supply listening and result delivery. The text is
 * lowercased and checked against keywords in a fixed order, and only the first match acts.
 * Switching on and off calls DataService.send directly with command 0xa3 and a per-action value;
 * colours and modes go through LampCommands.
 */
package com.zalderix.multylamp.ui.firmware;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalderix.multylamp.core.LampCommands;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.BleUtils;
import com.zalderix.multylamp.service.DataService;

import java.util.List;

public abstract class VoiceCommandHandler {
    public void handleSpokenCommand(String getResult) {
        Log.i("", "sendData() -- getResult:" + getResult);
        List<Lamp> lamps = LampManager.pendingLamps;
        Log.i("", "lamps.size:" + lamps.size());
        // Lowercasing makes matching case-insensitive; text that contains no keyword sends
        // nothing.
        getResult = getResult.toLowerCase();
        // Matching is by substring in chain order, so "turn on red" only switches lamps on and
        // never sets red, and keywords inside longer words also match, e.g. "forest" contains
        // "rest".
        if (getResult.contains("turn on") || getResult.contains("open")) {
            for (int i = 0; i < lamps.size(); i++) {
                // The lamp's stored on state is updated along with each send; sends go through
                // BleUtils.context rather than an Activity.
                lamps.get(i).setOn(true);
                DataService.getInstance().send(BleUtils.context, lamps.get(i).getMac(), 0xa3, lamps.get(i).getLampId(), 0x11);
            }
        } else if (getResult.contains("turn off") || getResult.contains("close")) {
            for (int i = 0; i < lamps.size(); i++) {
                lamps.get(i).setOn(false);
                DataService.getInstance().send(BleUtils.context, lamps.get(i).getMac(), 0xa3, lamps.get(i).getLampId(), 0x12);
            }
        } else if (getResult.contains("red")) {
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 255, 0, 0);
        } else if (getResult.contains("green")) {
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 0, 255, 0);
        } else if (getResult.contains("blue")) {
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 0, 0, 255);
        } else if (getResult.contains("yellow")) {
            // Yellow and white first send the same 0x11 value as "turn on", then a white level via
            // sendWhiteToLamps: 255 for yellow, 0 for white.
            for (int i = 0; i < lamps.size(); i++) {
                DataService.getInstance().send(BleUtils.context, lamps.get(i).getMac(), 0xa3, lamps.get(i).getLampId(), 0x11);
            }
            LampCommands.sendWhiteToLamps(BleUtils.context, lamps, 255);
        } else if (getResult.contains("white")) {
            for (int i = 0; i < lamps.size(); i++) {
                DataService.getInstance().send(BleUtils.context, lamps.get(i).getMac(), 0xa3, lamps.get(i).getLampId(), 0x11);
            }
            LampCommands.sendWhiteToLamps(BleUtils.context, lamps, 0);
        } else if (getResult.contains("jump") || getResult.contains("party")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x000e);
        } else if (getResult.contains("gradient")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x000d);
        } else if (getResult.contains("orange")) {
            // These shades are tested after red, green and blue, so a phrase that also names one
            // of those colours gets that colour instead.
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 255, 193, 37);
        } else if (getResult.contains("pink")) {
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 238, 18, 137);
        } else if (getResult.contains("purple")) {
            LampCommands.sendRgbToLamps(BleUtils.context, lamps, 238, 0, 238);
        } else if (getResult.contains("candle")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x0001);
        } else if (getResult.contains("evening")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x0002);
        } else if (getResult.contains("snow")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x0004);
        } else if (getResult.contains("rest")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x0006);
        } else if (getResult.contains("work")) {
            LampCommands.sendModeToLamps(BleUtils.context, lamps, 0x0008);
        }
    }

    /**
     * Subclasses start recognition here and must route the Activity result into onActivityResult,
     * which in SpeechInput ends in handleSpokenCommand.
     */
    public abstract void startListening();
    public abstract void stopListening();

    public abstract void onActivityResult(Bundle data, int requestCode, int resultCode, Intent extras);

}
