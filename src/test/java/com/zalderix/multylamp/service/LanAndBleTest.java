package com.zalderix.multylamp.service;

import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.Looping;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lamp.LampDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanAndBleTest {
    private LampDevice lamp;

    @Before
    public void setUp() {
        DatabaseHolder.resetDatabase();
        LampManager.clearAll();
    }

    @After
    public void tearDown() throws Exception {
        DataService.getInstance().stop();
        if (lamp != null) {
            lamp.disconnect();
        }
        AppConfig.product = ConfigEntity.Product_Entity.AWS_IOT;
    }

    /** The app as this LAN product, with one stand-in lamp on the LAN. */
    private Lamp lanLampOf(ConfigEntity.Product_Entity product) throws Exception {
        lamp = new LampDevice("D8F15B01", 1);
        lamp.lightness = 90;
        lamp.serveLan("127.0.0.1");
        AppConfig.product = product;
        DataService.getInstance().stop();
        DataService.getInstance().start(RuntimeEnvironment.getApplication());
        Looping.until(() -> LampManager.findLamp(1, "D8F15B01") != null && LampManager.findLamp(1, "D8F15B01").isConnected());
        return LampManager.findLamp(1, "D8F15B01");
    }

    @Test
    public void aLanLampIsFoundControlledMarkedOfflineWhenItGoesAndConnectedWhenItComesBack() throws Exception {
        Lamp known = lanLampOf(ConfigEntity.Product_Entity.Multi);
        assertEquals(90, known.getLightness());
        DataService.getInstance().send(RuntimeEnvironment.getApplication(), "D8F15B01", 0xa2, 1, 33);
        Looping.until(() -> lamp.lightness == 33);

        lamp.leaveLan();
        Looping.until(30, () -> !known.isConnected());
        Thread.sleep(30000);
        lamp.serveLan("127.0.0.1");
        Looping.until(40, () -> LampManager.findLamp(1, "D8F15B01").isConnected());
    }

    @Test
    public void aSingleLampLampIsFoundAndConnected() throws Exception {
        assertTrue(lanLampOf(ConfigEntity.Product_Entity.SingleLamp).isConnected());
    }
}
