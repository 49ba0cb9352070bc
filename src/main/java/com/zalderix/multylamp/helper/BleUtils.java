/*
 * Shared BLE constants and helpers: UUIDs for the serial port profile, the client characteristic
 * configuration descriptor and the write and notify characteristics, plus a hex formatter and an
 * error logger under the "LampApp" tag.
 */
package com.zalderix.multylamp.helper;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * BLE device utility class
 * */
public class BleUtils {
	public final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Standard descriptor that is written to enable notifications on a characteristic.
	 */
	public static String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	
    public final static UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");

    public final static UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    
    public static Context context = null;
    
    public final static Boolean DEBUG = true;

	/**
	 * Bytes are printed unsigned and without zero padding, so {1, -85} becomes "{0x1, 0xab}" and
	 * an empty array gives "{0x}".
	 */
	public static String toHexString(byte[] array) {
        int len = array.length;
        int i;
        StringBuilder sb = new StringBuilder();
        sb.append("{0x");
        if (len > 0) {
            sb.append(Integer.toHexString(0xFF & array[0]));
            for (i = 1; i < len; ++i) {
                sb.append(", 0x");                
                sb.append(Integer.toHexString(0xFF & array[i]));
            }
        }
        sb.append("}");
        return sb.toString();
    }
	
	public static void logError(String msg) {
		Log.e("LampApp", msg);
	}
	
}
