/*
 * Reads the battery state once, in onCreate, from the sticky broadcast and writes two text lines.
 * No receiver is kept, so the screen does not update while it is open.
 */
package com.fenlatec.phonecleaner;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the battery's level in percent and whether it is charging, from the sticky
 * ACTION_BATTERY_CHANGED broadcast.
 */
public class BateryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batery);

        // A null receiver only returns the last sticky broadcast.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level runs from 0 to scale, and the defaults 0 and 100 apply when an extra is absent.
        // With level 45 and scale 50 the text gets 45 * 100 / 50 = 90, and integer division drops
        // any fraction.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A battery reported as full also shows as charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        ((TextView) findViewById(R.id.battery_level)).setText(getString(R.string.battery_level, level * 100 / scale));
        ((TextView) findViewById(R.id.battery_state)).setText(charging ? R.string.battery_charging : R.string.battery_not_charging);
    }
}
