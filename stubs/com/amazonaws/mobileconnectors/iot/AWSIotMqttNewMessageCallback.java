/* Stand-in for the AWS IoT device SDK for Android, which no registry here serves: a message on a subscribed topic. */
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
