/*
 * Maps a device's vendor id and product type to firmware data: a reference version that a lamp's
 * reported version is compared against, and the name of the firmware binary to fetch. Both methods
 * branch on vendor/product pairs, nearly all with product type 148, but each keeps its own
 * if-chain, so adding a device means editing both. They share no state and can be called in any
 * order.
 */
package com.zalderix.multylamp.core;

public class FirmwareUtils {
    /**
     * Compares lampVersionCode with the reference: negative is older, 0 equal, positive newer.
     * An unknown vendor/product pair returns 0, the same as an exact match.
     */
    public static int compareFirmwareVersion(int vendor_id, int product_type, String lampVersionCode, String productionCode) {
        String code;
        int res2;

        // Stays null when no branch matches, which makes the method return 0 below.
        code = null;
        // Every branch except the 65535 one needs both ids to match; vendor 65535 matches any
        // product type, and 14/145 is the only pair using type 145.
        if (vendor_id == 1 && product_type == 148) {
            code = "V1.0.7.0";
        } else if (vendor_id == 65535) {
            code = "V1.0.2.8";
        } else if (vendor_id == 3 && product_type == 148) {
            code = "V1.0.7.0";
        } else if (vendor_id == 2 && product_type == 148) {
            code = "V1.0.0.3";
        } else if (vendor_id == 4 && product_type == 148) {
            // productionCode is read only for vendor 4 with type 148, where it must be non-null or
            // equals throws; only the exact string "020" selects the lower reference.
            if(productionCode.equals("020")){
                code = "V1.0.2.7";
            }else {
                code = "V1.1.2.6";
            }

        } else if (vendor_id == 5 && product_type == 148) {
            code = "V1.0.4.3";
        } else if (vendor_id == 6 && product_type == 148) {
            code = "V1.1.2.2";
        } else if (vendor_id == 7 && product_type == 148) {
            code = "V1.0.2.0";
        }else if (vendor_id == 9 && product_type == 148) {
            code = "V1.0.2.9";
        }else if (vendor_id == 10 && product_type == 148) {
            code = "V1.0.3.3";
        }else if (vendor_id == 11 && product_type == 148){
            code = "V1.0.2.8";
        }else if (vendor_id ==12 && product_type==148){
            code = "V1.1.2.2";
        }else if (vendor_id ==13 && product_type==148){
            code = "V1.0.3.1";
        }else if (vendor_id ==14 && product_type==145){
            code = "V1.0.3.1";
        }

        if (code != null) {
            // Part by part, a longer number being the larger, so "V1.0.10.0" is after "V1.0.7.0".
            String[] lampParts = lampVersionCode.split("\\."), codeParts = code.split("\\.");
            res2 = 0;
            for (int i = 0; res2 == 0 && i < Math.min(lampParts.length, codeParts.length); i++) {
                // Only the sign carries meaning: a length gap of 2 returns 2, and compareTo
                // returns a character difference, so callers must not test for exactly -1 or 1.
                res2 = lampParts[i].length() != codeParts[i].length()
                        ? lampParts[i].length() - codeParts[i].length() : lampParts[i].compareTo(codeParts[i]);
            }
            if (res2 == 0) {
                res2 = lampParts.length - codeParts.length;
            }
        } else {
            res2 = 0;
        }
        return res2;
    }

