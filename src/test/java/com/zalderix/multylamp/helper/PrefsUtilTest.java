package com.zalderix.multylamp.helper;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {
    @Test
    public void preferencesRoundTripAndClear() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", PrefsUtil.getString(context, "versionName"));
        assertEquals(0, PrefsUtil.getInt(context, "dbVersion", 0));
        assertTrue(PrefsUtil.getBoolean(context, "FirstConfig", true));
        PrefsUtil.putString(context, "versionName", "1.0");
        PrefsUtil.putInt(context, "dbVersion", 142);
        PrefsUtil.putBoolean(context, "nightMode", true);
        assertEquals("1.0", PrefsUtil.getString(context, "versionName"));
        assertEquals(142, PrefsUtil.getInt(context, "dbVersion", 0));
        assertTrue(PrefsUtil.getBoolean(context, "nightMode"));
        PrefsUtil.clear(context);
        assertFalse(PrefsUtil.getBoolean(context, "nightMode"));
    }
}
