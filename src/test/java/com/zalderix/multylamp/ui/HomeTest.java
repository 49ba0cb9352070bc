/*
 * Gives each test of a subclass a new Home, built before the test and closed after it, with the
 * broker started once for the class.
 */
package com.zalderix.multylamp.ui;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** A test that starts from Home: the broker first, a fresh Home for each test, closed after it. */
public abstract class HomeTest {
    protected Home home;

    @BeforeClass
    public static void startBroker() throws Exception {
        Broker.start();
    }

    @Before
    public void setUpHome() throws Exception {
        home = new Home();
    }

    @After
    public void tearDown() throws Exception {
        home.close();
    }
}
