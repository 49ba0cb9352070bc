/*
 * Runs the launcher three times, each from an empty data folder: once with an account on the
 * broker and twice as a LAN product. Each run must end on MainActivity showing the expected lamps.
 * JUnit runs this class's startBroker instead of the launcher's, because a static method of the
 * same name hides it. As a result the product property is not read here, and the account and
 * password are always set.
 */
package com.zalderix.multylamp.start;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.ui.Broker;
import com.zalderix.multylamp.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The README's start command, first run with an account, or as a LAN product: it ends on the main screen with the lamps. */
// In the sandbox that the other tests share, as the app's LAN socket (UDP 7128) is bound once a run.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class StartCommandTest extends AppLauncher {
    @BeforeClass
    public static void startBroker() throws Exception {
        System.setProperty("account", "anna");
        System.setProperty("password", "secret");
        Broker.start();
    }

    @Test
    @Override
    public void launch() throws Exception {
        // A new folder named by System.nanoTime() holds no saved data, so every run is a first
        // run.
        state = new File("target/test-app-data/" + System.nanoTime());
        super.launch();
        // Cleared after the run so that test instances built later read no account.
        System.clearProperty("account");
        System.clearProperty("password");
        assertTrue(screen instanceof MainActivity);
        ExpandableListAdapter list = ((ExpandableListView) screen.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        // Group 0 holds both lamps that were put on the device list.
        assertEquals(2, list.getChildrenCount(0));
        Lamp desk = (Lamp) list.getChild(0, 0);
        assertEquals("Desk lamp", desk.getName());
        assertTrue(desk.isConnected() && desk.isOn());
        // ESP32A1 is the second lamp, which the launcher added switched off.
        assertTrue(LampManager.findLamp(1, "ESP32A1").isConnected());
        assertFalse(LampManager.findLamp(1, "ESP32A1").isOn());
        // The device list gives the lamps no group name: the header shows their group's own.
        assertEquals(screen.getString(R.string.Ungrouped), ((OuterGroup) list.getGroup(0)).getName());
    }

    /** A LAN product's first run ends on the main screen with the LAN lamp, named and online. */
    private void firstRunAs(ConfigEntity.Product_Entity product) throws Exception {
        AppConfig.product = product;
        state = new File("target/test-app-data/" + System.nanoTime());
        try {
            super.launch();
        } finally {
            // Set back to AWS_IOT even when the launch fails, so later tests run as the default
            // product.
            AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
        }
        assertTrue(screen instanceof MainActivity);
        // The row as the screen showed it (the run's end has since closed the lamp and the transport).
        View row = ((ExpandableListView) screen.findViewById(R.id.expandableListView)).getChildAt(1);
        assertEquals("Desk lamp", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(screen.getString(R.string.On), ((TextView) row.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void multiFirstRun() throws Exception {
        firstRunAs(ConfigEntity.Product_Entity.Multi);
    }

    @Test
    public void singleLampFirstRun() throws Exception {
        firstRunAs(ConfigEntity.Product_Entity.SingleLamp);
    }
}
