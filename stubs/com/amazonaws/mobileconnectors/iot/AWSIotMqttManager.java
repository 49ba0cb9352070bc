/*
 * Stand-in for the AWS IoT device SDK for Android, which no registry here serves: an MQTT client
 * for the IoT endpoint, handing the work on to Eclipse Paho. The endpoint is reached as
 * ssl://<endpoint>:8883 unless brokerUri names another broker (a broker on this machine for runs
 * and tests).
 */
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AWSIotMqttManager {
    public static String brokerUri;

    private final String clientId;
    private final String endpoint;
    private final Map<String, AWSIotMqttNewMessageCallback> subscriptions = new ConcurrentHashMap<>();
    private boolean autoReconnect;
    private MqttClient client;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /**
     * The credentials provider is ignored and Paho connects blocking over plain ssl or brokerUri,
     * unlike the SDK, which connects in the background over a WebSocket signed with those
     * credentials.
     */
    public void connect(CognitoCachingCredentialsProvider credentialsProvider, final AWSIotMqttClientStatusCallback statusCallback) {
        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        try {
            client = new MqttClient(brokerUri != null ? brokerUri : "ssl://" + endpoint + ":8883", clientId, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    statusCallback.onStatusChanged(autoReconnect ? AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Reconnecting
                            : AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    AWSIotMqttNewMessageCallback callback = subscriptions.get(topic);
                    if (callback != null) {
                        callback.onMessageArrived(topic, message.getPayload());
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(autoReconnect);
            options.setCleanSession(true);
            client.connect(options);
        } catch (MqttException e) {
            statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, e);
        }
    }

    public void publishData(byte[] data, String topic, AWSIotMqttQos qos) {
        try {
            client.publish(topic, data, qos.ordinal(), false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        subscriptions.put(topic, callback);
        try {
            client.subscribe(topic, qos.ordinal());
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public void unsubscribeTopic(String topic) {
        subscriptions.remove(topic);
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean disconnect() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            return true;
        } catch (MqttException e) {
            return false;
        }
    }
}
