package com.zalderix.multylamp.service;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.helper.BleUtils;

/**
 * The factory test: every known lamp is switched on, shown red, green, blue and white, then
 * switched off, one second a step.
 */
public class AutoTestRunner {
    private static final int[][] STEPS = {{0xa3, 0x11}, {0xa1, 255, 0, 0}, {0xa1, 0, 255, 0}, {0xa1, 0, 0, 255}, {0xa1, 0, 255}, {0xa3, 0x12}};

    public void run() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int[] step : STEPS) {
                    int[] data = new int[step.length - 1];
                    System.arraycopy(step, 1, data, 0, data.length);
                    for (Lamp lamp : LampManager.allLamps) {
                        DataService.getInstance().send(BleUtils.context, lamp.getMac(), step[0], lamp.getLampId(), data);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }
}
