/*
 * Holds the signed-in user in a shared static field and checks permissions against it;
 * showPermissionDialog shows the message for a refused check.
 */
package com.zalderix.multylamp.core;

import android.content.Context;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.entity.User;
import com.zalderix.multylamp.ui.dialog.MessageDialog;

public class PermissionUtils {

    /**
     * Shared by every caller and starts as a new User, so any check made before it is replaced
     * sees that object's defaults.
     */
    public static User currentUser = new User();

    public static void showPermissionDialog(Context context){
        MessageDialog dialog = new MessageDialog(context);
        dialog.setType(1);
        dialog.setMessage(context.getString(R.string.PermissionNeeded));
        dialog.show();
    }

    public static boolean hasPermission(String permission){

        // Multi and SingleLamp products, or a user whose group id is 0, pass every check without
        // the permission list being read.
        if (AppConfig.product == ConfigEntity.Product_Entity.Multi
                || AppConfig.product == ConfigEntity.Product_Entity.SingleLamp
                || currentUser.getUser_group_id() == 0L) {
            return true;
        } else if (currentUser.getPermissions() != null && currentUser.getPermissions().contains(permission)) {
            return true;
        } else {
            return false;
        }
    }
}
