package com.zalderix.multylamp.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.ui.activity.FirstStartActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cloud.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see the README): launches SplashActivity under Robolectric with the
 * account server stand-in, follows the screens it opens (tapping Start on the first-start
 * screen), prints what the screen it reaches shows and writes it to target/screen.png. The app's
 * data is kept in target/app-data between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final File STATE = new File("target/app-data");

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else if (from.exists()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void launch() throws Exception {
        File data = RuntimeEnvironment.getApplication().getDataDir();
        copy(STATE, data);
        DatabaseHolder.resetDatabase();
        x.Ext.init(RuntimeEnvironment.getApplication());
        CloudServer server = new CloudServer();
        AppConfig.hostAddress = server.start(0);

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 500; i++) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                continue;
            }
            System.out.println("-> " + next.getComponent().getShortClassName());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            if (screen instanceof FirstStartActivity) {
                screen.findViewById(R.id.btnStart).performClick();
            }
            i = 0;
        }

        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
        copy(data, STATE);
    }
}
