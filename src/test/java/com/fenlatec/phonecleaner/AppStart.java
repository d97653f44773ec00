/*
 * Runs the app's main screen under Robolectric against a freshly started AdServerStub, waits for
 * both ad SDKs to report initialized, prints the title, storage text, each grid tool and the
 * privacy text, then presses back and prints whether the activity is finishing. Nothing is
 * asserted, so the printout is the whole result.
 */
package com.fenlatec.phonecleaner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.calsavex.ads.Controller;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServerStub;
import testing.Wait;

/**
 * The start command (see README): runs the app in its host, Robolectric, against the ad server
 * stand-in, prints what the main screen shows, then presses back. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AdServerStub stub = AdServerStub.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The result of the wait is ignored: if the SDKs do not initialize in time, the
            // printout still follows.
            Wait.until(() -> Controller.getInstance().isInitialized() && MoPub.isSdkInitialized());
            System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
            System.out.println("Storage: " + ((TextView) activity.findViewById(R.id.size)).getText());
            GridView grid = activity.findViewById(R.id.gridview);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each cell is built afresh through the grid adapter with no view to recycle, then
                // flattened to text.
                System.out.println("Tool " + i + ":  " + text(grid.getAdapter().getView(i, null, grid)));
            }
            System.out.println("Privacy: " + ((TextView) activity.findViewById(R.id.tv_privacy)).getText());
            activity.onBackPressed();
            Wait.until(activity::isFinishing);
            System.out.println("Back pressed, app closed: " + activity.isFinishing());
        } finally {
            // Stopped in finally so the server's port is released even if building the activity
            // throws.
            stub.stop();
        }
    }

    /**
     * Collects a view's text depth-first: a TextView gives its own text, a group the texts of its
     * children joined with no separator, and any other view an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
