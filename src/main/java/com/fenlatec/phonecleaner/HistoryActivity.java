/*
 * Builds the list of installed packages once, in onCreate, and hands it to an AppAdapter in a
 * vertical RecyclerView. installedApps sorts the packages by first install time, newest first. It
 * then maps each package to an InfoApp holding its label, its install date in the device's date
 * format, the byte length of its sourceDir file as readable text, and its icon.
 */
package com.fenlatec.phonecleaner;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import adapters.AppAdapter;

import helpers.InfoApp;

/**
 * Lists the installed apps, newest install first, with install date and the size of their code.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_apps);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AppAdapter(this, installedApps()));
    }

    private ArrayList<InfoApp> installedApps() {
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // The arguments to Long.compare are swapped to get descending order. For a = 200 and b =
        // 100 it returns Long.compare(100, 200) = -1, so the install at 200 comes first.
        Collections.sort(packages, new Comparator<PackageInfo>() {
            @Override
            public int compare(PackageInfo a, PackageInfo b) {
                return Long.compare(b.firstInstallTime, a.firstInstallTime);
            }
        });

        // One formatter, made before the loop, serves every row and follows the user's locale
        // settings.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
        ArrayList<InfoApp> apps = new ArrayList<>();
        for (PackageInfo info : packages) {
            ApplicationInfo app = info.applicationInfo;
            // The code's size is the length of the app's APK file.
            String size = Formatter.formatFileSize(this, new File(app.sourceDir).length());
            apps.add(new InfoApp(app.loadLabel(pm).toString(),
                    dateFormat.format(new Date(info.firstInstallTime)), size, app.loadIcon(pm)));
        }
        return apps;
    }
}
