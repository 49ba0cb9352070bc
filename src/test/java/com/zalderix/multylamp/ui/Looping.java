/*
 * Waits for work done on worker threads by advancing the main looper while real time passes, and
 * fails the test on time-out.
 */
package com.zalderix.multylamp.ui;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper, its clock keeping pace, until a condition holds, for jobs that finish on
 * worker threads.
 */
public class Looping {
    public static void until(Callable<Boolean> condition) throws Exception {
        until(20, condition);
    }

    /**
     * Each round runs 20 ms of looper time and sleeps 20 ms; the default limit is 20 seconds of
     * real time.
     */
    public static void until(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
