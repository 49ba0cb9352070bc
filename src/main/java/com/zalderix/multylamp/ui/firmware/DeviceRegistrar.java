/*
 * Registers a lamp with the cloud service, then tells the lamp over MQTT that it is registered. It
 * needs a non-empty token from the current user; without one it only logs an error. Publishing
 * waits for the done callback of the cloud upload.
 */
package com.zalderix.multylamp.ui.firmware;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalderix.multylamp.core.PermissionUtils;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.MqttPublisher;
import com.zalderix.multylamp.ui.callback.DoneCallback;

public class DeviceRegistrar {
    public void registerDevice(Context context, final Lamp lamp) {
        String token = PermissionUtils.currentUser.getToken();
        if (!TextUtils.isEmpty(token)) {
            CloudDeviceManager.getInstance().uploadDeviceWithRoom(lamp, 0, new DoneCallback() {
                @Override
                public void onDone() {
                    Log.d("aaa", "sendDeviceToServer OnExecuteOverListener");

                    JsonObject deviceJson = new JsonObject();
                    // The lamp receives {"register_status":1} on its own deviceConfig/<mac> topic,
                    // and only from inside onDone, so the message follows the cloud upload rather
                    // than racing it.
                    deviceJson.addProperty("register_status", 1);
                    String msg = new Gson().toJson(deviceJson);
                    Log.d("aaa", "json to device:" + msg);
                    MqttPublisher.getInstance().publish(msg, lamp.getMac(), "deviceConfig/" + lamp.getMac());
                }
            });
        } else {
            Log.e("Error", "user token is null!!!");
        }
    }
}
