/*
 * Drives RateMyApp through repeated launches on one Robolectric activity. It checks that the
 * rating prompt appears only at the third launch and that the positive button opens the market
 * details page for the app's own package. It then checks that a launch after rating shows no new
 * dialog.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateMyAppTest {

    @Test
    public void asksAtTheThirdLaunchAndNoMoreAfterRating() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each launch builds a fresh RateMyApp, so the test relies on the launch count persisting
        // outside the instance, and two launches must leave no dialog.
        new RateMyApp(activity).app_launched();
        new RateMyApp(activity).app_launched();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new RateMyApp(activity).app_launched();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click, so the store intent is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        new RateMyApp(activity).app_launched();
        // The same dialog being latest means this fourth launch, made after rating, built no new
        // one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
