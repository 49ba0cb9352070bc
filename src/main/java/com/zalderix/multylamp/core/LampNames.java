/*
 * Maps a product type code from a status packet to a localized device name. Codes 0, 1, 2, 4, 5, 8
 * and 30 each have their own string resource, and any other code falls back to the default name.
 * upsertLampFromPacket appends the lamp's int name to this result when it names a new lamp.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;

public class LampNames {
    public static String getDeviceName(Context context,int type){
        String name = context.getString(R.string.DeviceName_Default);
        switch(type){
            case 0:
                name = context.getString(R.string.DeviceName_QiuPao);
                break;
            case 1:
                name=context.getString(R.string.DeviceName_TaiDeng);
                break;
            case 2:
                name=context.getString(R.string.DeviceName_TongDeng);
                break;
            case 4:
                name=context.getString(R.string.DeviceName_XiDingDeng);
                break;
            case 5:
                name=context.getString(R.string.DeviceName_DengDai);
                break;
            case 8:
                name=context.getString(R.string.DeviceName_BiDeng);
            break;
            case 30:
                name=context.getString(R.string.DeviceName_ZhenZhuDeng);
            break;
        }
        return name;
    }

}
