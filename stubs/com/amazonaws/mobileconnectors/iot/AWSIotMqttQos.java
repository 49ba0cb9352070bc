/* Stand-in for the AWS IoT device SDK for Android, which no registry here serves: MQTT quality of service. */
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    /**
     * Only QOS0 exists here; the SDK enum also has QOS1.
     */
    QOS0
}
