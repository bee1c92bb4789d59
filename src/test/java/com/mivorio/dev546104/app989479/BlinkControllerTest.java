/*
 * Checks that BlinkController calls its Runnable on the main looper every 500 ms until stopped;
 * the test moves the Robolectric main looper's clock by hand, so no real time passes.
 */
package com.mivorio.dev546104.app989479;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {

    @Test
    public void blinkTicksEveryHalfSecondUntilStopped() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // A second start must not add a second schedule, or 1500 ms would count six ticks.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, ticks[0]);
    }
}
