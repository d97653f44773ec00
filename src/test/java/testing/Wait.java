/*
 * Idles the main looper before each check and sleeps 20 ms after a miss, so results that
 * background threads post get delivered; 500 tries give about ten seconds before it returns false
 * instead of throwing.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the paused main looper in small steps while background threads work, until a condition
 * holds or about ten seconds have passed.
 */
public final class Wait {
    private Wait() {
    }

    public static boolean until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
