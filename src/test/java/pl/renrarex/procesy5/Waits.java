/*
 * Test helpers that poll a condition while running the Robolectric main looper, which lets posted
 * UI work run and lets threads and the test server make progress between checks. `until` is the
 * core loop: idle, check, fail after 10 seconds, sleep 20 ms. `fragment` builds on it to wait for
 * a fragment of a given class, while `fragmentOrNull` idles once and looks without waiting.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while background tasks and the stand-in work. */
final class Waits {

    /** Waits for a fragment of the given class in the activity and returns it. */
    static <T> T fragment(final android.app.Activity activity, final Class<T> type) {
        // A one-element array lets the lambda store the match, since a lambda cannot assign to a
        // local variable; when several fragments match, the last one in the list wins.
        final Object[] found = new Object[1];
        until(() -> {
            for (final android.app.Fragment f : activity.getFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static <T> T fragmentOrNull(final android.app.Activity activity, final Class<T> type) {
        // Idles once so that pending fragment transactions are applied, then returns the first
        // match or null at once.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (final android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void until(final BooleanSupplier condition) {
        // Checks the deadline only after a failed check, so a condition that already holds passes
        // even if idling took long.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                // Sleeping gives background threads time to post results for the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
