package com.zalderix.multylamp.service;

import android.content.Context;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

/**
 * Builds the lamp frames FE EF LEN CMD ID DATA CHK and hands each one to the transport that
 * serves its mac.
 */
public class DataService {
    private static final DataService instance = new DataService();

    public static DataService getInstance() {
        return instance;
    }

    /**
     * The default name of outer group groupId: group 0 holds the ungrouped lamps.
     */
    public static String getOuterGroupName(Context context, int groupId) {
        return groupId == 0 ? context.getString(R.string.Ungrouped) : context.getString(R.string.GroupN, groupId);
    }

    public void send(Context context, String mac, int cmd, int lampId, int... data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (data.length + 3);
        frame[3] = (byte) cmd;
        frame[4] = (byte) lampId;
        int sum = cmd + lampId;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = (byte) ((sum ^ 0xff) & 0xff);
        send(context, frame, mac);
    }

    public void send(Context context, byte[] frame, String mac) {
    }
}
