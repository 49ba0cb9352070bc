/*
 * Two enums that name the possible transports and product variants.
 */
package com.zalderix.multylamp.core;

/**
 * The build-flavour values that AppConfig.protocol and AppConfig.product take.
 */
public class ConfigEntity {
    public enum Protocol {
        WIFI, Bluetooth
    }

    public enum Product_Entity {
        AWS_IOT, AWS_AUTO_Test, HomeCenter, Multi, Multi_WIFI_NET, SingleLamp, Test
    }
}
