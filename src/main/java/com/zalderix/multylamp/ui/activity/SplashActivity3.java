/*
 * Either brings the app's existing task forward or starts SplashActivity again, then finishes
 * itself at once. It scans up to 100 running tasks for the first one whose top activity belongs to
 * this package. That task is moved to the front only when LampManager.allLamps is not empty.
 * Otherwise, or when no task matches, SplashActivity is started in a new task.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;

import java.util.List;

public class SplashActivity3 extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bringTaskToFrontOrRestart(this);
        finish();
    }

    /**
     * 检测任务栈并相应处理问题
     */
    private void bringTaskToFrontOrRestart(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取正在运行的任务栈
        List<ActivityManager.RunningTaskInfo> recentTasks = am.getRunningTasks(100);
        Intent resultIntent = new Intent(context,SplashActivity.class);

        // Becomes true only when a task was moved to the front; the loop stops at the first
        // matching task either way.
        boolean flag = false;
        for (ActivityManager.RunningTaskInfo info : recentTasks) {
            if (info.topActivity.getPackageName().equals(context.getPackageName())) {
                Log.i("", "找到之前的进程");
                if (LampManager.allLamps.size() != 0) {
                    // 一切正常，将应用程序放到栈顶显示
                    flag = true;

                    Log.i("", "一切正常，moveTaskToFront");
                    am.moveTaskToFront(info.id, 0);
                    break;
                } else {
                    Log.i("", "数据被清除，重新打开APP");
                    break;
                }
            }
        }

        if(!flag) {
            // 将APP重新打开
            Log.i("", "重新启动APP");
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(resultIntent);
        }
    }
}
