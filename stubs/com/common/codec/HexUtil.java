/* Stand-in for the codec helper (com.common.codec) that the cloud SDK's callers use, which no registry here serves. */
package com.common.codec;

public class HexUtil {
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
