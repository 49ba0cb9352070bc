/*
 * Static, mutable settings read across the app: the main activity class, an optional host override
 * that HttpRequest uses, feature switches, and the selected protocol and product.
 */
package com.zalderix.multylamp.config;

import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.ui.activity.MainActivity;

public class AppConfig {
    public static Class mainActivityClass = MainActivity.class;
    /**
     * Empty means HttpRequest keeps each url's own host.
     */
    public static String hostAddress = "";
    public static boolean enableMusic = true;
    public static boolean enableNotification = true;
    public static ConfigEntity.Protocol protocol = ConfigEntity.Protocol.WIFI;
    public static ConfigEntity.Product_Entity product = ConfigEntity.Product_Entity.AWS_IOT;
}
