/*
 * Installs two packages through Robolectric's package manager, each with a real 2000-byte
 * temporary APK, then opens HistoryActivity and checks its list order, the size text and how a
 * checkbox selection holds up after rebinding. The helpers read rows from the RecyclerView by
 * child position, so the main looper is idled first to let the rows be bound and laid out.
 */
package com.fenlatec.phonecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Test
    public void listsInstalledAppsNewestFirstAndKeepsTheSelection() throws Exception {
        // Fresh app gets the later install time, so a newest-first list must put it at row 0 and
        // Old app at row 1.
        long now = System.currentTimeMillis();
        install("org.example.old", "Old app", now + 1000);
        install("org.example.fresh", "Fresh app", now + 2000);
        RecyclerView list = Robolectric.setupActivity(HistoryActivity.class).findViewById(R.id.recycler_apps);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Fresh app", text(list, 0, R.id.app_name));
        assertEquals("Old app", text(list, 1, R.id.app_name));
        // The size column must equal the APK's file length, 2000 bytes, in the platform's own size
        // format.
        assertEquals(Formatter.formatFileSize(list.getContext(), 2000), text(list, 0, R.id.espaciOcupado));

        // Checking row 0 and then rebinding every row tests that the selection survives rebinding
        // and does not spread to row 1.
        check(list, 0).performClick();
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check(list, 0).isChecked());
        assertFalse(check(list, 1).isChecked());
    }

    private static void install(String packageName, String label, long installTime) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        // This file's length is what the size column is expected to show.
        Files.write(apk.toPath(), new byte[2000]);
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * getChildAt counts laid-out children, so row matches the adapter position only while every
     * row is on screen, as it is with two apps.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static CheckBox check(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.check);
    }
}