    /**
     * Uses its own table of vendor/product pairs. wireless_config 1 picks the user2 image, and any
     * other value picks user1.
     */
    public static String getFirmwareBinName(int wireless_config, int vendor_id, int product_type, String company_prefix) {
        // Returned unchanged when no vendor/product pair matches, so callers get this literal
        // rather than null.
        String bin_filename = "aaaaa";
        String bin_prefix = "";

        //厂商前缀
        switch (company_prefix) {
            case "CDB":
                bin_prefix = "CDB_";
                break;
            case "iHomma":
                bin_prefix = "iHomma_";
                break;
            case "020":
                    bin_prefix = "020_";
                break;
            case "005":
                    bin_prefix = "005_";
                break;
        }


        // Vendors 1, 3 and 9 build fixed names and ignore bin_prefix; every other branch prepends
        // it. For example, prefix "CDB" with vendor 5, type 148 and wireless_config 1 gives
        // "CDB_RGBWW_DENGTIAO_user2.bin".
        if (vendor_id == 1 && product_type == 148) {
            //常规固件名称D02_RGBWW_XXXX.bin
            if (wireless_config == 1) {
                bin_filename = "D02_RGBWW_user2.bin";
            } else {
                bin_filename = "D02_RGBWW_user1.bin";
            }
        } else if (vendor_id == 2 && product_type == 148) {
            //乐享音乐灯
            if (wireless_config == 1) {
                bin_filename = bin_prefix + "RGBWW_MUSICLAMP_user2.bin";
            } else {
                bin_filename = bin_prefix + "RGBWW_MUSICLAMP_user1.bin";
            }
        } else if (vendor_id == 3 && product_type == 148) {
            //低功耗升级固件名称D02_RGBWW_LOW_XXXX.bin
            if (wireless_config == 1) {
                bin_filename = "D02_RGBWW_LOW_user2.bin";
            } else {
                bin_filename = "D02_RGBWW_LOW_user1.bin";
            }
        } else if (vendor_id == 4 && product_type == 148) {
            //球形灯固件
            if (wireless_config == 1) {
                bin_filename = bin_prefix + "RGBWW_QIUXINGDENG_user2.bin";
            } else {
                bin_filename = bin_prefix + "RGBWW_QIUXINGDENG_user1.bin";
            }
        } else if (vendor_id == 5 && product_type == 148) {
            //灯条固件
            if (wireless_config == 1) {
                bin_filename = bin_prefix + "RGBWW_DENGTIAO_user2.bin";
            } else {
                bin_filename = bin_prefix + "RGBWW_DENGTIAO_user1.bin";
            }
        } else if (vendor_id == 6 && product_type == 148) {
            //筒灯IP65固件
            if (wireless_config == 1) {
                bin_filename = bin_prefix + "RGBWW_TONGDENG_IP65_user2.bin";
            } else {
                bin_filename = bin_prefix + "RGBWW_TONGDENG_IP65_user1.bin";
            }
        }else if(vendor_id == 7 && product_type == 148) {
            //球形灯固件
            if (wireless_config == 1) {
                // Vendor 7 yields the same file names as vendor 4, so both get the same binary for
                // a given prefix and wireless_config.
                bin_filename = bin_prefix+"RGBWW_QIUXINGDENG_user2.bin";
            } else {
                bin_filename = bin_prefix+"RGBWW_QIUXINGDENG_user1.bin";
            }
        }else if(vendor_id == 9 && product_type ==148){
            //球形灯固件Jellyfishm
            if (wireless_config == 1){
                    bin_filename = "JellyfishM_Giz_user2.bin";
            }else {
                    bin_filename = "JellyfishM_Giz_user1.bin";
            }
        }else if(vendor_id == 10 && product_type == 148 ){
              //豆腐块+天天泉灯带
            if(wireless_config == 1){
                bin_filename = bin_prefix + "DoufukuaiAndTiantianquan_user2.bin";
            }else {
                bin_filename = bin_prefix + "DoufukuaiAndTiantianquan_user1.bin";
            }
        }else if(vendor_id == 11 && product_type ==148 ){
           //球形灯开关调光
            if(wireless_config == 1){
                bin_filename = bin_prefix + "QIUXINGDENG_KaiGuangTiaoGuang_user2.bin";
            }else {
                bin_filename = bin_prefix + "QIUXINGDENG_KaiGuangTiaoGuang_user1.bin";
            }
        }else if(vendor_id ==12 && product_type==148){
           //筒灯IP44
            if(wireless_config == 1){
                bin_filename = bin_prefix + "RGBWW_TONGDENG_IP44_user2.bin";
            }else {
                bin_filename = bin_prefix + "RGBWW_TONGDENG_IP44_user1.bin";
            }
        }else if(vendor_id ==13 && product_type==148){
            //球形灯GU10
            if(wireless_config == 1){
                bin_filename = bin_prefix + "RGBWW_QIUXINGDENG_GU10_user2.bin";
            }else {
                bin_filename = bin_prefix + "RGBWW_QIUXINGDENG_GU10_user1.bin";
            }
        }else if(vendor_id ==14 && product_type==145){
            //球形灯E27
            if(wireless_config == 1){
                bin_filename = bin_prefix + "WW_QIUXINGDENG_E27_user2.bin";
            }else {
                bin_filename = bin_prefix + "WW_QIUXINGDENG_E27_user1.bin";
            }
        }


        return bin_filename;
    }
}
