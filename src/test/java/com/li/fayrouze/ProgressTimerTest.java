package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressTimerTest {

    @Test
    public void runsRepeatedlyWhileStartedAndNeverAfterStop() {
        AtomicInteger runs = new AtomicInteger();
        ProgressTimer timer = new ProgressTimer(runs::incrementAndGet);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        int whileStarted = runs.get();
        assertEquals(3, whileStarted);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(whileStarted, runs.get());
    }
}
