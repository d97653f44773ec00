/*
 * Checks that BateryActivity reads the sticky battery broadcast when it starts and shows the
 * charge as a percentage together with the charging state.
 */
package com.fenlatec.phonecleaner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BateryActivityTest {

    @Test
    public void showsLevelAndStateFromTheBatteryBroadcast() {
        // Level 21 on a scale of 50 must show as 42%, that is 21 * 100 / 50, so the activity has
        // to scale by EXTRA_SCALE rather than print the raw level; the broadcast is sticky and
        // sent first so the activity can read it at creation.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        BateryActivity activity = Robolectric.setupActivity(BateryActivity.class);

        assertEquals("Level: 42%", ((TextView) activity.findViewById(R.id.battery_level)).getText().toString());
        assertEquals("Charging", ((TextView) activity.findViewById(R.id.battery_state)).getText().toString());
    }
}
