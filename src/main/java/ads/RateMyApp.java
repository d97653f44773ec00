/*
 * Decides on each launch whether to ask for a store rating. app_launched reads and bumps a launch
 * counter kept by PreferencesHelper in the "rate_my_app" store, and shows the dialog once the
 * counter reaches the threshold. The dialog's rate and never buttons write the flag whose presence
 * alone stops all later counting and prompting.
 */
package ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenlatec.phonecleaner.R;

/**
 * Counts the app's launches and, from the LAUNCHES_UNTIL_PROMPT-th on, asks for a rating in the
 * store. Rating or "no thanks" ends the asking; "later" only closes the dialog.
 */
public class RateMyApp {
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private Context context;
    private PreferencesHelper prefs;

    public RateMyApp(Context context) {
        this.context = context;
        prefs = new PreferencesHelper("rate_my_app", context);
    }

    /**
     * Each call counts as one launch.
     */
    public void app_launched() {
        // Only the key's presence is checked, not its value, so writing any string under it ends
        // prompting.
        if (prefs.isExist(DONT_SHOW_AGAIN)) {
            return;
        }
        // The incremented value is stored before the check. With the threshold of 3, the first two
        // launches store 1 and 2 and show nothing. The third and every later launch store 3, 4 and
        // so on and show the dialog until a button writes the flag.
        int launches = prefs.getIntFromPref(LAUNCH_COUNT) + 1;
        prefs.putIntToPref(LAUNCH_COUNT, launches);
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog();
        }
    }

    private void showRateDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the store is opened, so prompting ends even
                        // if the store link cannot be opened.
                        prefs.writeString(DONT_SHOW_AGAIN, "true");
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.writeString(DONT_SHOW_AGAIN, "true");
                    }
                })
                .show();
    }
}
