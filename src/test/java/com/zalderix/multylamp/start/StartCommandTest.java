package com.zalderix.multylamp.start;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.Broker;
import com.zalderix.multylamp.ui.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The README's start command, first run with an account: it ends on the main screen with the lamps. */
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
        state = new File("target/test-app-data/" + System.nanoTime());
        super.launch();
        System.clearProperty("account");
        System.clearProperty("password");
        assertTrue(screen instanceof MainActivity);
        ExpandableListAdapter list = ((ExpandableListView) screen.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        assertEquals(2, list.getChildrenCount(0));
        Lamp desk = (Lamp) list.getChild(0, 0);
        assertEquals("Desk lamp", desk.getName());
        assertTrue(desk.isConnected() && desk.isOn());
        assertTrue(LampManager.findLamp(1, "ESP32A1").isConnected());
        assertFalse(LampManager.findLamp(1, "ESP32A1").isOn());
    }
}
