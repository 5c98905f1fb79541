/*
 * Advances Robolectric's paused main looper step by step until a condition holds, failing after 15
 * seconds of wall time.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the paused Robolectric main looper, as a device's would run, until a condition holds.
 */
public final class MainLoop {

    private MainLoop() {
    }

    public static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass idles 50 ms of looper time, then sleeps 10 ms of real time. The do-while
            // checks the condition only after a pass, so runUntil(() -> true) runs exactly one
            // pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }
}
