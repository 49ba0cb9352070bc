/*
 * Runs the app from its splash screen under Robolectric and follows each screen it starts until no
 * new one appears. It then prints the visible texts, draws the last screen to target/screen.png
 * and saves the data folder back. The saved folder is copied into the app's data folder before the
 * run and copied back after it, so a second run carries on where the first stopped. With account
 * and password properties it also puts lamps on the broker and the account server, and it drives
 * the first-start and login screens on the way. The static startBroker sets the product and starts
 * the broker before any instance runs.
 */
package com.zalderix.multylamp.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.TestMyApplication;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.ui.activity.FirstStartActivity;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.Broker;
import com.zalderix.multylamp.ui.Looping;
import com.zalderix.multylamp.ui.activity.SplashActivity;
import com.zalderix.multylamp.ui.user.LoginAndRegActivity;
import com.zalderix.multylamp.ui.user.account.SubAccountManager;

import org.junit.BeforeClass;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import lamp.LampDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see the README): launches SplashActivity under Robolectric with the
 * account server stand-in, follows the screens it opens (tapping Start on the first-start
 * screen), prints what the screen it reaches shows and writes it to target/screen.png. The app's
 * data is kept in target/app-data between runs. Given -Daccount and -Dpassword, it also starts the
 * broker and two stand-in lamps on that account's device list, and at the login screen types them
 * in and presses Register, then Log in. -Dproduct picks AppConfig.product; a LAN product gets one
 * LAN stand-in lamp instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /** Where the app's data is kept between runs. */
    protected File state = new File("target/app-data");
    /** The screen the run reached. */
    protected Activity screen;

    /**
     * Copies a file or a folder tree into to, making folders as needed and overwriting files that
     * already exist. A missing source copies nothing, and files already in to that the source
     * lacks are left in place.
     */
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

    /**
     * Prints the text of every visible TextView under view, depth first, one per line, indenting
     * two more spaces per level. A view that is not VISIBLE hides its whole subtree, because the
     * method returns before it reaches the children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty EditText prints its hint; a view
            // with neither prints nothing.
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

    private final String account = System.getProperty("account");
    private final String password = System.getProperty("password");

    /** The app connects to the broker as it starts, so the product and the broker come first. */
    @BeforeClass
    public static void startBroker() throws Exception {
        // valueOf throws IllegalArgumentException for a name that is not a Product_Entity
        // constant.
        if (System.getProperty("product") != null) {
            AppConfig.product = ConfigEntity.Product_Entity.valueOf(System.getProperty("product"));
        }
        // The broker is started only for a run with an account, the case in which lamps are put on
        // it.
        if (System.getProperty("account") != null) {
            Broker.start();
        }
    }

    @Test
    public void launch() throws Exception {
        File data = RuntimeEnvironment.getApplication().getDataDir();
        // The saved data goes in before the database holder is reset and xUtils is initialised, so
        // both steps come after the restored files are in place.
        copy(state, data);
        DatabaseHolder.resetDatabase();
        x.Ext.init(RuntimeEnvironment.getApplication());
        CloudServer server = new CloudServer();
        // The app's host address points at the server built here, which answers the account and
        // device-list calls for this run.
        AppConfig.hostAddress = server.start(0);
        List<LampDevice> lamps = new ArrayList<>();
        ConfigEntity.Product_Entity product = AppConfig.product;
        if (product != ConfigEntity.Product_Entity.AWS_IOT && product != ConfigEntity.Product_Entity.AWS_AUTO_Test
                && product != ConfigEntity.Product_Entity.Test) {
            // The LAN products find their lamp on the LAN.
            LampDevice lamp = new LampDevice("D8F15B01", 1);
            // What the app stored in the lamp: its name, group and room (see DataService.sendSaveLampInfoCommand).
            lamp.name = "{\"name\":\"Desk lamp\",\"groupId\":1,\"groupName\":\"Group 1\",\"roomId\":1}";
            lamp.on = true;
            lamp.serveLan("127.0.0.1");
            lamps.add(lamp);
        } else if (account != null && password != null) {
            // With no saved account the app shows the login screen, and registration happens there
            // through the Register button below. With a saved account the app logs straight in, so
            // the account must already exist on the server.
            if (!new SubAccountManager(RuntimeEnvironment.getApplication()).users.isEmpty()) {
                // The app logs in with its saved account; the stand-in is new on every run.
                server.register(account, password);
            }
            String[] names = {"Desk lamp", "Bed lamp"};
            for (int i = 0; i < names.length; i++) {
                LampDevice lamp = new LampDevice("ESP32A" + i, 1);
                // Only the first lamp, "Desk lamp", starts switched on; "Bed lamp" starts off.
                lamp.on = i == 0;
                lamp.connect(TestMyApplication.BROKER);
                // Lists the same mac on the server's device list, under the name the app is to
                // show.
                server.addDevice(lamp.mac, 1, "LAMP_AWS_IOT", 1, names[i], 1);
                lamps.add(lamp);
            }
        }

        // setup() takes the splash screen through create, start and resume.
        screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The loop ends after 500 rounds in a row with no new screen. Each round runs 20 ms of
        // looper time and sleeps 20 ms, so the app must stay quiet for about 10 seconds before the
        // run stops. i is set back to 0 whenever a screen opens.
        for (int i = 0; i < 500; i++) {
            // Takes the next intent that the current screen started off its queue; intents started
            // by earlier screens are not looked at.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
                continue;
            }
            System.out.println("-> " + next.getComponent().getShortClassName());
            // The component's class is loaded by name; asSubclass throws ClassCastException if it
            // is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The new screen receives the intent, so its extras reach it; the screen it replaces
            // is neither finished nor destroyed here.
            screen = Robolectric.buildActivity(type, next).setup().get();
            if (screen instanceof FirstStartActivity) {
                // Presses Start as a user would, so the run goes on past the first-start screen.
                screen.findViewById(R.id.btnStart).performClick();
            }
            if (screen instanceof LoginAndRegActivity && account != null && password != null) {
                final TextView info = screen.findViewById(R.id.info);
                ((EditText) screen.findViewById(R.id.name)).setText(account);
                ((EditText) screen.findViewById(R.id.psw)).setText(password);
                screen.findViewById(R.id.btnRegister).performClick();
                // Waits up to Looping's 20 seconds for the info view to show the answer to
                // Register, which arrives from a worker thread.
                Looping.until(() -> info.getText().length() > 0);
                System.out.println("   " + info.getText());
                // Logging in comes second, so a run with a new account registers it first.
                screen.findViewById(R.id.btnLogin).performClick();
            }
            i = 0;
        }

        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1080×1920. This gives its views sizes
        // before their texts are printed and before the screen is drawn into a bitmap of the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Everything started for the run is shut down before the data folder is copied back; the
        // copy comes last.
        for (LampDevice lamp : lamps) {
            lamp.disconnect();
        }
        DataService.getInstance().stop();
        server.stop();
        // Saves the app's data folder into state for the next run.
        copy(data, state);
    }
}
